/*
 * Android Parcelable.Creator that rebuilds SsoSetting$SsoItem objects from a Parcel; the raw-typed
 * interface methods delegate to the typed helpers createItem and createItemArray.
 */
package com.garsadex.vpn.client.service.setting;

import android.os.Parcel;
import android.os.Parcelable;

final class SsoItemCreator implements Parcelable.Creator {

    SsoItemCreator() {
    }

    public SsoSetting$SsoItem createItem(Parcel parcel) {
        return new SsoSetting$SsoItem(parcel);
    }

    public SsoSetting$SsoItem[] createItemArray(int i) {
        return new SsoSetting$SsoItem[i];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return createItem(parcel);
    }

    @Override
    public Object[] newArray(int i) {
        return createItemArray(i);
    }
}
