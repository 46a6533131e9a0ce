/*
 * Decides whether the app runs on an emulator by combining two passes into a suspicion score.
 * positiveEmulatorCheck reads seven system properties and matches each against its own lowercase
 * keyword list. Any match decides "emulator" at once, while each empty or missing property adds
 * one point. Only when no property matches does aidedEmulatorCheck add one point for each missing
 * hardware trait: few sensors, or no camera, flash, Bluetooth or light sensor. isEmulator reports
 * an emulator once the two totals reach four, and a single lazily created instance from
 * getInstance holds the context used by the hardware probes.
 */
package com.garsadex.vpn.client.tablet.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 基于各个特征进行模拟器判断
 */

public class EmulatorDetector
{
    private static final String TAG = "EmulatorDetector";

    private static final String SYSTEM_PROPERTY_CLASS_NAME = "android.os.SystemProperties";
    private static final String PROPERTY_HARDWARD = "ro.hardware";
    private static final String PROPERTY_FLAVOR = "ro.build.flavor";
    private static final String PROPERTY_MODEL = "ro.product.model";
    private static final String PROPERTY_MANUFACTURER = "ro.product.manufacturer";
    private static final String PROPERTY_BOARD = "ro.product.board";
    private static final String PROPERTY_PLATFORM = "ro.board.platform";
    private static final String PROPERTY_BASEBAND = "gsm.version.baseband";
    /**
     * Each list is matched as substrings of the lowercased property value, so entries must stay
     * lowercase; for example a hardware value of "VBOX86" becomes "vbox86" and already matches
     * "vbox".
     */
    private static final String[] EMULATOR_HARDWARE_LIST =
        new String[]{"ttvm", "nox", "cancro", "intel", "vbox", "vbox86", "android_x86"};
    private static final String[] EMULATOR_FLAVOR_LIST = new String[]{"vbox", "sdk_gphone"};
    private static final String[] EMULATOR_MODEL_LIST =
        new String[]{"google_sdk", "emulator", "android sdk built for x86"};
    private static final String[] EMULATOR_MANUFACTURER_LIST = new String[]{"genymotion", "netease"};
    private static final String[] EMULATOR_BOARD_LIST = new String[]{"android", "goldfish"};
    private static final String[] EMULATOR_PLATFORM_LIST = new String[]{"android"};
    private static final String[] EMULATOR_BASEBAND_LIST = new String[]{"1.0.0.0"};
    /**
     * Combined score from both passes at which isEmulator reports an emulator; with up to seven
     * property points and five hardware points possible, three empty properties plus a missing
     * camera flash already reach it.
     */
    private static final int EMULATOR_SuspectWeight_THRESHOLD = 4;

    /**
     * A device reporting seven sensors or fewer, counted across all sensor types, gets one
     * suspicion point; eight or more gets none.
     */
    private static final int EMULATOR_SENSOR_NUM_THRESHOLD = 7;

    private Context mContext;

    private EmulatorDetector()
    {
        // The context is fetched once, when SingletonHolder first builds the instance, and is
        // reused by every sensor and feature probe.
        mContext = SFApplication.getAppContext();
    }
    
