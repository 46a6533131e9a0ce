/*
 * One single-sign-on resource entry (id, name, account, type, service and a selection flag) that
 * can be passed between Android components inside a Parcel.
 */
package com.garsadex.vpn.client.service.setting;

import android.os.Parcel;
import android.os.Parcelable;

public class SsoSetting$SsoItem
  implements Parcelable
{
  /**
   * Android reads this static CREATOR field when it rebuilds items from a Parcel.
   */
  public static final Parcelable.Creator CREATOR = new SsoItemCreator();
  public int rcId = -1;
  public String rcName = "";
  public String account = "";
  public int rcType = -1;
  public String service = "";
  public boolean selected = false;

  public SsoSetting$SsoItem()
  {
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them. Changing one side without the
   * other misreads every later field.
   */
  protected SsoSetting$SsoItem(Parcel parcel)
  {
    this.rcId = parcel.readInt();
    this.rcName = parcel.readString();
    this.account = parcel.readString();
    this.rcType = parcel.readInt();
    this.service = parcel.readString();
    // The flag travels as one byte, and any nonzero byte reads back as true.
    this.selected = parcel.readByte() != 0;
  }

  public int describeContents()
  {
    return 0;
  }

  public String toString()
  {
    String result = "rcId = " + this.rcId;
    return result + ", rcName = " + this.rcName + ", account = " + this.account + ", rcType = " + this.rcType + ", service = " + this.service + ", selected = " + this.selected;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(this.rcId);
    dest.writeString(this.rcName);
    dest.writeString(this.account);
    dest.writeInt(this.rcType);
    dest.writeString(this.service);
    // Writes 1 for true and 0 for false, matching the read in the Parcel constructor.
    dest.writeByte((byte)(this.selected ? 1 : 0));
  }
}
