/*
 * Keeps the client's stored settings in memory as four JSON documents loaded from app files:
 * per-server settings, the twfid group, saved desktop hosts per user, and transfer records per
 * user. It also holds a global map that lives only in memory. Dotted keys such as settings.a.b
 * address nested objects. The settings group is scoped by the global_url entry in the global map,
 * while desktop and transfer data are scoped by a user key built from twfid.host and
 * settings.userName. Changes are made in memory under the SettingCache.class lock and reach disk
 * only through the save methods. Saved desktop entries, or the RcSettings resource configuration,
 * are turned into ConnectionSettings objects.
 */
package com.garsadex.vpn.client.service.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsTransferTask;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.resource.ResourceBase;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.io.FileUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingCache {
	/**
	 * Fallback for the protocol version of desktop configs: 2 when AppUtils reports a tablet app,
	 * 1 otherwise.
	 */
	private final int defaultArSize = AppUtils.isTabletApp() ? 2:1;

    /**
     * Top-level keys are global_url values; each value is that server's settings object, capped at
     * 10 entries by putSetting.
     */
    private JSONObject settingsJson;
    private JSONObject twfidJson;
    /**
     * Top-level keys are user keys from getUserKey; each user object holds an AddTime stamp plus
     * one object per resource name, mapping host names to host configs.
     */
    private JSONObject desktopJson;
    /**
     * Top-level keys are user keys; each value maps transferKey strings to transfer records
     * written by saveTransferInfo.
     */
    private JSONObject transferJson;
    /**
     * Only in memory and never written to a file here; clearCaches sets it to null, after which
     * getGlobal returns null and putGlobal creates a new map.
     */
    private HashMap globalMap;

    public static boolean enabled = true;
    public static boolean offlineFlag = false;

    private static SettingCache instance = null;

    /**
     * Lazily creates the single instance; the constructor reads all four files, so the first call
     * does disk I/O on the calling thread.
     */
    public static synchronized SettingCache getInstance()
    {
        if (null == instance)
        {
            instance = new SettingCache();
        }
        return instance;
    }

    /**
     * Empties the current instance's fields and drops it, so the next getInstance builds a fresh
     * instance that reloads every file from disk.
     */
    public static synchronized void release()
    {
        if (null != instance)
        {
            instance.clearCaches();
        }
        instance = null;
    }

    /**
     * Each file is loaded on its own, so a missing or unparsable file yields an empty object
     * without affecting the others, and every document starts non-null.
     */
    private SettingCache() {
        try {
            String json = FileUtils.readFile(SFApplication.getAppContext(), "settings.json");
            settingsJson = new JSONObject(json);
        } catch (Exception e) {
            settingsJson = new JSONObject();
        }

        try {
            String json = FileUtils.readFile(SFApplication.getAppContext(), "twfid.json");
            twfidJson = new JSONObject(json);
        } catch (Exception e) {
            twfidJson = new JSONObject();
        }

        try{
            String json = FileUtils.readFile(SFApplication.getAppContext(),  "desktop.json");
            desktopJson = new JSONObject(json);
        } catch(Exception e) {
            desktopJson = new JSONObject();
        }

        try{
            String json = FileUtils.readFile(SFApplication.getAppContext(), "transfer.json");
            transferJson = new JSONObject(json);
        } catch(Exception e) {
            transferJson = new JSONObject();
        }

        globalMap = new HashMap();
    }

    public int getSettingCount() {
        return settingsJson.length();
    }

    /**
     * Returns the default unless the stored value is exactly an Integer, so a Long, Double or
     * String stored under the key is ignored.
     */
    public int getInt(String key, int defValue) {
        Object o = getSettingOrDefault(key, defValue);
        if (!(o instanceof Integer)) {
            return defValue;
        }

        return (Integer)o;
    }

    public String getString(String key, String defValue) {
        Object o = getSettingOrDefault(key, defValue);
        if (!(o instanceof String)) {
            return defValue;
        }

        return (String) o;
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object o = getSettingOrDefault(key, defValue);
        if (!(o instanceof Boolean)) {
            return defValue;
        }

        return (Boolean)o;
    }

    /**
     * Stores only in memory; saveSettings or saveTwfid must be called afterwards to persist. For
     * example, settings.rdp.width with global_url "h1" creates settingsJson["h1"]["rdp"] when
     * absent and sets its width to the value.
     */
    public void putSetting(String key, Object value)
    {
        // Blank keys, null values and keys without a dot are ignored, because the first segment
        // must name the group.
        if (key == null || key.trim().equals(""))
            return;

        if (value == null)
            return;

        String[] keys = key.split("\\.");
        if (keys.length < 2)
            return;

        String group = keys[0];
        Object target = null;
        // Same class-level lock as the other mutators and the save methods, so a file write never
        // serializes a half-updated document.
        synchronized (SettingCache.class) {
            try {
                if (group.equals("settings")) {
                    // The settings group is scoped by server; without a global_url in the global
                    // map there is no place to write, and the call stores nothing.
                    String global_url = (String)getGlobal("global_url");
                    if (global_url == null)
                        return;

                    target = (JSONObject)settingsJson.opt(global_url);
                    if (target == null) {
                        // Keeps at most 10 server entries: one is evicted before a new server
                        // object is added.
                        if (settingsJson.length() >= 10) {
                            removeOldestSetting();
                        }
                        JSONObject jsonObject = new JSONObject();
                        settingsJson.put(global_url, jsonObject);
                        target = jsonObject;
                    }
                }
                else if (group.equals("twfid"))
                {
                    target = twfidJson;
                }

                // Walks or creates every middle segment, leaving the last segment as the key that
                // receives the value. A group other than settings or twfid with exactly two
                // segments leaves target null, so nothing is stored.
                for (int i=1; i<keys.length-1; ++i) {
                    JSONObject subObj = ((JSONObject) target).optJSONObject(keys[i]);
                    if (subObj == null) {
                        subObj = new JSONObject();
                        ((JSONObject)target).put(keys[i], subObj);
                    }
                    target = subObj;
                }
                if (target != null) {
                    ((JSONObject) target).put(keys[keys.length - 1], value);
                }
            }
            catch (JSONException e) {

            }
        }
    }

    /**
     * Reads a dotted key by the same rules as putSetting; for example, twfid.host returns
     * twfidJson.opt("host"). Any missing level gives null.
     */
    public Object getSetting(String key)
    {
        if (key == null || key.trim().equals(""))
            return null;

        String[] keys = key.split("\\.");

        if (keys.length < 2)
            return null;

        String group = keys[0];
        int len = keys.length;

        Object obj = null;

        // As in putSetting, settings reads are scoped to the current global_url and return null
        // when it is unset.
        if (group.equals("settings")) {
            String global_url = (String)getGlobal("global_url");
            if (global_url == null) {
                return null;
            }
            obj = settingsJson.opt(global_url);
        } else if (group.equals("twfid")){
            obj = twfidJson;
        }

        if (obj == null) {
            return null;
        }

        // Unlike putSetting, every segment after the group is descended, the last one included, so
        // the final opt result is returned.
        for (int i=1; i<len; ++i) {
            obj = ((JSONObject)obj).opt(keys[i]);

            if (obj == null)
                return null;
        }
        return obj;
    }

    /**
     * Null from getSetting, whether the key is absent or malformed, becomes the default.
     */
    public Object getSettingOrDefault(String key, Object defaultValue)
    {
        Object value = getSetting(key);
        if (value == null)
            return defaultValue;
        return value;
    }

    public Object getGlobal(String key) {
        if (globalMap == null) {
            Log.debug("setting", "globalMap has been cleanup when logged out");
            return null;
        }
        return globalMap.get(key);
    }

    /**
     * Reads globalMap directly without the null check that getGlobal has.
     */
    public Object getGlobalOrDefault(String key, Object defaultValue)
    {
        Object v = globalMap.get(key);
        if (v == null)
            return defaultValue;
        return v;
    }

    public void putGlobal(String key, Object value) {
        if (globalMap == null) {
            globalMap = new HashMap();
        }
        globalMap.put(key, value);
    }

    /**
     * Never returns null. When the user key or resource is missing, a fresh empty object is
     * returned, and edits to it are not kept; otherwise the stored object itself is returned.
     */
    public JSONObject getDesktopMap(String key) {
        String userKey = getUserKey();
        JSONObject userMap = desktopJson.optJSONObject(userKey);
        if (userMap == null) {
            return new JSONObject();
        }
        JSONObject resMap = userMap.optJSONObject(key);
        return (null == resMap)?(new JSONObject()):resMap;
    }

    /**
     * Returns the key of the first host config whose defaultHost is true, in the JSONObject's key
     * order, or null when none is marked.
     */
    public String getDefaultHostName(String key) {
        JSONObject map = getDesktopMap(key);
        if (map == null || map.length() < 1)
            return null;
        Iterator iter = map.keys();
        while(iter.hasNext()) {
            String name = iter.next().toString();
            JSONObject config = map.optJSONObject(name);
            Boolean defaultHost = config.optBoolean("defaultHost");
            if (defaultHost != null && defaultHost) {
                return name;
            }
        }
        return null;
    }

    /**
     * Same search as getDefaultHostName, but returns the matching host config object instead of
     * its key.
     */
    public JSONObject getDefaultHostInfo(String key) {
        JSONObject map = getDesktopMap(key);
        if (map == null || map.length() < 1)
            return null;
        Iterator iter = map.keys();
        while(iter.hasNext()) {
            String name = iter.next().toString();
            JSONObject config = map.optJSONObject(name);
            Boolean defaultHost = config.optBoolean("defaultHost");
            if (null != defaultHost && defaultHost) {
                return config;
            }
        }
        return null;
    }

    /**
     * Removes one saved host from the user's resource map and then writes desktop.json. No user
     * key, user object or resource map means nothing is removed or saved.
     */
    public void removeDesktopInfo(String key, String name) {
        String userKey = getUserKey();
        if (userKey == null) return;

        if (desktopJson == null) return;
        synchronized (SettingCache.class) {
            JSONObject userObj = desktopJson.optJSONObject(userKey);
            if (userObj == null)
                return;
            JSONObject map = userObj.optJSONObject(key);
            if (map == null)
                return;

            map.remove(name);
        }

        // Saving happens outside the synchronized block; saveDesktop takes the lock itself.
        saveDesktop();
    }

    /**
     * Adds or replaces a saved host in memory only; unlike removeDesktopInfo, it does not write
     * desktop.json, so a later saveDesktop call is needed.
     */
    public void putDesktopInfo(String key, String name, Object value) {
        String userKey = getUserKey();
        if (userKey == null) return;

        if (desktopJson == null) return;

        synchronized (SettingCache.class) {
            JSONObject userObj = desktopJson.optJSONObject(userKey);
            try {
                if (userObj == null) {
                    // Keeps at most 8 user entries: the user object with the oldest AddTime is
                    // evicted before a new one is added.
                    if (desktopJson.length() >= 8)
                        removeOldestDesktop();

                    userObj = new JSONObject();
                    desktopJson.put(userKey, userObj);
                    // AddTime is in epoch milliseconds and is what removeOldestDesktop compares.
                    userObj.put("AddTime", new Date().getTime());
                }
                JSONObject map = userObj.optJSONObject(key);
                if (map == null) {
                    map = new JSONObject();
                    userObj.put(key, map);
                }

                // A null name stores the host under the current time in milliseconds, so such
                // calls made within the same millisecond overwrite each other.
                if (null == name)
                    map.put(String.valueOf(new Date().getTime()), value);
                else
                    map.put(name, value);
            } catch (JSONException e) {

            }

        }
    }

    /**
     * Builds a config only from the RcSettings resource entry. Host comes from its name, account
     * from host_from of the first ips element, and port from port_from of the first ports element
     * parsed as an int. Token, cookie and session id are set empty.
     */
    private ConnectionSettings buildRdpConfig(String rc) {
        ConnectionSettings config = new ConnectionSettings(this);
        Map resourceConfig = RcSettings.getInstance().getRc(rc);
        if (null == resourceConfig) {
            return null;
        }
        String host = (String) (resourceConfig.get("name"));
        String account = ((java.util.Map)((ArrayList) resourceConfig.get("ips")).get(0)).get("host_from").toString();
        int port = Integer.parseInt(((Map)((ArrayList)resourceConfig.get("ports")).get(0)).get("port_from").toString());
        config.setHost(host);
        config.setAccount(account);
        config.setPort(port);
        config.setToken("");
        config.setCookie("");
        config.setSessionId("");

        // Resolution-related values come from the current server's settings, with defaults true
        // and defaultArSize.
        final boolean autoRes = getBoolean("settings.rdpAutoResolution", true);
        final int arSize = getInt("settings.rdpARSize", defaultArSize);
        config.setAutoReconnect(autoRes);
        config.setProtocolVersion(arSize);

        // Both settings.rdpWidth and settings.rdpHeight must be present; if either is missing, 800
        // and 600 are used and the autoReconnect and protocolVersion values set just above are
        // overwritten with true and defaultArSize.
        Integer w = (Integer) getSetting("settings.rdpWidth");
        Integer h = (Integer) getSetting("settings.rdpHeight");
        if (w != null && h != null) {
            config.setRetryCount(w);
            config.setTimeoutSeconds(h);
        } else {
            config.setRetryCount(800);
            config.setTimeoutSeconds(600);
            config.setAutoReconnect(true);
            config.setProtocolVersion(defaultArSize);
        }

        config.setSecureMode(false);

        // settings.rdpBpp falls back to 16 and is passed to setMaxConnections.
        Integer bpp = (Integer)getSetting("settings.rdpBpp");
        if (bpp == null)
            bpp = 16;

        config.setMaxConnections(bpp);
        return config;
    }

    /**
     * 得到一个桌面资源的配置信息
     */
    public ConnectionSettings getDesktopConfig(String rc) {
        // With no saved hosts and no multiple targets in the resource, the config is built from
        // the resource itself. With multiple targets but no saved hosts, the loop below finds
        // nothing and null is returned.
        final JSONObject desktopMap = getDesktopMap(rc);
        final Map resourceConfig = RcSettings.getInstance().getRc(rc);
        if ((desktopMap == null || desktopMap.length() < 1) && !ResourceBase.hasMultipleTargets(resourceConfig)) {
            ConnectionSettings config = buildRdpConfig(rc);
            return config;
        }

        // Reached only when saved hosts exist or the resource has multiple targets, and a resource
        // entry is required past this point.
        if (resourceConfig == null) return null;

        // Only the first host config, in key order, whose defaultHost is true is used; if no host
        // is marked, the result is null.
        Iterator iter = desktopMap.keys();
        ConnectionSettings config = new ConnectionSettings(this);
        while (iter.hasNext()) {
            String name = iter.next().toString();
            JSONObject map = desktopMap.optJSONObject(name);
            Boolean defaultHost = map.optBoolean("defaultHost");
            if (null != defaultHost && defaultHost) {
                config.setHost(map.optString("hostName"));
                config.setAccount((String)map.opt("host"));
                config.setPort((Integer)map.opt("port"));
                config.setToken((String) map.opt("user"));
                // The stored pass field is decrypted with AppUtils.decryptWithDefaultKey before
                // being passed to setCookie, so putDesktopInfo callers must store it in that
                // encrypted form.
                config.setCookie(AppUtils.decryptWithDefaultKey((String) map.opt("pass")));
                config.setSessionId((String)map.opt("domain"));

                // autoResolution defaults to true and arSize defaults to defaultArSize when the
                // host config lacks them.
                config.setAutoReconnect(Boolean.valueOf(map.optBoolean("autoResolution", true)));
                final int arSize = map.optInt("arSize", defaultArSize);
                config.setProtocolVersion(arSize);

                Integer w = (Integer) map.opt("width");
                Integer h = (Integer) map.opt("height");
                // As in buildRdpConfig, a missing width or height falls back to 800 and 600 and
                // forces autoReconnect on, but here the arSize set above is kept.
                if (h != null && w != null) {
                    config.setRetryCount(w.intValue());
                    config.setTimeoutSeconds(h.intValue());
                } else {
                    config.setRetryCount(800);
                    config.setTimeoutSeconds(600);
                    config.setAutoReconnect(true);
                }

                config.setSecureMode(map.optBoolean("controlModel"));

                // Bits per pixel still come from the server-wide settings, not from the host
                // config.
                Integer bpp = (Integer)getSetting("settings.rdpBpp");

                if (bpp == null)
                    bpp = 16;

                config.setMaxConnections(bpp);

                return config;
            }

        }
        return null;
    }

    /**
     * Write failures are logged and swallowed, so the in-memory data and the file can diverge
     * without the caller knowing.
     */
    public void saveDesktop() {
        try {
            synchronized (SettingCache.class) {
                FileUtils.writeFile(SFApplication.getAppContext(), "desktop.json", desktopJson.toString());
            }
        } catch (Exception e) {
            Log.warn("setting", "save desktop.json failed", e);
        }
    }

    /**
     * Unlike saveDesktop and saveSettings, failures here are silently ignored.
     */
    public void saveTwfid() {
        try {
            synchronized (SettingCache.class) {
                FileUtils.writeFile(SFApplication.getAppContext(), "twfid.json", twfidJson.toString());
            }
        } catch (Exception ignored) {
        }
    }

    public void saveSettings() {
        try {
            synchronized (SettingCache.class) {
                FileUtils.writeFile(SFApplication.getAppContext(), "settings.json", settingsJson.toString());
            }
        } catch (Exception e) {
            Log.warn("setting", "save settings.json failed", e);
        }
    }

    /**
     * Returns the global_url keys of settingsJson. Entries are first inserted in ascending
     * lastLoginTime order, with a missing time read as 0 and ties placed before existing equal
     * times. Collections.sort with EntryTimeComparator then decides the final order.
     */
    public ArrayList getSortedUserNames() {
        ArrayList userNames = new ArrayList();
        if (settingsJson == null) return userNames;

        ArrayList<UrlEntry> entries = new ArrayList(settingsJson.length());
        Iterator<String> settings = settingsJson.keys();

        int count = 0;
        while(settings.hasNext()) {
            String key = settings.next();
            JSONObject setting = settingsJson.optJSONObject(key);
            long lastLoginTime = setting.optLong("lastLoginTime", 0);

            int i =0;
            for (i=0; i<count; ++i)
            {
                if (entries.get(i).time >= lastLoginTime) break;
            }

            entries.add(i, new UrlEntry(this, key, lastLoginTime));
            ++count;
        }

        Collections.sort(entries, new EntryTimeComparator(this));

        for (int i=0; i<count; ++i) {
            userNames.add(entries.get(i).url);
        }

        return userNames;
    }

    /**
     * Stored only in the in-memory global map of the current instance, so it is lost on release.
     */
    public void setOfflineLogin(boolean isOffline){
        //设置是否离线登录
        getInstance().putGlobal("offline_login", isOffline);
    }

    /**
     * Reads the flag back, defaulting to false when setOfflineLogin was never called.
     */
    public boolean isOfflineLogin(){
        return (Boolean) getGlobalOrDefault("offline_login", false);
    }

    public void setOfflineUpload(String filePath){
        getInstance().putGlobal("offline_upload", filePath);
    }

    public String getOfflineUpload(){
        return (String) getInstance().getGlobalOrDefault("offline_upload", null);
    }

    //------------------------------------传输列表相关-----------------------------
    private JSONObject getTransferMap() {
        // Returns the current user's transfer map object, or null when there is no user key or no
        // entry, because get throws for a missing key and that is caught here.
        String userKey = getUserKey();
        if (userKey == null) return null;
        JSONObject transferMap = null;
        try {
            transferMap = (JSONObject)transferJson.get(userKey);
        } catch (JSONException e) {
        }
        return transferMap;
    }


    /**
     * Write errors are ignored, so a failed save leaves only the in-memory transfer data updated.
     */
    private void saveTransferJson() {

        try {
            synchronized (SettingCache.class) {
                FileUtils.writeFile(SFApplication.getAppContext(), "transfer.json", transferJson.toString());
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * Converts every record in the current user's transfer map to an ESFile, skipping values that
     * are not objects; with no user key or map the list is empty.
     */
    public ArrayList getTransferInfos() {
        ArrayList transferInfos = new ArrayList();
        JSONObject transferMap = getTransferMap();
        if (transferMap == null) return transferInfos;

        synchronized (SettingCache.class) {
            Iterator<String> transfers = transferMap.keys();
            while (transfers.hasNext()) {
                String key = transfers.next().toString();
                JSONObject obj = transferMap.optJSONObject(key);
                if(null == obj)    continue;
                ESFile file = toESFile(obj);
                transferInfos.add(file);
            }
        }
        return transferInfos;
    }

    /**
     * Looks up the record by transferKey(file) and returns a new ESFile rebuilt from it, not the
     * argument; null when the user, the map or the record is missing.
     */
    public ESFile getTransferInfo(ESFile file) {
        JSONObject transferMap = getTransferMap();
        if(transferMap == null) return null;
        JSONObject obj = null;
        try {
            obj = (JSONObject)transferMap.get(transferKey(file));
        } catch (JSONException ignore) {}
        if(obj == null) return null;
        ESFile tmp = toESFile(obj);
        return tmp;
    }

    /**
     * Inserts or updates the record for this file under the current user, then writes
     * transfer.json. The JSON field names written here must match those read in toESFile,
     * including the compltedSize spelling.
     */
    public void saveTransferInfo(ESFile file) {
        String userKey = getUserKey();
        if (userKey == null) return ;

        if(file == null){
            Log.warn("efs", "setTransferInfo param file is null");
            return;
        }
        Log.debug("efs", "setTransferInfo jobid:" + file.getEsTransferTask().getJobid() +" file name:"+file.getName());
        synchronized (SettingCache.class) {
            JSONObject transferMap = null;
            JSONObject obj = null;
            String key = transferKey(file);
            try {
                transferMap = (JSONObject)transferJson.get(userKey);
            } catch (JSONException ignore) {}
            // A user with no transfer map gets a new one; an existing map reuses the record under
            // the same key, whose fields are overwritten one by one.
            if(transferMap == null){
                transferMap = new JSONObject();
            }else{
                try {
                    obj = transferMap.getJSONObject(key);
                } catch (JSONException e) {
                    Log.warn("efs", "setTransferInfo get obj failed, key:"+key);
                }
            }
            if(obj == null){
                obj = new JSONObject();
            }

            long lastModify ;
            // For task type 2 the modify time is the current clock time; for any other type it is
            // the file's own modify time.
            if(file.getEsTransferTask().getTaskType()== 2){
                lastModify = System.currentTimeMillis();
            } else {
                lastModify = file.getModifyTime();
            }

            try {
                JSONObject json = obj.put("isDirectory", file.isDirectory()).put("modifyTime", lastModify)
                        .put("size", file.getSize()).put("name", file.getName()).put("imageName", file.getImageName())
                        .put("createtime", file.getEsTransferTask().getCreateTime())
                        .put("serverPath", file.getPath()).put("id", file.getEsTransferTask().getJobid())
                        .put("transferType", file.getEsTransferTask().getTaskType())
                        .put("compltedSize", file.getEsTransferTask().getCompltedSize())
                        .put("status", file.getEsTransferTask().getStatus())
                        .put("localPath", file.getEsTransferTask().getDstAbsolutePath())
                        .put("cookie", file.getEsTransferTask().getCookie())
                        .put("isForceCover",file.getEsTransferTask().isForceCorver())
                        .put("errorNo",file.getEsTransferTask().getErrorNo());

                transferMap.put(key,json);
                // Putting the map back under the user key is required for the new-map case, where
                // the map is not yet attached to transferJson.
                transferJson.put(userKey, transferMap);
            } catch (JSONException clientError) {
                Log.warn("efs", "", clientError);
            }
        }
        saveTransferJson();
    }

    /**
     * When no record exists, the method returns before saving or broadcasting. Otherwise it
     * removes the record, writes transfer.json, and broadcasts the transfer-change action if a
     * context is given.
     */
    public void removeTransferInfo(ESFile file, Context context) {
        JSONObject transferMap = getTransferMap();
        if(transferMap == null) return ;
        JSONObject obj = null;
        String key = transferKey(file);
        try {
            obj = (JSONObject)transferMap.get(key);
        } catch (JSONException e) {
            Log.warn("efs", "removeTransferInfo get obj failed, key:"+key);
        }
        if(obj == null){
            Log.warn("efs", "removeTransferInfo not find ESFile");
            return ;
        }
        synchronized (SettingCache.class) {
            transferMap.remove(key);

            String userKey = getUserKey();

            try {
                transferJson.put(userKey, transferMap);
            } catch (JSONException ignore) {}
        }
        saveTransferJson();
        Intent intent = new Intent("com.garsadex.efs.change.transfer");
        if(context != null){
            context.sendBroadcast(intent);
        }
    }

    /**
     * Inverse of the record written by saveTransferInfo. Missing fields take the opt defaults of
     * false, 0 or an empty string, so a partial record still yields a complete ESFile.
     */
    public ESFile toESFile(JSONObject obj){
        if(obj == null) return null;
        ESFile f = new ESFile();
        f.setDirectory(obj.optBoolean("isDirectory"));
        f.setModifyTime(obj.optLong("modifyTime"));
        f.setSize(obj.optLong("size"));
        f.setName(obj.optString("name"));
        f.setImageName(obj.optString("imageName"));
        f.setPath(obj.optString("serverPath"));
        EsTransferTask task = new EsTransferTask();
        task.setJobid(obj.optInt("id"));
        task.setTaskType(obj.optInt("transferType"));
        task.setCreateTime(obj.optLong("createtime"));
        task.setStatus(obj.optInt("status"));
        task.setCompltedSize(obj.optLong("compltedSize"));
        task.setDstAbsolutePath(obj.optString("localPath"));
        task.setCookie(obj.optString("cookie"));
        task.setForceCorver(obj.optBoolean("isForceCover"));
        task.setErrorNo(obj.optInt("errorNo"));
        f.setEsTransferTask(task);
        return f;
    }

    /**
     * 传输记录的键：服务器路径_本地路径
     */
    @SuppressLint("InlinedApi")
    @TargetApi(8)
    public String transferKey(ESFile file){
        // Records are keyed by server path plus local path; for example, /docs/a.txt and
        // /sdcard/a.txt give "/docs/a.txt_/sdcard/a.txt". Null is returned without a file or
        // transfer task.
        if(file == null || file.getEsTransferTask() == null){
            return null;
        }
        String key = file.getPath() + "_" + file.getEsTransferTask().getDstAbsolutePath();
        return key;
    }

    //--------------------------------保存的主机---------------------------------

    public void pruneUnreachableHosts(String resourceName) {
        // Removes the saved hosts of a resource that cannot be resolved or are not granted by
        // ResourceBase.checkAccess. Keys are collected first and removed after the loop, so the
        // map is not changed while its keys are being iterated.
        ArrayList<String> unreachableHosts = new ArrayList<String>();
        Map resourceConfig = RcSettings.getInstance().getRc(resourceName);
        if (null == resourceConfig) {
            return;
        }

        JSONObject desktopMap = getDesktopMap(resourceName);
        // getDesktopMap never returns null; with no saved hosts the loop simply does nothing.
        if(null == desktopMap)    return;

        String pattern = "^((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}$";
        Iterator hosts_k = desktopMap.keys();

        while(hosts_k.hasNext()){
            String key = hosts_k.next().toString();
            JSONObject obj = desktopMap.optJSONObject(key);
            String host = obj.optString("host");
            int port = obj.optInt("port");

            if (!host.matches(pattern)) {
                // A name missing from the RcSettings DNS map is treated as unreachable and dropped
                // without an access check.
                Map dnsMap = RcSettings.getInstance().buildDnsMap();
                String host_ip = (String) dnsMap.get(host);
                if (host_ip == null) {
                    unreachableHosts.add(key);
                    continue;
                } else {
                    host = host_ip;
                }
            }

            // The access check uses the resolved IP when one was found, together with the stored
            // port, which reads as 0 when absent.
            boolean isAccessible = ResourceBase.checkAccess(resourceConfig, host, port).isGranted();

            if (!isAccessible) {
                unreachableHosts.add(key);
            }
        }

        // Each removal calls removeDesktopInfo, which writes desktop.json once per removed host.
        for (int i = 0; i < unreachableHosts.size(); i++) {
            removeDesktopInfo(resourceName, unreachableHosts.get(i));
        }
    }

    /**
     * Joins twfid.host and settings.userName with an underscore; for example, h1 and u1 give
     * "h1_u1". Because settings.userName needs a global_url, both the twfid data and the global
     * map must be set first.
     */
    private String getUserKey() {
        String global_url = (String)getSetting("twfid.host");
        if (global_url == null) {
            return null;
        }

        String adUserName = (String)getSetting("settings.userName");
        if (adUserName == null) {
            return null;
        }

        return global_url +"_"+adUserName;
    }
    //--------------------------保存和清理-----------------------------------
    private void removeOldestSetting() {
        Iterator<String> userNames = settingsJson.keys();

        String oldest = null;
        long oldTime = Long.MAX_VALUE;
        boolean needRemove = false;
        while(userNames.hasNext()) {
            String key = userNames.next();
            JSONObject settings = settingsJson.optJSONObject(key);
            if (settings == null) {
                needRemove = true;
                settingsJson.remove(key);
                break;
            }

            long lastTime = settings.optLong("lastLoginTime", 0);
            if (lastTime < oldTime)
            {
                oldTime = lastTime;
                oldest = key;
            }
        }

        if (oldest != null && needRemove == false) {
            settingsJson.remove(oldest);
        }
    }

    /**
     * Evicts one user entry by the same rules as removeOldestSetting, but compares AddTime. A
     * missing AddTime reads as Double.MIN_VALUE, a tiny positive number, which is still larger
     * than an AddTime of 0.
     */
    private void removeOldestDesktop() {
        if (desktopJson == null) return;

        String oldest = null;
        double oldTime = Double.MAX_VALUE;
        Iterator<String> hosts =  desktopJson.keys();

        boolean needRemove = false;
        while (hosts.hasNext()) {
            String name = hosts.next().toString();

            JSONObject host = desktopJson.optJSONObject(name);
            if (host == null) {
                needRemove = true;
                desktopJson.remove(name);
                break;
            }

            double lastTime = host.optDouble("AddTime", Double.MIN_VALUE);
            if (lastTime < oldTime)
            {
                oldTime = lastTime;
                oldest = name;
            }
        }

        if (oldest != null && needRemove == false) {
            desktopJson.remove(oldest);
        }
    }

    /**
     * The argument is used as a top-level settings key, which is a global_url value. The change is
     * in memory only until saveSettings is called.
     */
    public void removeSetting(String userName) {
        synchronized (SettingCache.class) {
            settingsJson.remove(userName);
        }
    }
    //=========================================结束===========================================

    private void clearCaches()
    {
        settingsJson = null;
        twfidJson = null;
        desktopJson = null;
        transferJson = null;
        globalMap = null;
    }
}
