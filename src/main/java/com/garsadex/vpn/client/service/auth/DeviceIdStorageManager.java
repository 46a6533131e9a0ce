/*
 * Keeps a cache of device IDs per DeviceIdType, filled from a private storage and an optional
 * shared storage. initialize runs once and needs a non-null context and private storage. It then
 * calls syncAll, which loads both stores, resolves each type, caches the result, and saves both
 * stores even if resolution throws. Both storages get this object as their listener, and
 * onContentChanged runs syncAll again. The public methods are synchronized, so cache reads wait
 * for a sync in progress.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * @className: DeviceIdStorageManager
 * @package: com.garsadex.vpn.client.service.auth
 * @describe: 设备id存储管理类
 */
public class DeviceIdStorageManager implements DeviceIdStorageListener {

    private final Map<DeviceIdType, String> cache = new HashMap<>();
    private Context context;
    private DeviceIdStorage privateStorage;
    private DeviceIdStorage sharedStorage;

    DeviceIdStorageManager() {
    }

    public static DeviceIdStorageManager getInstance() {
        return DeviceIdStorageManagerHolder.instance;
    }

    /**
     * 从存储器中读取设备id
     * @param deviceIdType
     * @return String
     */
    private String resolveDeviceId(DeviceIdType deviceIdType) {
        // Resolution order: the private store wins and is copied to the shared store; next comes
        // the shared store; last, the system Android ID, which is written to both. Example: if the
        // private store is empty and the shared store holds an ID, that ID is copied into private
        // storage and returned.
        String deviceId = privateStorage.getId(deviceIdType);

        // 读取到id,再存储一份到外界可见的存储空间
        if (!TextUtils.isEmpty(deviceId)) {
            if (sharedStorage != null) {
                sharedStorage.setId(deviceIdType, deviceId);
            }
            return deviceId;
        }

        if (sharedStorage != null) {
            deviceId = sharedStorage.getId(deviceIdType);
        }

        if (TextUtils.isEmpty(deviceId)) {
            switch (deviceIdType) {
                case ANDROID_ID:
                    deviceId = readAndroidId();
                    if (TextUtils.isEmpty(deviceId)) {
                        // An empty system value is stored nowhere, and null is cached.
                        return null;
                    } else if (sharedStorage != null) {
                        sharedStorage.setId(deviceIdType, deviceId);
                    }
                    break;
                default:
                    // Every new DeviceIdType needs its own case here, or syncAll throws for it.
                    throw new IllegalArgumentException("Unhandled type: " + deviceIdType);
            }
        }
        privateStorage.setId(deviceIdType, deviceId);
        return deviceId;
    }

    /**
     * 同步所有类型的device_id到缓存(cache)中
     */
    private void syncAll() {
        try {
            privateStorage.load();

            if (sharedStorage != null) {
                sharedStorage.load();
            }

            for (DeviceIdType type : DeviceIdType.values()) {
                String deviceId = resolveDeviceId(type);

                cache.put(type, deviceId);
            }
        } finally {
            // The saves run in finally, so values set before an exception are still kept; shared
            // storage is saved before private.
            if (sharedStorage != null) {
                sharedStorage.save();
            }

            privateStorage.save();
        }
    }

    /**
     * 获取安卓id
     * @return String
     */
    private String readAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public synchronized String getDeviceId(DeviceIdType deviceIdType) {
        return cache.get(deviceIdType);
    }

    public synchronized void initialize(Context application, DeviceIdStorage privateOne, DeviceIdStorage sharedOne) {
        // 已经初始化过，返回
        if (context != null) {
            // A second call, even with different storages, is ignored.
            return;
        }
        // sharedOne may be null; then only private storage is used.
        if (application == null || privateOne == null) {
            throw new IllegalArgumentException("context, privateStorage and sharedStorage cannot be null");
        }

        context = application;
        privateStorage = privateOne;
        sharedStorage = sharedOne;

        // Listeners are registered after this first sync, so its writes are not reported back to
        // this object.
        syncAll();

        privateStorage.register(this);
        if (sharedStorage != null) {
            sharedStorage.register(this);
        }
    }

    /**
     * 当设备id改变时的回调方法
     * @param deviceIdStorage
     */
    @Override
    public synchronized void onContentChanged(DeviceIdStorage deviceIdStorage) {
        // Ignores notifications that arrive before initialization.
        if (!isInitialized()) {
            return;
        }
        Log.info("DeviceIdStorageManager", "onContentChanged, re-sync");

        syncAll();
    }

    public synchronized boolean isInitialized() {
        return context != null;
    }
}
