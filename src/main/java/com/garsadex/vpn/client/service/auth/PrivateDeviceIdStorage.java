/*
 * Stores device identifiers in the private "device_ids" preferences file, one key per
 * DeviceIdType. Reads and writes go straight to preferences, so load, save and listener
 * registration have nothing to do.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;

/**
 * 标志存储接口类的私有实现，使用应用的SharedPreferences保存标识内容。
 */
public class PrivateDeviceIdStorage implements DeviceIdStorage {

    private final Context context;

    public PrivateDeviceIdStorage(Context context) {
        this.context = context;
    }

    private static String getPreferenceKey(DeviceIdType aType) {
        switch (aType) {
            case ANDROID_ID:
                return "key.private_storage.android_id";
            default:
                break;
        }

        // Reached for any type without a case above, so a new enum value needs its own key
        // mapping.
        throw new IllegalArgumentException("Unknown type: " + aType);
    }

    @Override
    public void register(DeviceIdStorageListener aListener) {
        // 不通知内容改变。
    }

    @Override
    public void load() {
        // 不需要加载。
    }

    @Override
    public void save() {
        // 不需要保存。
    }

    @Override
    public String getId(DeviceIdType aType) {
        // Mode 0 is private; returns null when nothing has been saved for the type.
        return context.getSharedPreferences("device_ids", 0)
                .getString(getPreferenceKey(aType), null);
    }

    @Override
    public void setId(DeviceIdType aType, String aId) {
        // commit writes synchronously, so a getId right after sees the new value.
        context.getSharedPreferences("device_ids", 0).edit()
                .putString(getPreferenceKey(aType), aId).commit();
    }
}
