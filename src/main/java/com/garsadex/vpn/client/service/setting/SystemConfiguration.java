/*
 * Holds the server configuration as a process-wide singleton. loadConfigMap parses XML through
 * XmlParser into three maps (Android module, Auth, Conf), and getValue reads them by type and key.
 * Most other methods are typed views over getValue that turn flag strings, bitmask integers and
 * version strings into booleans, numbers or SrapOptions, with defaults when a key is missing or
 * cannot be parsed. The version checks go through getVersion and getVersionCode, which read the
 * module map directly. A few methods also read the per-session SettingCache for the host, real
 * line, twfid and client overrides. release nulls the maps and drops the singleton, so the next
 * getInstance builds a fresh, empty one.
 */
package com.garsadex.vpn.client.service.setting;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.xml.XmlParser;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.SrapOptions;
import com.garsadex.vpn.rdp.util.crypto.HexCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SystemConfiguration {

    public static boolean enabled = true;
    /**
     * The flag checks compare against this value; the field is public and not final, so
     * reassigning it changes every check that uses it.
     */
    public static String flagYes = "1";
    public static String flagNo = "0";
    public static String flagZero = "0";
    public static String typeOne = "1";
    public static String typeTwo = "2";

    /*
     * Maps parsed from the server configuration: the "Auth" section, the
     * "Conf" section and the Android entry of "Modules".
     */
    private HashMap authMap = new HashMap();
    private HashMap confMap = new HashMap();
    private HashMap moduleMap = new HashMap();
    /**
     * Memoizes AppUtils.getVersionLevel for each version string; getVersionCode fills it, and
     * neither release nor clearMaps empties it.
     */
    private HashMap versionCodeCache;
    private static SystemConfiguration instance;

    /**
     * 0 means not yet resolved; getDeviceType fills it on its first call and then keeps it, so a
     * later Auth reload does not change the result.
     */
    private int deviceType;

    /**
     * Replaces the maps with new empty ones, so getValue on a fresh instance returns null for any
     * nonblank key instead of failing.
     */
    private SystemConfiguration() {
        authMap = new HashMap();
        confMap = new HashMap();
        moduleMap = new HashMap();
        versionCodeCache = new HashMap();
    }

    /**
     * After this, getValue returns null for every type. getVersion, getBugReport and isAfExtraInfo
     * read moduleMap directly, so they need an instance on which release has not been called.
     */
    private void clearMaps() {
        authMap = null;
        confMap = null;
        moduleMap = null;
    }

    /**
     * Lazy creation under the class lock; release is synchronized on the same lock, so the two
     * calls cannot interleave.
     */
    public synchronized static SystemConfiguration getInstance() {
        if (instance == null) {
            instance = new SystemConfiguration();
        }
        return instance;
    }

    /**
     * Parses the whole XML and returns the top-level entry under keyword, cast to HashMap. It
     * returns null for null or empty input, for XML the parser rejects, for a missing keyword, and
     * when the lookup throws.
     */
    private HashMap getSubMap(String xml, String keyword) {
        if (xml == null || xml.equals("")) {
            return null;
        }

        Map h = XmlParser.parse2(xml);
        if (h == null) {
            // empty xml
            return null;
        }
        Object m;
        try {
            m = h.get(keyword);
        } catch (Exception e) {
            return null;
        }
        if (m == null) {
            return null;
        }
        return (HashMap)m;
    }

    /**
     * Clears the maps of the old instance as well, so code still holding a reference to it sees no
     * configuration.
     */
    public synchronized static void release() {
        if (instance != null) {
            instance.clearMaps();
        }
        instance = null;
    }

    /**
     * Walks Modules and then the Module list, and returns the first module whose ModuleName
     * matches this device form as chosen by AppUtils.isTabletApp. Example: on a phone, a list with
     * entries named "Android Tablet" and "Android Phone" yields the second entry. It returns null
     * when any level is missing.
     */
    private HashMap findAndroidModule(String xml) {
        if (xml == null || xml.equals("")) {
            return null;
        }
        Map modulesMap = XmlParser.parse2(xml);
        
        if (modulesMap == null) {
            return null;
        }
        modulesMap = (HashMap)modulesMap.get("Modules");
        if (modulesMap == null) {
            return null;
        }
        ArrayList modList = (ArrayList)modulesMap.get("Module");
        if (modList == null) {
            return null;
        }
        String res = null;
        if (AppUtils.isTabletApp()) {
            // Android Tablet
            res = "Android Tablet";
        } else {
            // Android Phone
            res = "Android Phone";
        }
        for (Object obj : modList) {
            HashMap modMap = (HashMap)obj;
            // res is never null here, so a module without a ModuleName simply fails to match.
            if (res.equals((String)modMap.get("ModuleName"))) {
                return modMap;
            }
        }
        return null;
    }

    /**
     * All tcp rc needs SDK support and a vpn version of at least 7.6.3.
     */
    public boolean supportsAllTcpRc(){
        if (!isSdkSupported()) {
            return false;
        }
        if (isVersionBelow763()) {
            Log.warn("SystemConfiguration", "current vpn version < 7.6.3, EC do not support all tcp rc!");
            return false;
        }
        return true;
    }

    /**
     * Requires a server version code of at least 5 and Android API level 14 or higher; an unknown
     * version gives -1, which fails the check.
     */
    public boolean isSdkSupported() {
        if (getVersionCode() < 5) {
            return false;
        }
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Gates getPrivatePaths.
     */
    public boolean isVersionAtLeast10() {
        return getVersionCode() >= 10;
    }

    /*
     * Servers with a version code below 2 always allow the clipboard.
     */
    public boolean isClipboardMapped() {
        int vcode = getVersionCode();
        if (vcode < 2) {
            return true;
        }

        // A missing key gives null, and Integer.parseInt(null) throws NumberFormatException, so
        // absent configuration falls into the catch and returns false.
        String mapDisk = (String)getValue(3, "RemoteApp.MapClipboard");
        int configuration = 0;
        try {
            configuration = Integer.parseInt(mapDisk);
        } catch (NumberFormatException e) {
            Log.warn("SystemConfiguration", "Invalid clipboard configuration: " + mapDisk);
            return false;
        }
        // Version codes 2 to 4 need only bit 1; from 5 on, bits 1 and 4 must both be set. Example:
        // configuration 5 (binary 101) passes at both levels, while 1 passes only below 5.
        if(vcode < 5) {
            return (configuration & 1) != 0;
        } else {
            return (configuration & 1) != 0 &&
                    (configuration & 4) != 0;
        }
        
    }

    /**
     * Any nonzero MapDisk value counts, so 2 gives true; a missing or non-numeric value gives
     * false through the catch.
     */
    public boolean isDiskMapped() {
        String mapDisk = (String)getValue(3, "RemoteApp.MapDisk");
        int configuration = 0;
        try {
            configuration = Integer.parseInt(mapDisk);
        } catch (NumberFormatException e) {
            Log.warn("SystemConfiguration", "Invalid MapDisk configuration: " + mapDisk);
            return false;
        }
        return configuration != 0;
    }

    /**
     * Bits 1 and 2 must both be set: 3 or 7 give true, while 1 or 2 alone give false.
     */
    public boolean isDiskFullyMapped() {
        String mapDisk = (String)getValue(3, "RemoteApp.MapDisk");
        int configuration = 0;
        try {
            configuration = Integer.parseInt(mapDisk);
        } catch (NumberFormatException e) {
            Log.warn("SystemConfiguration", "Invalid MapDisk configuration: " + mapDisk);
            return false;
        }
        return (configuration & 1) != 0 &&
                (configuration & 2) != 0;
    }

    /**
     * Returns null if unable to fetch parameters
     */
    public SrapOptions getSrapOptions() {
        // The presence of the SRAPOption node gates everything else; each sub-key below then falls
        // back to its own default string.
        if (getValue(3, "RemoteApp.SRAPOption") == null) {
            Log.info("SystemConfiguration", "Configuation info not found, SRAP optimization disabled.");
            return null;
        }
        // Any non-numeric value makes parseInt throw; the catch logs it, and the method returns
        // null rather than partly filled options.
        try {
            SrapOptions options = new SrapOptions();
            options.lossyCompressType = Integer.parseInt(
                    getStringOrDefault(3,
                            "RemoteApp.SRAPOption.LossCompressor.type", "1"));
            options.lossyCompressQuality = Integer.parseInt(
                    getStringOrDefault(3,
                            "RemoteApp.SRAPOption.LossCompressor.quality", "50"));
            options.bmpCompressType = Integer.parseInt(
                    getStringOrDefault(3,
                            "RemoteApp.SRAPOption.NoLossCompressor.bmp_compressor", "1"));
            options.streamCompressType = Integer.parseInt(
                    getStringOrDefault(3,
                            "RemoteApp.SRAPOption.NoLossCompressor.compressor_type", "1"));
            options.macheCacheType = Integer.parseInt(
                    getStringOrDefault(3,
                            "RemoteApp.SRAPOption.CacheHash.op_type", "1"));
            options.streamMergeType = Integer.parseInt(
                    getStringOrDefault(3,
                            "RemoteApp.SRAPOption.StreamMerge.type", "1"));
            options.streamMergeThreshold = Integer.parseInt(getStringOrDefault(
                    3,
                    "RemoteApp.SRAPOption.StreamMerge.threshold", "6"));
            options.streamMergeUptime = Integer.parseInt(getStringOrDefault(
                    3,
                    "RemoteApp.SRAPOption.StreamMerge.uptime", "10"));
            
            // A server type of 0 locks the setting: the client overrides below apply only when the
            // server-side type is nonzero.
            options.lossyCompressConfiguable = options.lossyCompressType != 0;
            options.streamMergeConfigurable = options.streamMergeType != 0;
            
            options.lossCompressorQuality = Integer.parseInt(
                    getStringOrDefault(3,
                            "RemoteApp.SRAPOption.GlyphCompress.jpeg_quality", "80"));
            options.lossCompressorWordCheck = Integer.parseInt(
                    getStringOrDefault(3,
                            "RemoteApp.SRAPOption.GlyphCompress.option", "0"));
            
            //recompute configuration from client settings
            SettingCache cache = SettingCache.getInstance();
            // The client override is a JSONObject in SettingCache. It applies only when its
            // clientCfg is true, and then replaces both type and quality, with type defaulting to
            // 1 and quality to 50.
            Object obj = cache.getSetting("settings.lossCompressor");
            if (obj != null && obj instanceof JSONObject && options.lossyCompressConfiguable) {
                JSONObject json = (JSONObject)obj;
                if (json.optBoolean("clientCfg")) {
                    options.lossyCompressType = json.optInt("type", 1);
                    options.lossyCompressQuality = json.optInt("quality", 50);
                }
            }
            // Runs after the override so that the ratio follows the final quality. Quality 100
            // switches lossy compression off and leaves lossyCompressRatio unassigned here.
            // Example: quality 50 is not above 60 but is above 40, so the ratio is 6; quality 30
            // gives 8.
            if (options.lossyCompressQuality == 100) {
                options.lossyCompressType = 0;
            } else if (options.lossyCompressQuality > 60) {
                options.lossyCompressRatio = 4;
            } else if (options.lossyCompressQuality > 40) {
                options.lossyCompressRatio = 6;
            } else {
                options.lossyCompressRatio = 8;
            }
            
            // Stream merge follows the same override rule but only replaces the type; threshold
            // and uptime always come from the server or the defaults.
            obj = cache.getSetting("settings.streamMerge");
            if (obj != null && obj instanceof JSONObject && options.streamMergeConfigurable) {
                JSONObject json = (JSONObject)obj;
                if (json.optBoolean("clientCfg")) {
                    options.streamMergeType = json.optInt("type", 1);
                }
            }
            
            return options;
        } catch (Exception e) {
            Log.error("SystemConfiguration", "Failed fetching SRAP configuration", e);
        }
        return null;
    }

    /**
     * Returns the default value if the requested key was not found. Convenience
     * wrapper for getValue(type, name).
     */
    public Object getValueOrDefault(int type, String name, Object def) {
        Object ret = getValue(type, name);
        if (ret == null) {
            return def;
        }
        return ret;
    }

    /**
     * Convenience wrapper for getValueOrDefault(type, name, def) which also
     * checks if the value is a string.
     */
    public String getStringOrDefault(int type, String name, String def) {
        Object ret = getValueOrDefault(type, name, def);
        // A value that is present but not a String, such as a nested Conf map, also yields def.
        if (!(ret instanceof String)) {
            return def;
        }
        String retString = (String)ret;
        return retString;
    }

    /**
     * Reads the Conf node SSLCipherSuite as a map from tag to suite string, and returns null when
     * the node is missing or is a plain value; getAuthCipher reads the node of the same name from
     * the Auth map instead.
     */
    public String getSslCipherSuite(String tag) {
        Object suites = getValue(3, "SSLCipherSuite");
        if (suites == null) {
            return null;
        }

        if (suites instanceof Map) {
            Map suiteMap = (Map)suites;
            return (String)suiteMap.get(tag);
        }

        return null;
    }

    /**
     * A map is replaced only on success; on any failure the previously loaded map stays in place.
     * Each call parses the full XML again, so loading all three maps from one document parses it
     * three times.
     */
    public boolean loadConfigMap(int type, String xml) {
        if (xml == null) {
            return false;
        }
        HashMap map = null;

        switch (type) {
            case 1:
                map = findAndroidModule(xml);
                if (map == null) {
                    return false;
                }
                moduleMap = map;
                return true;
            case 2:
                map = getSubMap(xml, "Auth");
                if (map == null) {
                    return false;
                }
                authMap = map;
                return true;
            case 3:
                map = getSubMap(xml, "Conf");
                if (map == null) {
                    return false;
                }
                confMap = map;
                return true;
            default:
                return false;
        }
    }

    /*
     * type 1 = Android module, 2 = Auth, 3 = Conf.
     * For Conf, subkeys are separated by '.' (e.g. "RemoteApp.MapDisk");
     * a blank name returns the whole Conf map.
     */
    public Object getValue(int type, String name) {
        HashMap fetchMap = null;
        Object value = null;

        if (name == null)
            return null;

        switch (type) {
            case 3:
                if (confMap == null)
                    return null;
                value = confMap;
                if (!name.trim().equals("")) {
                    String[] elems = name.split("\\.");
                    // The walk stops as soon as value is not a Map, so extra trailing segments are
                    // ignored: if RemoteApp.MapDisk holds the string "3", then
                    // "RemoteApp.MapDisk.x" also returns "3".
                    for (int i = 0; i < elems.length && value instanceof Map; i++) {
                        value = ((Map)value).get(elems[i]);
                        if (value == null) {
                            return null;
                        }
                    }
                }
                return value;
            case 2:
                if (authMap != null)
                    fetchMap = authMap;
                else
                    return null;
                break;
            case 1:
                if (moduleMap != null)
                    fetchMap = moduleMap;
                else
                    return null;
                break;
            default:
                return null;
        }

        // The Auth and module maps are flat, so name is looked up as given, dots included.
        value = fetchMap.get(name);
        return value;
    }

    /**
     * Same shape as getSslCipherSuite, but for the Conf node SSLEigenvalue.
     */
    public String getSslEigenvalue(String tag) {
        Object eigenvalues = getValue(3, "SSLEigenvalue");
        if (eigenvalues == null) {
            return null;
        }

        if (eigenvalues instanceof Map) {
            Map ev = (Map)eigenvalues;
            return (String)ev.get(tag);
        }

        return null;
    }
    
    @SuppressLint("NewApi")
    public int getDeviceType() {
        // valid after loadConfigMap
        if (deviceType == 0) {
            String deviceStringType = (String)getValue(2,
                    "DeviceType");
            
            // A missing or empty DeviceType gives 1, as does any unrecognized value; matching
            // ignores case, so "VDI" gives 3.
            if (deviceStringType == null || deviceStringType.equals("")) {
                deviceType = 1;
                return deviceType;
            }
            String dst = deviceStringType.toLowerCase();
            
            if (dst.equals("vsp")) {
                deviceType = 2;
            } else if (dst.equals("vdi")) {
                deviceType = 3;
            } else {
                deviceType = 1;
            }
        }
        return deviceType;
    }

    @SuppressLint("NewApi")
    public String getAuthCipher() {
        String authCiphers = null;
        Object obj = getValue(2, "SSLCipherSuite");
        if (obj instanceof Map) {
            Map map = (Map)obj;
            authCiphers = (String)map.get("EC");
        }
        if(!TextUtils.isEmpty(authCiphers) && !authCiphers.contains("AES128-SHA")) {
            Log.info("SystemConfiguration", "AuthCipher is safe:"+authCiphers);
            return authCiphers;
        } else {
            Log.warn("SystemConfiguration", "AuthCipher is unsafe:"+authCiphers);
            return "";
        }
    }
    
    /**
     * Never returns null: an absent message becomes "".
     */
    public String getPwpRemindMsg() {
        String msg = (String)getValue(3,
                "Other.pwp_remind_msg");
        if (msg == null) {
            msg = "";
        }

        return msg;
    }

    /**
     * True for any nonempty message, including one made only of whitespace.
     */
    public boolean hasPwpRemindMsg() {
        String msg = getPwpRemindMsg();
        boolean result = msg != null && !msg.equals("");
        return result;
    }

    public String getSslAlgorithm() {
        // valid after loadConfigMap
        String algorithmType = (String)getValue(2,
                "SSLALGOR");
        return algorithmType == null || algorithmType.equals("") ? "0"
                : algorithmType;
    }

    @SuppressLint("NewApi")
    public String getGmVersion() {
        String gmVersion = (String)getValue(2,
                "GMVERSION");
        return gmVersion == null || gmVersion.equals("") ? "1.0"
                : gmVersion;
    }

    // check if there are no supported modules
    public boolean isNoModules() {
        // Offline login always counts as having modules; otherwise the result is true only for a
        // loaded but empty module map, not for a null one.
        if (SettingCache.getInstance().isOfflineLogin()) {
            return false;
        }
        return moduleMap != null && moduleMap.size() == 0;
    }

    public String getBugReport() {
        return (String)moduleMap.get("BugReport");
    }

    /**
     * Returns null below version code 10. Otherwise it returns a list with the PrivatePath map
     * first, followed by each PublicPath, with every entry tagged isPrivatePath "true" or "false".
     * The tags are written into the Conf maps themselves, so they remain in confMap, and repeated
     * calls rewrite the same values.
     */
    public ArrayList getPrivatePaths() {
        // Checks the singleton rather than this object; the two are the same unless release has
        // been called.
        if (!getInstance().isVersionAtLeast10()) {
            return null;
        }
        ArrayList paths = new ArrayList();
        String key = "PrivatePath";
        Map privatePathMap = (Map)getValueOrDefault(3,
                "RemoteApp." + key, null);
        if (privatePathMap != null) {
            privatePathMap.put("isPrivatePath", "true");
            paths.add(privatePathMap);
        }

        key = "PublicPath";
        Object publicPaths = getValueOrDefault(3,
                "RemoteApp." + key, null);
        if (publicPaths != null) {
            // PublicPath may be a single Map or a List of Maps, and both shapes are accepted.
            if (publicPaths instanceof List<?>) {
                for (Map pubPath : (List<Map>)publicPaths) {
                    pubPath.put("isPrivatePath", "false");
                    paths.add(pubPath);
                }
            } else {
                Map pubPath = (Map)publicPaths;
                pubPath.put("isPrivatePath", "false");
                paths.add(pubPath);
            }
        }

        return paths;
    }

    /**
     * Raw dotted version string from the module map, for example "7.6.3"; null when the module has
     * no Version entry.
     */
    public String getVersion() {
        return (String)moduleMap.get("Version");
    }

    /**
     * A missing or empty version counts as below; otherwise the version is compared part by part
     * through AppUtils.compareDotVersions.
     */
    public boolean isVersionBelow761() {
        String version = getVersion();
        if (TextUtils.isEmpty(version)) {
            return true;
        }
        return !(AppUtils.compareDotVersions(version, "7.6.1") >= 0);
    }

    /**
     * Same rule as isVersionBelow761, but against 7.6.3; supportsAllTcpRc relies on it.
     */
    public boolean isVersionBelow763() {
        String version = getVersion();
        if (TextUtils.isEmpty(version)) {
            return true;
        }

        return !(AppUtils.compareDotVersions(version, "7.6.3") >= 0);
    }
    
    /**
     * Case-sensitive comparison of ExtraInfo with "AF".
     */
    public boolean isAfExtraInfo() {
        String extraInfo = (String)moduleMap.get("ExtraInfo");
        if (extraInfo == null) {
            return false;
        }

        return extraInfo.equals("AF");
    }

    /**
     * Returns -1 for a missing or empty version; otherwise returns the AppUtils.getVersionLevel
     * result, cached per string, so a reloaded module map with a new version gets its own cache
     * entry.
     */
    public int getVersionCode() {
        String version = getVersion();
        if (version == null || "".equals(version)) {
            return -1;
        }
        if (versionCodeCache.containsKey(version)) {
            return (Integer)versionCodeCache.get(version);
        }
        int code = AppUtils.getVersionLevel(version);
        versionCodeCache.put(version, code);
        return code;
    }

    public boolean isVersionAtLeast9() {
        return getVersionCode() >= 9;
    }

    /**
     * Reads from SettingCache rather than the server maps, so it does not depend on loadConfigMap.
     */
    public String getTwfId() {
        return (String)SettingCache.getInstance().getSetting("twfid.twfid");
    }

    /**
     * A blank or whitespace-only value gives null; the log records only whether the value exists,
     * never its content.
     */
    public String getSslContext() {
        String sslContext = (String)getValue(3,
                "Other.sslctx");
        Log.debug("setting", "sslContext present:" + (sslContext != null));
        if (sslContext == null || sslContext.trim().length() == 0) {
            return null;
        }
        return sslContext;
    }

    public byte[] getSslContextBytes() {
        String sslContext = (String)getValue(3,
                "Other.sslctx");
        Log.debug("setting", "sslContext present:" + (sslContext != null));
        if (sslContext == null || sslContext.trim().length() == 0) {
            return null;
        }
        // only the last 16 decoded bytes are used
        byte[] sslctx = HexCodec.decode(sslContext);
        byte[] ret = new byte[16];
        // The hex string must decode to at least 16 bytes, or the source offset becomes negative
        // and arraycopy throws; with 32 decoded bytes, indexes 16 to 31 are copied.
        System.arraycopy(sslctx, sslctx.length - 16, ret, 16 - 16, 16);
        return ret;
    }

    public String getHostName() {
        SettingCache cache = SettingCache.getInstance();

        String twfIdHost = (String)cache
                .getSetting("twfid.host");

        if (twfIdHost.toLowerCase().startsWith("http://")) {
            twfIdHost = twfIdHost.substring(7).trim();
        } else if (twfIdHost.toLowerCase().startsWith("https://")) {
            twfIdHost = twfIdHost.substring(8).trim();
        }

        String address = null;
        if (twfIdHost.contains(":")) {
            address = twfIdHost.split(":")[0];
        } else {
            if (twfIdHost.contains("/")) {
                address = twfIdHost.split("/")[0];
            } else {
                address = twfIdHost;
            }
        }
        return address;
    }

    public ServerAddress getRealLine() {
        SettingCache cache = SettingCache.getInstance();
        String realLine = (String)cache
                .getSetting("twfid.realLine");
        if (realLine == null) {
            return null;
        }

        realLine = realLine.substring(8).trim();
        if (realLine.equals("")) {
            return null;
        }

        int port = 443;
        String address = null;
        String[] null_port_pair = realLine.split(":");
        if (null_port_pair.length > 1) {
            port = Integer.parseInt(null_port_pair[1]);
        }

        address = null_port_pair[0];
        return new ServerAddress(address, port);

    }

    /**
     * Case-insensitive comparison, and false when the flag is absent.
     */
    public boolean isPubUser() {
        String isPubUser = (String)getValue(3,
                "Other.isPubUser");
        if (isPubUser == null) {
            return false;
        }
        boolean ret = isPubUser.equalsIgnoreCase(flagYes);
        return ret;
    }

    /**
     * Nonzero only when isPubUser is present and not "1", account_policy is present and not "0",
     * and session_keeptime parses as a long; a parse failure is logged and gives 0.
     */
    public long getSessionKeepTime() {
        String isPubUser = (String)getValue(3,
                "Other.isPubUser");
        String accountPolicy = (String)getValue(3,
                "RemoteApp.account_policy");
        String keepTime = (String)getValue(3,
                "RemoteApp.session_keeptime");
        if (isPubUser == null || isPubUser.equals(flagYes)
                || accountPolicy == null || accountPolicy.equals(flagNo)
                || keepTime == null) {
            // isPubUser = 1 or account_policy = 0
            return 0;
        }
        try {
            return Long.parseLong(keepTime);
        } catch (NumberFormatException e) {
            Log.error("SystemConfiguration", e.getMessage());
        }
        return 0;
    }

    /**
     * A missing key defaults to enabled; any present value other than "1" disables reuse.
     */
    public boolean isAppReuseEnabled() {
        String ret = (String)getValue(3,
                "RemoteApp.rapp_resuse");
        if (ret == null) {
            return true;
        }
        Log.debug("SystemConfiguration", "rapp_reuse = " + ret);
        return ret.equals(flagYes);
    }

    /**
     * Check if all clipboard clip directions are allowed.
     * Servers with a version code below 5 never allow it.
     */
    public boolean isClipboardFullyMapped() {
        int vcode = getVersionCode();
        if (vcode < 5) {
            return false;
        }

        String mapClipboard = (String)getValue(3,
                "RemoteApp.MapClipboard");

        int configuration = 0;
        try {
            configuration = Integer.parseInt(mapClipboard);
        } catch (NumberFormatException e) {
            Log.warn("SystemConfiguration", 
                    "Invalid clipboard configuration: " + mapClipboard);
            return false;
        }
        // Bits 1 and 2 must both be set: 3 or 7 give true, while 5 gives false, whereas
        // isClipboardMapped tests bits 1 and 4.
        return ((configuration & 1) != 0) &&
                ((configuration & 2) != 0);
    }
}