    // 积极判断，若判断结果为模拟器则立即返回
    private CheckResult positiveEmulatorCheck()
    {
        // Starts flagged as emulator so each early return below reports a match without extra
        // work; the flag is cleared only after the last property has passed.
        CheckResult checkResult = new CheckResult(true, 0);

        CheckResult propertyResult =
            checkEmulatorBySystemProperty(PROPERTY_HARDWARD, Arrays.asList(EMULATOR_HARDWARE_LIST));
        // A match returns the fresh result rather than the accumulated weight, since the weight no
        // longer matters once the device is classed as an emulator.
        if (propertyResult.isEmulator)
        { return checkResult; }
        checkResult.emulatorSuspectWeight += propertyResult.emulatorSuspectWeight;

        propertyResult = checkEmulatorBySystemProperty(PROPERTY_FLAVOR, Arrays.asList(EMULATOR_FLAVOR_LIST));
        if (propertyResult.isEmulator)
        { return checkResult; }
        checkResult.emulatorSuspectWeight += propertyResult.emulatorSuspectWeight;

        propertyResult = checkEmulatorBySystemProperty(PROPERTY_MODEL, Arrays.asList(EMULATOR_MODEL_LIST));
        if (propertyResult.isEmulator)
        { return checkResult; }
        checkResult.emulatorSuspectWeight += propertyResult.emulatorSuspectWeight;

        propertyResult =
            checkEmulatorBySystemProperty(PROPERTY_MANUFACTURER, Arrays.asList(EMULATOR_MANUFACTURER_LIST));
        if (propertyResult.isEmulator)
        { return checkResult; }
        checkResult.emulatorSuspectWeight += propertyResult.emulatorSuspectWeight;

        propertyResult = checkEmulatorBySystemProperty(PROPERTY_BOARD, Arrays.asList(EMULATOR_BOARD_LIST));
        if (propertyResult.isEmulator)
        { return checkResult; }
        checkResult.emulatorSuspectWeight += propertyResult.emulatorSuspectWeight;

        propertyResult =
            checkEmulatorBySystemProperty(PROPERTY_PLATFORM, Arrays.asList(EMULATOR_PLATFORM_LIST));
        if (propertyResult.isEmulator)
        { return checkResult; }
        checkResult.emulatorSuspectWeight += propertyResult.emulatorSuspectWeight;

        propertyResult =
            checkEmulatorBySystemProperty(PROPERTY_BASEBAND, Arrays.asList(EMULATOR_BASEBAND_LIST));
        if (propertyResult.isEmulator)
        { return checkResult; }
        // Reached only when none of the seven properties matched, so the returned weight is the
        // count of properties that were empty or missing, from 0 to 7.
        checkResult.isEmulator = false;
        checkResult.emulatorSuspectWeight += propertyResult.emulatorSuspectWeight;

        return checkResult;
    }

    // 辅助判断，通过多个辅助指标计数判断
    private CheckResult aidedEmulatorCheck()
    {
        // Every trait below adds one point independently, so this pass contributes 0 to 5 points
        // and never sets isEmulator itself.
        CheckResult checkResult = new CheckResult(false, 0);

        int value = getSensorNumber();
        if (value <= EMULATOR_SENSOR_NUM_THRESHOLD)
        {
            Log.c(TAG, "sensorNum is less than EMULATOR_SENSOR_NUM_THRESHOLD, suspect added, value is: "
                + value);
            checkResult.emulatorSuspectWeight++;
        }

        if (!isSupportCamera())
        {
            Log.c(TAG, "not support camera, suspect added");
            checkResult.emulatorSuspectWeight++;
        }

        if (!isSupportCameraFlash())
        {
            Log.c(TAG, "not support cameraFlash, suspect added");
            checkResult.emulatorSuspectWeight++;
        }

        if (!isSupportBluetooth())
        {
            Log.c(TAG, "not support Bluetooth, suspect added");
            checkResult.emulatorSuspectWeight++;
        }

        if (!hasLightSensor())
        {
            Log.c(TAG, "not has lightSensor, suspect added");
            checkResult.emulatorSuspectWeight++;
        }

        return checkResult;
    }

