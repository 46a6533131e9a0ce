/*
 * Static helpers used by the client service. They compare version strings and map versions to
 * levels, and encrypt or decrypt through HexCodec with a caller key or a built-in key. They also
 * build intents to restart the app, open a scheme URL or make an implicit intent explicit, and
 * handle APK inspection, process exit and locale checks. Version parsing comes at three strictness
 * levels: compareDotVersions uses Integer.parseInt on every part; checkVersionStatus and
 * isVersionAtLeast go through parseVersionPart, which drops non-digits; getVersionLevel relies on
 * compareFourPartVersion, which demands exactly four parts. hasLocaleChanged keeps the last seen
 * language and country in static fields, so its answer depends on earlier calls.
 */
package com.garsadex.vpn.client.service.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.util.crypto.HexCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    /**
     * Package names kept in public static fields that are not final, so any code can reassign
     * them.
     */
    public static String AWORK_PACKAGE = "com.garsadex.vpn.client.awork";
    public static String AWORK_STD_PACKAGE = "com.garsadex.vpn.client.awork.std";

    /**
     * Any exception from close is swallowed, so a call in a finally block cannot replace the error
     * already in flight. A null argument does nothing.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
        }
    }

    /**
     * 比较两个用"."分隔的版本号。
     *
     * @param leftVer  不能为null
     * @param rightVer 不能为null
     * @return 两个版本号相同时返回0；小于时返回-1；大于是返回1
     */
    public static int compareDotVersions(String leftVer, String rightVer) {
        // TextUtils.equals also treats two nulls as equal, so that case returns 0 before split is
        // reached.
        if (TextUtils.equals(leftVer, rightVer)) {
            return 0;
        }

        String[] lefts = leftVer.split("\\.");
        String[] rights = rightVer.split("\\.");

        // Only the shared prefix is compared part by part. Parts are numbers, not text: 1.2.10 vs
        // 1.2.9 sees 1=1 and 2=2, then 10>9, and returns 1.
        int l = rights.length > lefts.length ? lefts.length : rights.length;
        for (int i = 0; i < l; ++i) {
            // A part that is not a plain integer, such as 2a in 1.2a, throws NumberFormatException
            // to the caller.
            int leftPart = Integer.parseInt(lefts[i]);
            int rightPart = Integer.parseInt(rights[i]);

            if (leftPart == rightPart) {
                continue;
            } else if (leftPart < rightPart) {
                return -1;
            } else {
                return 1;
            }
        }

        // 两个版本的前缀相同；位数多的版本大

        if (lefts.length < rights.length) {
            return -1;
        } else if (lefts.length == rights.length) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * 加密字节数组
     *
     * @param text    原文
     * @param keyText 密钥
     * @return 加密后的字节数组
     */
    public static byte[] encryptBytesWithKey(String text, String keyText) {
        // Null or empty text or key returns an empty array. An encryption failure returns the same
        // value, so callers cannot tell the two apart.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyText)) {
            return new byte[]{};
        }

        try {
            // getBytes uses the platform default charset, and decryptString's
            // outputStream.toString decodes with the default charset too; the two must agree for
            // the text to come back unchanged.
            InputStream inputStream = new ByteArrayInputStream(text.getBytes());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            HexCodec alg = new HexCodec(keyText);
            alg.encrypt(inputStream, outputStream);
            return outputStream.toByteArray();
        } catch (Exception e) {
            Log.error(TAG, "encrypt fail", e);
            return new byte[]{};
        }
    }

    public static PackageInfo getApkPackageInfo(Context context, File apkFile) {
        if (context == null || apkFile == null) {
            return null;
        }
        PackageInfo pkgInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Reads the archive without installing it, asking for signatures, activities and
            // services. The result is null for null input, on an exception, or when the platform
            // cannot parse the file.
            pkgInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        } catch (Exception e) {
            e.printStackTrace();
            Log.info(TAG, "getPackageArchiveInfo failed!", e);
        }
        return pkgInfo;
    }

    /**
     * 解析字节数组为字符串
     * @param bytes 字节数组
     * @param keyText 密钥
     * @return 字符串
     */
    public static String decryptString(byte[] bytes, String keyText) {
        // Unlike encryptBytesWithKey there is no empty-input check. Any failure, including a null
        // byte array, is logged and yields an empty string.
        try {
            HexCodec alg = new HexCodec(keyText);
            InputStream inputStream = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            alg.decrypt(inputStream, outputStream);
            return outputStream.toString();
        } catch (Exception e) {
            Log.error(TAG, "decrypt fail", e);
            return "";
        }
    }

    /**
     * 重启应用
     *
     * @param context 上下文
     * @param clsActivity 需要重启的activity
     */
    public static void restartApp(Context context, Class clsActivity) {
        // Launcher-style intent aimed at clsActivity. NEW_TASK allows a context that is not an
        // Activity, and CLEAR_TOP removes activities above an existing instance.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, clsActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        context.startActivity(intent);

        // The calling activity is finished before exitProcess ends the whole process. That call
        // never returns to the caller.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }

        // 退出进程
        exitProcess(0);
    }

    /**
     * 返回钉钉,两种模式:
     * 1.模拟从icon直接点击进入钉钉
     * 2.跳转到钉钉应用内部,这里需要重定向地址
     *
     * @param context       上下文
     * @param isRedirectUrl 模式
     * @param redirecturl   重定向地址
     */
    public static void gotoDingtalk(Context context, boolean isRedirectUrl, String redirecturl) {
        Intent intent = new Intent();
        String url = "";
        // A missing redirect URL downgrades the call to the fixed home link instead of building a
        // link that contains null.
        if (isRedirectUrl && redirecturl == null) { // 两个重要的入参
            Log.info(TAG, "redirect is true,but redirecturl is null,so change the redirect to false");
            isRedirectUrl = false;
        }
        if (isRedirectUrl) {
            String encodeUrl = null;
            try {
                Log.debug(TAG, "encode url 1 is " + encodeUrl);
            } catch (Exception ex) {
                Log.info(TAG, "goback to dingtalk has catch an error" + ex.getMessage());
                return;
            }

            encodeUrl = redirecturl;
            Log.info(TAG, "goback to dingtalk redirect url");

            url = String.format("dingtalk://dingtalkclient/page/link?url=%s", encodeUrl);
        } else {
            Log.info(TAG, "goback to dingtalk home");
            url = "dingtalk://qr.dingtalk.com/ding/home.html";
        }

        intent.setData(Uri.parse(url));
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets a context that is not an Activity, such as the application context, start
        // this view intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 解析版本号中的一段，忽略其中的非数字字符
     *
     * @param version 版本号的一段
     */
    public static int parseVersionPart(String version) {
        if (version == null) {
            return 0;
        }

        // Digits are joined and every other character is skipped, so 12b3 parses as 123. A leading
        // minus is applied below, so -4 gives -4; a minus anywhere else is ignored.
        int ret = 0;
        char[] chars = version.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] < '0' || chars[i] > '9') {
                continue;
            }

            ret = ret * 10 + chars[i] - '0';
        }

        if ('-' == chars[0]) {
            ret = 0 - ret;
        }

        return ret;
    }

    /**
     * @param baseVersion ：对比基准版本
     * @param licVersion  ：传入的比较版本
     * @param macVersion  ：手机客户端版本
     * @return 1.基准>=终端 2.基准<终端，或基准/比较版本为空 3.终端<比较版本，或终端版本为空
     */
    public static int checkVersionStatus(String baseVersion, String licVersion, String macVersion) {
        if ((baseVersion == null) || (baseVersion.equals(""))) {
            return 2;
        }

        if ((licVersion == null) || (licVersion.equals(""))) {
            return 2;
        }

        if ((macVersion == null) || (macVersion.equals(""))) {
            return 3;
        }

        String[] baseVersionPart = baseVersion.split("\\.");
        String[] macVersionPart = macVersion.split("\\.");
        String[] licVersionPart = licVersion.split("\\.");

        // The mac-against-lic check runs first, so a client below the lic version returns 3
        // whatever the base version is.
        if (!isVersionAtLeast(macVersionPart, licVersionPart)) {
            return 3;
        }

        // Example: base 6.3.2 and mac 6.3.10 compare 6=6 and 3=3, then 2<10, so the result is 2.
        // Base 6.3.10 with mac 6.3.2 returns 1.
        int minLength = macVersionPart.length > baseVersionPart.length ? baseVersionPart.length : macVersionPart.length;

        for (int i = 0; i < minLength; i++) {
            int mainVersion = parseVersionPart(baseVersionPart[i]);
            int subVersion = parseVersionPart(macVersionPart[i]);

            if (mainVersion > subVersion) {
                return 1;
            } else if (mainVersion < subVersion) {
                return 2;
            }
        }

        // With an equal shared prefix, a longer mac version gives 2 (base 6.3, mac 6.3.1) and
        // anything else gives 1. Identical versions therefore count as base >= client.
        if (macVersionPart.length > baseVersionPart.length) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * @param macVersionPart  基准版本
     * @param licVersionPart  比较版本
     * @return：基准>=比较版本
     */
    private static boolean isVersionAtLeast(String[] macVersionPart, String[] licVersionPart) {
        if ((macVersionPart == null) || (licVersionPart == null)) {
            return false;
        }

        int minLength = macVersionPart.length > licVersionPart.length ? licVersionPart.length : macVersionPart.length;

        for (int i = 0; i < minLength; i++) {
            int licVersion = parseVersionPart(licVersionPart[i]);
            int macVersion = parseVersionPart(macVersionPart[i]);

            if (macVersion > licVersion) {
                return true;
            } else if (macVersion < licVersion) {
                return false;
            }
        }

        // With an equal prefix, mac is at least lic only if it has as many parts or more. So 6.3.0
        // vs 6.3 is true and 6.3 vs 6.3.0 is false.
        return licVersionPart.length <= macVersionPart.length;
    }

    /**
     * 根据意图目标类型对意图进行显式化。
     *
     * @param context 上下文
     * @param implicitIntent 意图
     * @param targetType 目标类型
     * @return 显式意图
     */
    public static Intent makeIntentExplicit(Context context, Intent implicitIntent, LaunchTargetType targetType) {
        if (context == null || implicitIntent == null || targetType == null) {
            throw new IllegalArgumentException("context, intent and type cannot be null");
        }
        PackageManager pkgMgr = context.getPackageManager();
        String pkgName = null;
        String runClzName = null;
        // Only the first ResolveInfo is used. When several components match, PackageManager's
        // ordering decides which one becomes the target.
        switch (targetType) {
            // 如需检测手机上是否有相应的activity
            case ACTIVITY:
                List<ResolveInfo> resolveActivities = pkgMgr.queryIntentActivities(implicitIntent, 0);
                if (resolveActivities != null && !resolveActivities.isEmpty()) {
                    pkgName = resolveActivities.get(0).activityInfo.packageName;
                    runClzName = resolveActivities.get(0).activityInfo.name;
                }
                break;
            // 如需检测手机上是否有相应的service
            case SERVICE:
                List<ResolveInfo> resolveServices = pkgMgr.queryIntentServices(implicitIntent, 0);
                if (resolveServices != null && !resolveServices.isEmpty()) {
                    pkgName = resolveServices.get(0).serviceInfo.packageName;
                    runClzName = resolveServices.get(0).serviceInfo.name;
                }
                break;
            default:
                throw new IllegalArgumentException("Unexpected type: " + targetType);
        }
        // When nothing matches, the intent is returned untouched and still implicit, so callers
        // cannot assume it now names a component.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(runClzName)) {
            Log.warn(TAG, "makeIntentExplicitly failed");
            return implicitIntent;
        } else {
            // The package is cleared and the component is set on the same Intent object that the
            // caller passed in and gets back.
            implicitIntent.setPackage(null);
            implicitIntent.setComponent(new ComponentName(pkgName, runClzName));
            return implicitIntent;
        }
    }

    public static int getVersionLevel(String version) {
        try {
            // 将版本号映射为功能级别，版本越新级别越高；无法识别时为0

            int versionLevel = 0;
            if (compareFourPartVersion(version, "7.5.4.9") >= 0) {
                versionLevel = 18;
            } else if (compareFourPartVersion(version, "6.9.4.5") >= 0) {
                versionLevel = 17;
            } else if (compareFourPartVersion(version, "6.9.4.3") >= 0) {
                versionLevel = 16;
            } else if (compareFourPartVersion(version, "6.8.4.3") >= 0) {
                versionLevel = 15;
            } else if (compareFourPartVersion(version, "6.6.4.1") >= 0) {
                versionLevel = 14;
            } else if (compareFourPartVersion(version, "6.6.3.0") >= 0) {
                versionLevel = 13;
            } else if (compareFourPartVersion(version, "6.3.3.100") >= 0) {
                versionLevel = 12;
            } else if (compareFourPartVersion(version, "6.3.3.0") >= 0) {
                versionLevel = 11;
            } else if (compareFourPartVersion(version, "6.3.2.1") >= 0) {
                versionLevel = 10;
            } else if (compareFourPartVersion(version, "6.2.2.0") >= 0) {
                versionLevel = 9;
            } else if (compareFourPartVersion(version, "6.0.2.0") >= 0) {
                versionLevel = 8;
            } else if (compareFourPartVersion(version, "6.0.1.0") >= 0) {
                versionLevel = 7;
            } else if (compareFourPartVersion(version, "6.0.0.0") >= 0) {
                versionLevel = 6;
            } else if (compareFourPartVersion(version, "5.8.0.0") >= 0) {
                versionLevel = 5;
            } else if (compareFourPartVersion(version, "5.6.0.0") >= 0) {
                versionLevel = 4;
            } else if (compareFourPartVersion(version, "5.5.0.0") >= 0) {
                versionLevel = 3;
            } else if (compareFourPartVersion(version, "5.3.0.0") >= 0) {
                versionLevel = 2;
            } else if (compareFourPartVersion(version, "5.2.1.0") >= 0) {
                versionLevel = 1;
            }
            return versionLevel;

        } catch (Exception e) {
            // A null version, or one that is not exactly four numeric parts, throws in
            // compareFourPartVersion. The catch maps it to level 0, the same level as a version
            // older than every threshold.
            e.printStackTrace();
        }

        return 0;
    }

    public static boolean isTabletApp() {
        // Decides by comparing the running package name with a fixed package name.
        return SFApplication.getAppContext().getPackageName().equals("com.garsadex.vpn.client.tablet");
    }

    /** 简单的4部分版本号比较,严格限制为四部分版本号
     * @param version1 A
     * @param versionB B
     * @return 第一个不相同部分的差值(A - B); 完全相同时返回 0
     * @throws Exception 只支持x.x.x.x版本号比较,不支持小于4位的版本号比较
     */
    private static int compareFourPartVersion(String version1, String versionB) throws Exception {
        String[] version1Array = version1.split("\\.");
        String[] version2Array = versionB.split("\\.");

        // Both strings must split into exactly four parts, so 6.3.3 or 6.3.3.0.1 throws. A
        // non-numeric part makes parseInt throw as well.
        if (version1Array == null || version1Array.length != 4 || version2Array == null || version2Array.length != 4) {
            throw new Exception("unsuport version!");
        }

        int diff = 0;
        for (int index = 0; index < version1Array.length && index < version2Array.length; index++) {
            diff = Integer.parseInt(version1Array[index]) - Integer.parseInt(version2Array[index]);
            if (diff != 0) {
                break;
            }
        }

        return diff;
    }

    /**
     * 退出当前进程
     *
     * @param status 状态码。0为成功退出。
     */
    public static void exitProcess(int status) {
        int pid = android.os.Process.myPid();
        // A fresh Throwable is logged so the log shows the stack that asked for the exit.
        Log.warn(TAG, String.format(Locale.getDefault(), "Stop running process[%d]", pid), new Throwable());
        // System.exit does not return, so nothing after this call runs in the caller.
        System.exit(status);
    }

    /**
     * Language and country from the previous hasLocaleChanged call. Both are null before the first
     * call, so that first call cannot report a change.
     */
    private static String language = null;
    private static String country = null;
    /**
     * Sticky: once set to true it is never reset.
     */
    private static boolean localeChanged = false;
    private static boolean languageKnown = false;
    private static final String TAG = "b";

    /**
     * 系统语言环境{@link Locale#getDefault()}在历次调用之间是否发生过变化。
     * <p>
     * 一旦检测到变化，之后本方法始终返回true。
     * </p>
     *
     * @return false表示尚未检测到语言环境变化，否则表示已变化。
     */
    public static boolean hasLocaleChanged() {
        String systemLanguage = Locale.getDefault().getLanguage();
        String systemCountry = Locale.getDefault().getCountry();

        // Example: the first call records zh/CN and returns false. A later call that sees en/US
        // sets the flag, and the flag stays true even after the locale goes back to zh/CN.
        if (localeChanged || (language != null && !language.equals(systemLanguage))
                || (country != null && !country.equals(systemCountry))) {
            localeChanged = true;
        }
        // Stored after the check, so each call compares against the locale seen by the call before
        // it.
        language = systemLanguage;
        country = systemCountry;
        return localeChanged;
    }

    public static boolean areAllSettingsEnabled() {
        // True only when all three static enabled flags are set at the moment of the call.
        return SettingCache.enabled && RcSettings.enabled && SystemConfiguration.enabled;
    }

    /**
     * 加密字符串
     *
     * @param text 原文
     * @return 加密字符串，加密失败时返回空字符串
     */
    public static String encryptWithDefaultKey(String text) {
        try {
            // A null text throws here. The catch turns that, like any other failure, into an empty
            // string.
            InputStream inputStream = new ByteArrayInputStream(text.getBytes());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            HexCodec algemnt = new HexCodec("PLACEHOLDER_DEFAULT_KEY");
            algemnt.encrypt(inputStream, outputStream);
            // The ciphertext bytes are turned into text with HexCodec.encode.
            // decryptWithDefaultKey reverses this with HexCodec.decode before decrypting, so the
            // two methods form a round trip.
            return HexCodec.encode(outputStream.toByteArray());
        } catch (Exception e) {
            // Failures are logged only when Log.level is 1 or less. Otherwise the empty result is
            // the only sign of failure.
            if (Log.level <= 1) {
                Log.error(TAG, e.getMessage());
            }
        }
        return "";
    }

    /**
     * 解密字符串
     *
     * @param cipherText 密文
     * @return 解密字符串，解密失败时返回空字符串
     */
    public static String decryptWithDefaultKey(String cipherText) {
        try {
            // Uses the same fixed key as encryptWithDefaultKey, and its input must be that
            // method's encoded output.
            HexCodec algemnt = new HexCodec("PLACEHOLDER_DEFAULT_KEY");
            byte[] source = HexCodec.decode(cipherText);
            InputStream inputStream = new ByteArrayInputStream(source);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            algemnt.decrypt(inputStream, outputStream);
            return outputStream.toString();
        } catch (Exception e) {
            if (Log.level <= 1) {
                Log.error(TAG, e.getMessage());
            }
        }
        return "";
    }

    /**
     * 当前的语言环境{@link Locale#getDefault()}是否为中文。
     * <p>
     * 判断标准：当且仅当语言为中文，且国家/地区为中国{@link Locale#CHINA}时，才标识为中文。
     * </p>
     *
     * @return true表示当前语言环境为中文。
     */
    public static boolean isChineseLocale() {
        String systemLanguage = Locale.getDefault().getLanguage();
        String systemCountry = Locale.getDefault().getCountry();

        // Both language and country must match Locale.CHINA, so zh with TW, or zh with no country,
        // returns false.
        return systemLanguage.equals(Locale.CHINA.getLanguage()) && systemCountry.equals(Locale.CHINA.getCountry());
    }

    public static boolean isNullOrEmpty(String s) {
        // A string whose first char is the NUL character also counts as empty, whatever follows
        // it.
        return s == null || s.isEmpty() || s.charAt(0) == '\0';
    }
}
