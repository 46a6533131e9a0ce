/*
 * Carries one stored push message across the binder: its id, text, date and read value, all fixed
 * at construction. writeToParcel and CREATOR must keep the same field order (int, string, long,
 * int), or every field after a mismatch is misread.
 */
package com.garsadex.vpn.client.service.mdm;

import android.os.Parcel;
import android.os.Parcelable;

/** One stored MDM push message, as the service hands it to the notification list (MdmNotifyItem.aidl: parcelable). */
public class MdmNotifyItem implements Parcelable {
	private final int mId;
	private final String mMessage;
	private final long mDate;
	private final int mRead;

	public MdmNotifyItem(int id, String message, long date, int read) {
		mId = id;
		mMessage = message;
		mDate = date;
		mRead = read;
	}

	public int getId() {
		return mId;
	}

	public String getMessage() {
		return mMessage;
	}

	public long getDate() {
		return mDate;
	}

	public int getRead() {
		return mRead;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mId);
		out.writeString(mMessage);
		out.writeLong(mDate);
		out.writeInt(mRead);
	}

	/**
	 * createTypedArrayList in the proxy uses this to rebuild each item. Constructor arguments are
	 * evaluated left to right, so the reads follow the written order.
	 */
	public static final Parcelable.Creator<MdmNotifyItem> CREATOR = new Parcelable.Creator<MdmNotifyItem>() {
		@Override
		public MdmNotifyItem createFromParcel(Parcel in) {
			return new MdmNotifyItem(in.readInt(), in.readString(), in.readLong(), in.readInt());
		}

		@Override
		public MdmNotifyItem[] newArray(int size) {
			return new MdmNotifyItem[size];
		}
	};
}