    private CheckResult checkEmulatorBySystemProperty(String property, List emulatorList)
    {
        // Returns a match flag with zero weight, no match with weight 1 for an empty value, or no
        // match with weight 0.
        CheckResult result = new CheckResult(false, 0);
        String systemProperty = getSystemProperty(property);
        // TextUtils.isEmpty is true for both null and empty, so a property the lookup cannot read
        // counts as suspect rather than as a match.
        if (TextUtils.isEmpty(systemProperty))
        {
            Log.c(TAG, "current device is suspect emulator checked by " + property);
            result.emulatorSuspectWeight++;
            return result;
        }
        Iterator<String> it = emulatorList.iterator();
        while (it.hasNext())
        {
            String eme = it.next();
            // Lowercasing only the property value lets "Android SDK built for x86" match the model
            // entry, while list entries must already be lowercase to match at all.
            if (systemProperty.toLowerCase().contains(eme))
            {
                Log.c(TAG, "current device is emulator checked by " + property + ",result is: "
                    + systemProperty);
                result.isEmulator = true;
                return result;
            }
        }
        result.isEmulator = false;
        return result;
    }

    public static EmulatorDetector getInstance()
    {
        // The holder class is loaded on the first call, so the instance and its context are
        // created lazily and once.
        return SingletonHolder.INSTANCE;
    }

    private int getSensorNumber()
    {
        SensorManager mgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        int sensorNum = mgr.getSensorList(Sensor.TYPE_ALL).size();
        return sensorNum;
    }

    private String getSystemProperty(String property)
    {
        // Calls the static get(String) of the SystemProperties class through ReflectHelper and
        // casts the result to String; checkEmulatorBySystemProperty treats a null or empty result
        // as suspect.
        return (String) ReflectHelper.invokeStaticMethod(SYSTEM_PROPERTY_CLASS_NAME, "get",
            new Class[] { String.class }, property);
    }

    // 是否拥有光感器
    private boolean hasLightSensor()
    {
        SensorManager mgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // A null default light sensor is what adds a point in aidedEmulatorCheck.
        Sensor sensor = mgr.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sensor == null)
        {
            return false;
        }
        return true;
    }

    // 是否有蓝牙
    private boolean isSupportBluetooth()
    {
        PackageManager mgr = mContext.getPackageManager();
        return mgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    // 是否有相机
    private boolean isSupportCamera()
    {
        PackageManager mgr = mContext.getPackageManager();
        return mgr.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // 是否有摄像头闪光灯
    private boolean isSupportCameraFlash()
    {
        PackageManager mgr = mContext.getPackageManager();
        return mgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean isEmulator()
    {
        boolean isEmulator = false;

        CheckResult positiveCheckResult = positiveEmulatorCheck();
        // A property match skips the hardware probes entirely; otherwise both scores are summed,
        // e.g. two empty properties plus no Bluetooth and no light sensor give 4 and report an
        // emulator.
        if (positiveCheckResult.isEmulator)
        {
            isEmulator = true;
            Log.c(TAG, "current device is emulator for postiveCheck, no need aidedCheck");
        }
        else
        {
            CheckResult aidedCheckResult = aidedEmulatorCheck();

            int emulatorCheckCount =
                positiveCheckResult.emulatorSuspectWeight + aidedCheckResult.emulatorSuspectWeight;
            Log.c(TAG, "isEmulator totalSuspectWeight is: " + emulatorCheckCount);
            if (emulatorCheckCount >= EMULATOR_SuspectWeight_THRESHOLD)
            {
                isEmulator = true;
            }
        }

        return isEmulator;
    }

    /**
     * 模拟器判断结果
     */
    static class CheckResult
    {
        /**
         * Set true only by a keyword match; the weight counts suspicion points and is meaningful
         * only while isEmulator is false.
         */
        public boolean isEmulator;

        public int emulatorSuspectWeight;

        public CheckResult(boolean isEmulator, int emulatorSuspectWeight)
        {
            this.isEmulator = isEmulator;
            this.emulatorSuspectWeight = emulatorSuspectWeight;
        }
    }

    /**
     * 单例辅助类
     */
    static class SingletonHolder
    {
        /**
         * Built during class initialization of this holder, which the JVM runs once even with
         * concurrent callers, so no explicit locking is needed.
         */
        static final EmulatorDetector INSTANCE = new EmulatorDetector();

        private SingletonHolder()
        {
        }
    }
}
