/*
 * Collects device identifiers once per process and derives the IDs the client reports. init reads
 * the MAC address and the telephony device ID, and sets up DeviceIdStorageManager with private and
 * shared storage if it is not yet initialized. It then reads the Android ID, passes it through a
 * native encryption routine chosen by peer version, and hashes that output with MD5 into macMd5Id.
 * uniqueId is the telephony ID on devices with telephony, otherwise the Android ID. The getters
 * return null until init has completed, and hasTelephonyFeature needs the context that init
 * stores.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.MacAddressHelper;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * @className: DeviceIdManager
 * @package: com.garsadex.vpn.client.service.auth
 * @describe: 获取设备ID管理器
 */
public final class DeviceIdManager {
    /** 唯一ID */
    private String uniqueId;

    /**
     * Telephony device ID from TelephonyManager; it stays null if reading it threw, and
     * getDeviceId2 returns it.
     */
    private String telephonyDeviceId;

    private final String TAG = "DeviceIDManger";
    /**
     * Set only at the end of a completed init, so a call with a null context can be retried later.
     */
    private boolean inited = false;
    /** 安卓ID */
    private String androidId = null;
    /** 经过MD5运算后的ID */
    private String macMd5Id = null;
    private String macAddress = null;
    private Context context;

    /** 16进制转码 */
    private String toHexString(byte[] bytes) {
        // The initial capacity is one char per byte, half the final length of two per byte;
        // StringBuffer grows as needed.
        StringBuffer hexString = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a negative byte into 0..255, so -1 becomes ff rather than
            // ffffffff. A single digit gets a leading zero, so 10 becomes 0a.
            String hex = Integer.toHexString(0xff & bytes[i]);
            if (hex.length() == 1) {
                hexString.append("0");
            }
            hexString.append(hex);
        }
        return String.valueOf(hexString);
    }

    /**
     * 读取安卓id
     * @param context
     * @return
     */
    private static String readAndroidId(Context context) {
        // The stored value comes from DeviceIdStorageManager's cache and is null if that manager
        // was never initialized.
        String androidId = DeviceIdStorageManager.getInstance().getDeviceId(DeviceIdType.ANDROID_ID);

        // SDK >= O, 需要改为读取持久化的设备号
        if (Build.VERSION.SDK_INT >= 26 && !TextUtils.isEmpty(androidId)) {
            return androidId;
        } else {
            // Below API 26, or when no stored value exists, the live system setting is read.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public String getDeviceId2() {
        return telephonyDeviceId;
    }

    public static final DeviceIdManager getInstance() {
        return DeviceIdManagerHolder.instance;
    }

    DeviceIdManager() {
    }

    /** DeviceIdManager的初始化方法 */
    public void init(Context context) {
        if (inited) {
            Log.info(TAG, "already inited");
            return;
        }

        Log.debug(TAG, "try init MacMd5...");
        if (context == null) {
            Log.error(TAG, "context is null");
            return;
        }

        this.context = context;
        macAddress = MacAddressHelper.getMacAddress(context);
        // getDeviceId can throw, for example without the phone-state permission. The failure is
        // only logged and telephonyDeviceId stays null.
        try {
            TelephonyManager managerV4 = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyDeviceId = managerV4.getDeviceId();
        } catch (Exception e) {
            Log.warn(TAG, "get TelephonyManager fail", e);
        }

        DeviceIdStorageManager deviceIdStorageManager = DeviceIdStorageManager.getInstance();
        // Storage is set up only once across callers. If shared storage can't be created, the
        // storage manager stays uninitialized and readAndroidId falls back to the system setting.
        if (!deviceIdStorageManager.isInitialized()) {
            SharedDeviceIdStorage sharedStorage = SharedDeviceIdStorage.create(context);
            if (sharedStorage != null) {
                deviceIdStorageManager.initialize(context, new com.garsadex.vpn.client.service.auth.PrivateDeviceIdStorage(context), sharedStorage);
            } else {
                Log.warn(TAG, "init sharedStorage failed");
            }
        }
        androidId = readAndroidId(context);

        String input;
        // The peer version decides which native routine turns the Android ID into the hash input;
        // both results go to md5Hex the same way.
        if (SystemConfiguration.getInstance().isVersionBelow761()) {
            // 小于pc 7.6.1 版本
            Log.info(TAG, "Current version is lower than M761");
            input = AuthNativesManager.getInstance().nDeprecatedEncryptMobileId(androidId);
        } else {
            // 7.6.1以上的版本
            input = AuthNativesManager.getInstance().nEncryptMobileId(androidId);
        }
        // md5Hex returns null for null input, so a null native result leaves macMd5Id null.
        macMd5Id = md5Hex(input);
        uniqueId = null;

        // On a telephony device with no readable device ID, uniqueId stays null here and falls
        // back to the Android ID below.
        if (hasTelephonyFeature()) {
            uniqueId = telephonyDeviceId;
        }

        if (uniqueId == null) {
            uniqueId = androidId;
        }
        inited = true;
    }

    public String getMacMd5() {
        return macMd5Id;
    }
    public String getUniqueId() {
        return uniqueId;
    }

    public String getAndroidIdRaw() {
        return androidId;
    }

    /**
     * 随机生成一个整数
     * @return int random
     */
    public int randomInt() {
        // The generator is seeded from the current millisecond, so two calls in the same
        // millisecond return the same value.
        Random ran = new Random(System.currentTimeMillis());
        return ran.nextInt();
    }

    /**
     * 将传入的字符串先进行MD5运算，再将结果转换十六进制字符串
     * @param str
     * @return String
     */
    private String md5Hex(String str) {
        if (str == null) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            messageDigest.update(str.getBytes());

            // Produces 32 lowercase hex characters for the 16-byte digest.
            return "" + toHexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 判断当前设备是否为移动设备
     * @return boolean value
     */
    public boolean hasTelephonyFeature() {
        // Uses the context saved by init, so calling this before a completed init throws a
        // NullPointerException.
        PackageManager pmt = context.getPackageManager();
        return pmt.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
