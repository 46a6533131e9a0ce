/*
 * Parses a resource XML document into one shared instance that indexes remote resources ("rc"
 * maps) by id and by group, hides the ones this client cannot offer, and keeps per-user favorites,
 * launch history and recent files. load clears the previous state and then runs loadRcs,
 * loadRcGroups, loadElnk, loadFavoritesAndHistory, loadRecent and loadIcons in that order. Later
 * steps depend on earlier ones: groups are kept only if loadRcs put resources in them, and stored
 * favorites and history are pruned against the resources loadRcs accepted. Favorites, history and
 * recent files are persisted through SettingCache as JSON objects keyed by user name, and each
 * change is saved at once. release empties and drops the instance, so the next getInstance starts
 * fresh.
 */
package com.garsadex.vpn.client.service.setting;

import android.text.TextUtils;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsTransferTask;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.xml.XmlParser;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every collection below is a raw Map or ArrayList whose values are the string-keyed maps produced
 * by XmlParser, so each read casts and parses fields such as "type" and "id" itself.
 */
public class RcSettings {
    public static boolean enabled = true;
    private static final String TAG = "a";
    private static RcSettings instance;
    private ArrayList favorites;
    private Map iconMap;
    private ArrayList recent;
    private String userName;
    /**
     * Host table from the "Dns" element: for each "a:b:c" entry, b maps to c; rebuilt by
     * buildDnsMap on each call.
     */
    Map dnsMap = null;
    /**
     * Ids from the "SD" rclist, filled only when SD Global "enable" equals flagYes; rebuilt on
     * every isExcludedRc call, and any id in it is hidden.
     */
    Map enabledRcSet = null;
    /**
     * Ids taken from the part before ':' of each "FileLock" data entry; rebuilt on every
     * isExcludedRc call, and any id in it is hidden.
     */
    Map fileLockSet = null;
    /**
     * Set when ServerAddressUtil reports an expired session for any rc during loadRcs; cleared
     * only at the start of load.
     */
    private boolean hasExcluded = false;
    /**
     * Set by isExcludedRc for type 2 resources, or by loadRcs when partial TCP is upgraded; once
     * set, loadRcs skips its TCP rebuild.
     */
    private boolean allTcp = false;
    /**
     * Set when a type 1 resource that is not a remote desktop is seen; loadRcs either turns it
     * into allTcp or removes those resources and clears it again.
     */
    private boolean partialTcp = false;
    /**
     * Reused by getRemoteAppIds, which clears and refills the same list on each call.
     */
    private ArrayList remoteAppIds = null;
    /**
     * Group maps that hold at least one accepted resource, in the order they appear in the
     * document.
     */
    ArrayList groups = new ArrayList();
    /**
     * Every group from the document by id, including groups with no accepted resource.
     */
    Map groupMap = new HashMap();
    /**
     * Group id to the list of accepted resources in that group; a group id absent here has nothing
     * to show.
     */
    Map rcGroupMap = new HashMap();
    /**
     * Every parsed resource by id, including hidden and expired ones; callers that need only shown
     * ones check validRcMap.
     */
    Map rcMap = new HashMap();
    /**
     * Easylink entries keyed by their "Id" field (capital I, unlike resources).
     */
    Map elnkMap = new HashMap();
    /**
     * The "Resource" element of the parsed XML after load; most loaders return early when it is
     * null.
     */
    Map resourceMap = new HashMap();
    private ArrayList history = new ArrayList();
    /**
     * Favorite id to resource map, kept in step with favorites so isFavorite is a key lookup
     * rather than a list scan.
     */
    private Map favoriteIds = new HashMap();
    /**
     * Accepted resources by id; favorites and history only keep ids found here.
     */
    private Map validRcMap = new HashMap();

    /**
     * Only these three collections are created here; the rest are created at field initialisation.
     */
    private RcSettings() {
        this.favorites = new ArrayList();
        this.recent = new ArrayList();
        this.iconMap = new HashMap();
    }

    /**
     * Created on first use; the lock makes concurrent first calls share one instance.
     */
    public static synchronized RcSettings getInstance() {
        if (instance == null) {
            instance = new RcSettings();
        }
        return instance;
    }

    private void clearList(ArrayList list) {
        if (list == null) {
            return;
        }
        list.clear();
    }

    /**
     * reset empties every collection before nulling it, so lists a caller got earlier from a
     * getter end up empty rather than holding stale data.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.reset();
        }
        instance = null;
    }

    /**
     * Both this and clearOtherMap tolerate a null map, which is the state after reset.
     */
    private void clearMap(Map map) {
        if (map == null) {
            return;
        }
        map.clear();
    }

    private void clearOtherMap(Map map) {
        if (map == null) {
            return;
        }
        map.clear();
    }

    /**
     * Returns true when a resource must be hidden; the checks run in a fixed order and the first
     * match wins. Some branches also set allTcp or partialTcp as a side effect even when hiding
     * the resource. "type" and "attr" must be numeric strings or Integer.parseInt throws
     * NumberFormatException; "svc" must be present. Example: attr 5 gives 5 & 12 = 4, so the
     * resource is hidden before any type test.
     */
    private boolean isExcludedRc(Map map) {
        // Both sets are rebuilt from resourceMap on each call, so this method needs a non-null
        // resourceMap.
        Map sdRcSet = buildRcSet();
        Map lockedRcSet = buildFileLockSet();
        int type = Integer.parseInt((String) map.get("type"));
        int attr = Integer.parseInt((String) map.get("attr"));
        String svc = map.get("svc").toString().toLowerCase();
        String id = (String) map.get("id");
        SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
        boolean sdkSupported = systemConfiguration.isSdkSupported();
        // With this configuration flag on, only type 2 resources can pass.
        if (SystemConfiguration.getInstance().isAfExtraInfo() && 2 != type) {
            return true;
        }
        // Mask 12 covers bits 4 and 8; either one hides the resource.
        if ((attr & 12) != 0) {
            return true;
        }
        // Bit 1 always hides the resource, but first records the TCP kind: type 2 sets allTcp and
        // a type 1 non-remote-desktop sets partialTcp, both only when the SDK is supported.
        if ((attr & 1) != 0) {
            if (!sdkSupported) {
                return true;
            }
            if (2 == type) {
                this.allTcp = true;
                return true;
            }
            if (1 != type) {
                return true;
            }
            if (isRemoteDesktop(svc)) {
                return true;
            }
            this.partialTcp = true;
            return true;
        }
        // The "vipall" service is hidden without SDK support.
        if (svc.equals("vipall") && !sdkSupported) {
            return true;
        }
        if (sdRcSet != null && sdRcSet.get(id) != null) {
            return true;
        }
        if (lockedRcSet != null && lockedRcSet.get(id) != null) {
            return true;
        }
        // Type 0 resources are hidden when the service is "fileshare", or when a service other
        // than http/https has "enable_disguise" equal to flagYes; that key must exist or toString
        // throws NullPointerException.
        if (type == 0) {
            if (svc.equals("fileshare")) {
                return true;
            }
            if (!svc.equals("http") && !svc.equals("https")
                    && map.get("enable_disguise").toString().equals(SystemConfiguration.flagYes)) {
                return true;
            }
        }
        // Type 2 is kept and marks allTcp when the SDK is supported; without it, the resource
        // stays only if the "Other.pptp_grpolicy" value equals flagYes.
        if (2 == type) {
            if (sdkSupported) {
                this.allTcp = true;
                return false;
            }
            String pptpPolicy = (String) systemConfiguration.getValue(3, "Other.pptp_grpolicy");
            if (pptpPolicy == null || !pptpPolicy.equals(SystemConfiguration.flagYes)) {
                return true;
            }
        }
        // A type 1 resource that is not a remote desktop needs the SDK; when it is kept, it marks
        // partialTcp, which loadRcs acts on after the loop.
        if (1 == type && !isRemoteDesktop(svc)) {
            if (!sdkSupported) {
                return true;
            }
            this.partialTcp = true;
        }
        // A resource that passes every test is still hidden when it has no "ips" entry.
        return map.get("ips") == null;
    }

    /**
     * Matches exactly the resources that set partialTcp: type 1 whose service is not a remote
     * desktop.
     */
    private boolean isTcpRc(Map map) {
        int type = Integer.parseInt((String) map.get("type"));
        String svc = map.get("svc").toString().toLowerCase();
        if (1 != type) {
            return false;
        }
        if (isRemoteDesktop(svc)) {
            return false;
        }
        return true;
    }

    /**
     * After this the instance is unusable, since most methods dereference the nulled collections;
     * release discards it for that reason.
     */
    private void reset() {
        clearAll();
        this.groups = null;
        this.groupMap = null;
        this.rcGroupMap = null;
        this.resourceMap = null;
        this.rcMap = null;
        this.elnkMap = null;
        this.favorites = null;
        this.history = null;
        this.favoriteIds = null;
        this.validRcMap = null;
        this.recent = null;
        this.iconMap = null;
    }

    /**
     * Empties the collections but keeps the objects, so references given out earlier stay valid
     * and become empty. dnsMap, enabledRcSet, fileLockSet and remoteAppIds are not touched here
     * because they are rebuilt when used.
     */
    private void clearAll() {
        if (this.resourceMap != null) {
            this.resourceMap.clear();
        }
        clearMap(this.rcGroupMap);
        clearOtherMap(this.groupMap);
        clearOtherMap(this.rcMap);
        clearOtherMap(this.elnkMap);
        clearOtherMap(this.favoriteIds);
        clearOtherMap(this.validRcMap);
        clearList(this.groups);
        clearList(this.favorites);
        clearList(this.history);
        if (this.recent != null) {
            this.recent.clear();
        }
        if (this.iconMap != null) {
            this.iconMap.clear();
        }
    }

    /**
     * The "Rc" child is a list when the XML has several elements and a single map when it has one;
     * a String value means the element has no children, and nothing is loaded. Each resource goes
     * into rcMap; expired ones set hasExcluded, and the rest that pass isExcludedRc are grouped by
     * "rc_grp_id" and added to validRcMap.
     */
    private void loadRcs() {
        ArrayList rcList;
        if (this.resourceMap == null) {
            return;
        }
        Object obj = this.resourceMap.get("Rcs");
        if (obj == null || (obj instanceof String) || (obj = ((Map) obj).get("Rc")) == null) {
            return;
        }
        if (obj instanceof ArrayList) {
            rcList = (ArrayList) obj;
        } else {
            ArrayList single = new ArrayList();
            if (obj instanceof Map) {
                single.add((Map) obj);
            }
            rcList = single;
        }
        // The host table is built once and shared by every parseServerEntry call in the loop.
        Map dns = buildDnsMap();
        for (int i = 0; i < rcList.size(); i++) {
            Map rc = (Map) rcList.get(i);
            ServerAddressUtil.parseServerEntry(rc, dns);
            String id = (String) rc.get("id");
            // Stored before any filtering, so getRc also returns hidden resources.
            this.rcMap.put(id, rc);
            if (ServerAddressUtil.isSessionExpired(rc)) {
                this.hasExcluded = true;
            } else if (!isExcludedRc(rc)) {
                String groupId = (String) rc.get("rc_grp_id");
                ArrayList groupRcs = (ArrayList) this.rcGroupMap.get(groupId);
                if (groupRcs == null) {
                    groupRcs = new ArrayList();
                    this.rcGroupMap.put(groupId, groupRcs);
                }
                groupRcs.add(rc);
                this.validRcMap.put(id, rc);
            }
        }
        // Runs only when partial TCP was seen without allTcp. If the configuration supports
        // all-TCP resources, partial TCP is upgraded to allTcp and the groups stay as they are.
        // Otherwise the groups are rebuilt without the TCP resources.
        if (!isAllTcp()) {
            if (!isPartialTcp()) {
                return;
            }
            Log.info(TAG, "all tcp rc");
            if (SystemConfiguration.getInstance().supportsAllTcpRc()) {
                this.allTcp = true;
                return;
            }
            // Rebuild the groups without the TCP resources
            this.rcGroupMap.clear();
            // Removing through the iterator lets validRcMap shrink while it is traversed without a
            // ConcurrentModificationException. The rebuilt group lists follow HashMap iteration
            // order, not document order.
            Iterator it = this.validRcMap.entrySet().iterator();
            while (it.hasNext()) {
                Map rc = (Map) ((Map.Entry) it.next()).getValue();
                if (isTcpRc(rc)) {
                    it.remove();
                } else {
                    String groupId = (String) rc.get("rc_grp_id");
                    ArrayList groupRcs = (ArrayList) this.rcGroupMap.get(groupId);
                    if (groupRcs == null) {
                        groupRcs = new ArrayList();
                        this.rcGroupMap.put(groupId, groupRcs);
                    }
                    groupRcs.add(rc);
                }
            }
            // Cleared because the TCP resources were removed, so isPartialTcp reads false after
            // load.
            this.partialTcp = false;
        }
    }

    /**
     * Must run after loadRcs, because a group is listed only when rcGroupMap has resources for it.
     * Example: a group with only hidden resources stays reachable through getGroup but is left out
     * of getGroups.
     */
    private void loadRcGroups() {
        if (this.resourceMap == null) {
            return;
        }
        this.groups.clear();
        Object obj = this.resourceMap.get("RcGroups");
        if (obj == null || (obj instanceof String)) {
            return;
        }
        ArrayList groupList = new ArrayList();
        Object groupObj = ((Map) obj).get("Group");
        if (groupObj == null) {
            return;
        }
        if (groupObj instanceof ArrayList) {
            groupList = (ArrayList) groupObj;
        } else if (groupObj instanceof Map) {
            groupList.add((Map) groupObj);
        }
        for (int i = 0; i < groupList.size(); i++) {
            Map group = (Map) groupList.get(i);
            String id = (String) group.get("id");
            String name = (String) group.get("name");
            // Outside a Chinese locale, the built-in Chinese default-group name is replaced by its
            // English label; a group without a "name" would throw NullPointerException here.
            if (!AppUtils.isChineseLocale() && name.equalsIgnoreCase("默认资源组")) {
                group.put("name", "Default Group");
            }
            this.groupMap.put(id, group);
            if (this.rcGroupMap.get(id) != null) {
                this.groups.add(group);
            }
        }
    }

    /**
     * Accepts "ElnkRc" as a list or as a single map, as loadRcs does; a String value or a missing
     * element leaves elnkMap empty.
     */
    private void loadElnk() {
        if (this.resourceMap == null) {
            return;
        }
        Object obj = this.resourceMap.get("Easylink");
        if (obj != null && !(obj instanceof String)) {
            Object elnkObj = ((Map) obj).get("ElnkRc");
            if (elnkObj == null || (elnkObj instanceof String)) {
                return;
            }
            ArrayList elnkList = new ArrayList();
            if (elnkObj instanceof ArrayList) {
                elnkList = (ArrayList) elnkObj;
            } else if (elnkObj instanceof Map) {
                elnkList.add((Map) elnkObj);
            }
            for (Map map : (ArrayList<Map>) elnkList) {
                this.elnkMap.put((String) map.get("Id"), map);
            }
        }
    }

    /**
     * Reads this user's stored favorite and history id arrays and keeps only ids present in
     * validRcMap, in stored order, then writes the pruned arrays back. Example: stored favorites
     * [5, 9] with 9 hidden gives favorites [rc 5] and the stored array becomes [5]. Both settings
     * are written and saved even when nothing was stored.
     */
    private void loadFavoritesAndHistory() {
        SettingCache settingCache = SettingCache.getInstance();
        Object favoriteSetting = settingCache.getSetting("settings.favorite");
        JSONArray historyIds = null;
        JSONObject favoriteObject;
        JSONArray favoriteIdArray;
        if (favoriteSetting != null && favoriteSetting instanceof JSONObject) {
            favoriteObject = (JSONObject) favoriteSetting;
            favoriteIdArray = favoriteObject.optJSONArray(this.userName);
        } else {
            favoriteObject = new JSONObject();
            favoriteIdArray = null;
        }
        if (favoriteIdArray == null) {
            new JSONArray();
        } else {
            // Keep only ids that still refer to a valid resource
            JSONArray validIds = new JSONArray();
            int length = favoriteIdArray.length();
            for (int i = 0; i < length; i++) {
                String id = favoriteIdArray.optString(i);
                Map rc = getRc(id);
                if (rc != null && this.validRcMap.containsKey(id)) {
                    validIds.put(id);
                    this.favorites.add(rc);
                    this.favoriteIds.put(id, rc);
                }
            }
            try {
                favoriteObject.put(this.userName, validIds);
            } catch (JSONException e) {
                Log.warn(TAG, "", e);
            }
        }
        // History follows the same pruning as favorites but has no id index.
        Object historySetting = settingCache.getSetting("settings.history");
        JSONObject historyObject;
        if (historySetting != null && historySetting instanceof JSONObject) {
            historyObject = (JSONObject) historySetting;
            historyIds = historyObject.optJSONArray(this.userName);
        } else {
            historyObject = new JSONObject();
        }
        if (historyIds == null) {
            new JSONArray();
        } else {
            JSONArray validIds = new JSONArray();
            int length = historyIds.length();
            for (int i = 0; i < length; i++) {
                String id = historyIds.optString(i);
                Map rc = getRc(id);
                if (rc != null && this.validRcMap.containsKey(id)) {
                    validIds.put(id);
                    this.history.add(rc);
                }
            }
            try {
                historyObject.put(this.userName, validIds);
            } catch (JSONException e) {
                Log.warn(TAG, "", e);
            }
        }
        // Other users' entries in the same JSON objects are kept unchanged, because only this
        // user's key was replaced.
        settingCache.putSetting("settings.favorite", favoriteObject);
        settingCache.putSetting("settings.history", historyObject);
        settingCache.saveSettings();
    }

    /**
     * Example: rclist "3,7" with SD Global enable equal to flagYes gives the keys "3" and "7".
     * Pieces are not trimmed, so "3, 7" yields " 7", which matches no id. "enable" and the inner
     * "rclist" value must be present or a NullPointerException follows.
     */
    private Map buildRcSet() {
        if (this.enabledRcSet == null) {
            this.enabledRcSet = new HashMap();
        } else {
            this.enabledRcSet.clear();
        }
        Map sd = (Map) this.resourceMap.get("SD");
        if (sd == null) {
            return this.enabledRcSet;
        }
        Map global = (Map) sd.get("Global");
        if (global == null) {
            return this.enabledRcSet;
        }
        if (!((String) global.get("enable")).equals(SystemConfiguration.flagYes)) {
            return this.enabledRcSet;
        }
        Map rcListMap = (Map) sd.get("rclist");
        if (rcListMap == null) {
            return this.enabledRcSet;
        }
        String rcIds = (String) rcListMap.get("rclist");
        if (rcIds.trim().equals("")) {
            return this.enabledRcSet;
        }
        for (String id : rcIds.split(",")) {
            this.enabledRcSet.put(id, true);
        }
        return this.enabledRcSet;
    }

    /**
     * Example: data "12:a;15:b;" gives the keys "12" and "15"; blank entries are skipped, and the
     * "data" key must be present.
     */
    private Map buildFileLockSet() {
        if (this.fileLockSet == null) {
            this.fileLockSet = new HashMap();
        } else {
            this.fileLockSet.clear();
        }
        Map fileLock = (Map) this.resourceMap.get("FileLock");
        if (fileLock == null) {
            return this.fileLockSet;
        }
        String data = (String) fileLock.get("data");
        if (data.trim().equals("")) {
            return this.fileLockSet;
        }
        for (String entry : data.split(";")) {
            if (!entry.trim().equals("")) {
                this.fileLockSet.put(entry.split(":")[0], true);
            }
        }
        return this.fileLockSet;
    }

    /**
     * Scans every parsed resource, hidden ones included; results follow HashMap order.
     */
    public ArrayList getRcsByType(int type) {
        ArrayList result = new ArrayList();
        for (Object key : this.rcMap.keySet()) {
            Map rc = (Map) this.rcMap.get(key);
            if (Integer.parseInt((String) rc.get("type")) == type) {
                result.add(rc);
            }
        }
        return result;
    }

    /**
     * Removes every recent entry whose path equals the file's path, working on a copy of the list
     * and then refilling the same list object, so references from getRecent see the change. A null
     * file or a file with an empty path changes nothing.
     */
    public synchronized void removeRecent(ESFile file) {
        if (file != null) {
            if (file.getPath() != null && !file.getPath().equals("")) {
                ArrayList remaining = new ArrayList();
                remaining.addAll(this.recent);
                Iterator it = this.recent.iterator();
                for (int i = 1; it.hasNext(); i++) {
                    ESFile recentFile = (ESFile) it.next();
                    if (recentFile == null || recentFile.getPath() == null || recentFile.getPath().equals("")) {
                        return;
                    }
                    if (recentFile.getPath().equals(file.getPath())) {
                        remaining.remove(i - 1);
                    }
                }
                this.recent.clear();
                this.recent.addAll(remaining);
                // The path is also removed from this user's stored recent object; nothing is saved
                // when that object is missing.
                SettingCache settingCache = SettingCache.getInstance();
                Object setting = settingCache.getSetting("settings.recent");
                if (setting != null && (setting instanceof JSONObject)) {
                    JSONObject recentObject = (JSONObject) setting;
                    Object userRecent = recentObject.opt(this.userName);
                    if (userRecent != null && (userRecent instanceof JSONObject)) {
                        JSONObject userRecentObject = (JSONObject) userRecent;
                        try {
                            userRecentObject.remove(file.getPath());
                            recentObject.put(this.userName, userRecentObject);
                        } catch (JSONException e) {
                            Log.warn(TAG, "", e);
                        }
                        settingCache.putSetting("settings.recent", recentObject);
                        settingCache.saveSettings();
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * A null or empty xml returns false and keeps the current state. When parsing fails, the old
     * data has already been cleared, resourceMap becomes an empty map and false is returned.
     */
    public boolean load(String xml) {
        if (xml != null && xml.length() > 0) {
            synchronized (this) {
                // Everything, including the flags, is reset under the instance lock so concurrent
                // reads through the synchronized methods never see a mix of old and new data.
                clearAll();
                this.hasExcluded = false;
                this.allTcp = false;
                this.partialTcp = false;
                this.resourceMap = XmlParser.parse2(xml);
                if (this.resourceMap == null) {
                    this.resourceMap = new HashMap();
                    return false;
                }
                this.resourceMap = (Map) this.resourceMap.get("Resource");
                // Falls back to a fixed user key so settings are still stored under one consistent
                // name.
                this.userName = SettingCache.getInstance().getString("settings.userName", null);
                if (this.userName == null) {
                    this.userName = "TF_USER";
                }
                // This order is required: groups need rcGroupMap, and favorites and history need
                // validRcMap.
                loadRcs();
                loadRcGroups();
                loadElnk();
                loadFavoritesAndHistory();
                loadRecent();
                loadIcons();
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the resource at the front and rewrites this user's stored id array from the whole list.
     * The limit of 64 is checked before duplicates are removed, so a full list also rejects moving
     * an existing favorite to the front. Example: favorites [4, 7] and adding 7 gives [7, 4].
     */
    public boolean addFavorite(Map map) {
        String id = (String) map.get("id");
        if (this.favorites.size() >= 64) {
            return false;
        }
        if (isFavorite(map)) {
            Log.warn(TAG, "Duplicated favorite detected, id=" + id);
            Iterator it = this.favorites.iterator();
            while (it.hasNext()) {
                if (((Map) it.next()).get("id").equals(id)) {
                    it.remove();
                }
            }
            this.favoriteIds.remove(id);
        }
        this.favorites.add(0, map);
        this.favoriteIds.put(id, map);
        JSONArray idArray = new JSONArray();
        for (Map favorite : (ArrayList<Map>) this.favorites) {
            idArray.put(favorite.get("id"));
        }
        SettingCache settingCache = SettingCache.getInstance();
        Object setting = settingCache.getSetting("settings.favorite");
        JSONObject favoriteObject;
        if (setting != null && setting instanceof JSONObject) {
            favoriteObject = (JSONObject) setting;
        } else {
            favoriteObject = new JSONObject();
        }
        try {
            favoriteObject.put(this.userName, idArray);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
        settingCache.putSetting("settings.favorite", favoriteObject);
        settingCache.saveSettings();
        return true;
    }

    public Map getGroup(String id) {
        if (id == null) {
            return null;
        }
        return (Map) this.groupMap.get(id);
    }

    /**
     * Puts the file first and keeps up to nine earlier entries with a different path, for at most
     * ten entries. The whole set is stored as one JSON object keyed by server path, which replaces
     * this user's stored recent object. The file's modify time is set to now, and both the file
     * and the kept entries must carry a transfer task.
     */
    public synchronized void addRecent(ESFile file) {
        String path = file.getPath();
        ArrayList newRecent = new ArrayList();
        JSONObject recentObject = new JSONObject();
        JSONObject fileObject = new JSONObject();
        try {
            file.setModifyTime(System.currentTimeMillis());
            fileObject.put("isDirectory", file.isDirectory()).put("modifyTime", file.getModifyTime()).put("size", file.getSize()).put("name", file.getName()).put("imageName", file.getImageName()).put("serverPath", file.getPath()).put("id", file.getEsTransferTask().getJobid()).put("transferType", file.getEsTransferTask().getTaskType()).put("compltedSize", file.getEsTransferTask().getCompltedSize()).put("status", file.getEsTransferTask().getStatus()).put("localPath", file.getEsTransferTask().getDstAbsolutePath()).put("cookie", file.getEsTransferTask().getCookie()).put("isForceCover", file.getEsTransferTask().isForceCorver());
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
        newRecent.add(file);
        try {
            recentObject.put(file.getPath(), fileObject);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
        Iterator it = this.recent.iterator();
        int i = 1;
        // i counts kept entries starting at 1, so the loop stops after nine older files; entries
        // with the same path are skipped without being counted.
        while (it.hasNext() && i < 10) {
            ESFile recentFile = (ESFile) it.next();
            JSONObject otherObject = new JSONObject();
            if (!recentFile.getPath().equals(path)) {
                newRecent.add(recentFile);
                try {
                    otherObject.put("isDirectory", recentFile.isDirectory()).put("modifyTime", recentFile.getModifyTime()).put("size", recentFile.getSize()).put("name", recentFile.getName()).put("imageName", recentFile.getImageName()).put("serverPath", recentFile.getPath()).put("id", recentFile.getEsTransferTask().getJobid()).put("transferType", recentFile.getEsTransferTask().getTaskType()).put("compltedSize", recentFile.getEsTransferTask().getCompltedSize()).put("status", recentFile.getEsTransferTask().getStatus()).put("localPath", recentFile.getEsTransferTask().getDstAbsolutePath()).put("cookie", recentFile.getEsTransferTask().getCookie()).put("isForceCover", recentFile.getEsTransferTask().isForceCorver());
                } catch (JSONException e) {
                    Log.warn(TAG, "", e);
                }
                try {
                    recentObject.put(recentFile.getPath(), otherObject);
                } catch (JSONException e) {
                    Log.warn(TAG, "", e);
                }
                i++;
            }
        }
        // A new list object replaces the old one, so a list obtained earlier from getRecent no
        // longer follows updates.
        this.recent = newRecent;
        SettingCache settingCache = SettingCache.getInstance();
        Object setting = settingCache.getSetting("settings.recent");
        JSONObject allRecent;
        if (setting != null && setting instanceof JSONObject) {
            allRecent = (JSONObject) setting;
        } else {
            allRecent = new JSONObject();
        }
        try {
            allRecent.put(this.userName, recentObject);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
        settingCache.putSetting("settings.recent", allRecent);
        settingCache.saveSettings();
    }

    /**
     * Rebuilds the stored id array from the remaining favorites, keeping their order; an id that
     * is not a favorite only logs a warning.
     */
    public void removeFavorite(Map map) {
        String id = (String) map.get("id");
        if (!isFavorite(map)) {
            Log.warn(TAG, "Attemp to remove favorite that doesn't exist, id=" + id);
            return;
        }
        JSONArray idArray = new JSONArray();
        Iterator it = this.favorites.iterator();
        while (it.hasNext()) {
            Map favorite = (Map) it.next();
            if (favorite.get("id").equals(id)) {
                it.remove();
            } else {
                idArray.put(favorite.get("id"));
            }
        }
        this.favoriteIds.remove(id);
        SettingCache settingCache = SettingCache.getInstance();
        Object setting = settingCache.getSetting("settings.favorite");
        JSONObject favoriteObject;
        if (setting != null && setting instanceof JSONObject) {
            favoriteObject = (JSONObject) setting;
        } else {
            favoriteObject = new JSONObject();
        }
        try {
            favoriteObject.put(this.userName, idArray);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
        settingCache.putSetting("settings.favorite", favoriteObject);
        settingCache.saveSettings();
    }

    public ArrayList getGroups() {
        return this.groups;
    }

    public Map getElnk(String id) {
        return (Map) this.elnkMap.get(id);
    }

    /**
     * The lookup uses the resource's "id" value, so any map with the same id counts as a favorite.
     */
    public boolean isFavorite(Map map) {
        return this.favoriteIds.containsKey(map.get("id"));
    }

    /**
     * Returns the live group list, not a copy, or a new empty list when the group has no shown
     * resources.
     */
    public ArrayList getRcList(String groupId) {
        if (groupId == null || this.rcGroupMap == null) {
            return new ArrayList();
        }
        ArrayList rcList = (ArrayList) this.rcGroupMap.get(groupId);
        return rcList == null ? new ArrayList() : rcList;
    }

    public Map getElnkMap() {
        return this.elnkMap;
    }

    /**
     * Moves the resource to the front and keeps up to nine other distinct ids, for at most ten. A
     * new list object replaces the old one, so references from getHistory go stale.
     */
    public void addHistory(Map map) {
        String id = (String) map.get("id");
        ArrayList newHistory = new ArrayList();
        JSONArray idArray = new JSONArray();
        newHistory.add(map);
        idArray.put(id);
        Iterator it = this.history.iterator();
        int i = 1;
        while (it.hasNext() && i < 10) {
            Map entry = (Map) it.next();
            if (!entry.get("id").equals(id)) {
                newHistory.add(entry);
                idArray.put(entry.get("id"));
                i++;
            }
        }
        this.history = newHistory;
        SettingCache settingCache = SettingCache.getInstance();
        Object setting = settingCache.getSetting("settings.history");
        JSONObject historyObject;
        if (setting != null && setting instanceof JSONObject) {
            historyObject = (JSONObject) setting;
        } else {
            historyObject = new JSONObject();
        }
        try {
            historyObject.put(this.userName, idArray);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
        settingCache.putSetting("settings.history", historyObject);
        settingCache.saveSettings();
    }

    /**
     * Returns the raw "Dns" element, or null when it is missing or not a map.
     */
    public Map getDns() {
        if (this.resourceMap == null) {
            return null;
        }
        Object obj = this.resourceMap.get("Dns");
        if (obj == null || !(obj instanceof Map)) {
            return null;
        }
        return (Map) obj;
    }

    public Map getRc(String id) {
        if (id == null || this.rcMap == null) {
            return null;
        }
        return (Map) this.rcMap.get(id);
    }

    /**
     * Returns the resource named by "defaultRcId" in "Other" only when the id is positive and
     * refers to a type 0 resource. A missing or non-numeric id throws NumberFormatException.
     */
    public Map getDefaultRc() {
        if (this.resourceMap == null) {
            return null;
        }
        Object obj = this.resourceMap.get("Other");
        if (obj == null || (obj instanceof String)) {
            return null;
        }
        String defaultRcId = (String) ((Map) obj).get("defaultRcId");
        if (Integer.parseInt(defaultRcId) > 0) {
            Map rc = getRc(defaultRcId);
            if (rc == null) {
                return null;
            }
            if (Integer.parseInt((String) rc.get("type")) == 0) {
                return rc;
            }
        }
        return null;
    }

    /**
     * Expects a lower-cased service name, as the callers pass. The virtual-desktop case matches by
     * suffix, so "xvirtualdesk" counts while "virtualdesk2" does not.
     */
    public boolean isRemoteDesktop(String svc) {
        if (TextUtils.isEmpty(svc)) {
            return false;
        }
        boolean isTerminal = svc.equals("Terminal Service".toLowerCase());
        boolean isRemoteApp = svc.equals("REMOTEAPP".toLowerCase());
        boolean isShareDesk = svc.equals("SHAREDESK".toLowerCase());
        boolean isVirtualDesk = svc.endsWith("VIRTUALDESK".toLowerCase());
        return isTerminal || isRemoteApp || isShareDesk || isVirtualDesk;
    }

    public boolean hasExcludedRc() {
        return this.hasExcluded;
    }

    public boolean isAllTcp() {
        return this.allTcp;
    }

    public boolean isPartialTcp() {
        return this.partialTcp;
    }

    public ArrayList getFavorites() {
        return this.favorites;
    }

    public ArrayList getHistory() {
        return this.history;
    }

    public ArrayList getRecent() {
        return this.recent;
    }

    public Map getIcons() {
        return this.iconMap;
    }

    /**
     * Drops only this user's stored recent entries; other users' entries stay.
     */
    public synchronized void clearRecent() {
        this.recent.clear();
        SettingCache settingCache = SettingCache.getInstance();
        Object setting = settingCache.getSetting("settings.recent");
        JSONObject recentObject;
        if (setting != null && setting instanceof JSONObject) {
            recentObject = (JSONObject) setting;
        } else {
            recentObject = new JSONObject();
        }
        recentObject.remove(this.userName);
        settingCache.putSetting("settings.recent", recentObject);
        settingCache.saveSettings();
    }

    /**
     * Rebuilds the recent files from this user's stored JSON objects, skipping values that are not
     * objects, and writes the kept set back. Order follows JSONObject key iteration, not the order
     * addRecent used. Unlike load, this does not fall back to a default user name when the stored
     * name is missing.
     */
    public void loadRecent() {
        SettingCache settingCache = SettingCache.getInstance();
        this.recent.clear();
        Object setting = settingCache.getSetting("settings.recent");
        if (this.userName == null) {
            this.userName = SettingCache.getInstance().getString("settings.userName", null);
        }
        JSONObject userRecent = null;
        JSONObject recentObject;
        if (setting != null && setting instanceof JSONObject) {
            recentObject = (JSONObject) setting;
            userRecent = (JSONObject) recentObject.opt(this.userName);
        } else {
            recentObject = new JSONObject();
        }
        if (userRecent == null) {
            new JSONObject();
        } else {
            JSONObject validRecent = new JSONObject();
            Iterator it = userRecent.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                JSONObject fileObject = userRecent.optJSONObject(key);
                if (fileObject != null) {
                    ESFile file = new ESFile();
                    file.setDirectory(fileObject.optBoolean("isDirectory"));
                    file.setModifyTime(fileObject.optLong("modifyTime"));
                    file.setSize(fileObject.optLong("size"));
                    file.setName(fileObject.optString("name"));
                    file.setImageName(fileObject.optString("imageName"));
                    file.setPath(fileObject.optString("serverPath"));
                    EsTransferTask esTransferTask = new EsTransferTask();
                    esTransferTask.setJobid(fileObject.optInt("id"));
                    esTransferTask.setTaskType(fileObject.optInt("transferType"));
                    esTransferTask.setStatus(fileObject.optInt("status"));
                    esTransferTask.setCompltedSize(fileObject.optLong("compltedSize"));
                    esTransferTask.setDstAbsolutePath(fileObject.optString("localPath"));
                    esTransferTask.setCookie(fileObject.optString("cookie"));
                    esTransferTask.setForceCorver(fileObject.optBoolean("isForceCover"));
                    file.setEsTransferTask(esTransferTask);
                    try {
                        validRecent.put(key, fileObject);
                    } catch (JSONException e) {
                        Log.warn(TAG, "", e);
                    }
                    this.recent.add(file);
                }
            }
            try {
                recentObject.put(this.userName, validRecent);
            } catch (JSONException e) {
                Log.warn(TAG, "", e);
            }
        }
        settingCache.putSetting("settings.recent", recentObject);
        settingCache.saveSettings();
    }

    /**
     * Reads the "es_icon.json" asset and adds each key with its string value to iconMap. An IO
     * error leaves the map unchanged, and a JSON error stops at the failing key.
     */
    public void loadIcons() {
        InputStream stream;
        String json = "";
        try {
            stream = SFApplication.getInstance().getAssets().open("es_icon.json");
        } catch (IOException e) {
            Log.error(TAG, e.toString());
            stream = null;
        }
        if (stream != null) {
            try {
                try {
                    int available = stream.available();
                    if (available != -1) {
                        byte[] buffer = new byte[available];
                        stream.read(buffer);
                        json = new String(buffer);
                    }
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.error(TAG, e.toString());
                    }
                } catch (IOException e) {
                    Log.error(TAG, e.toString());
                    e.printStackTrace();
                    try {
                        stream.close();
                    } catch (IOException e2) {
                        Log.error(TAG, e2.toString());
                    }
                }
            } catch (Throwable th) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.error(TAG, e.toString());
                }
                throw th;
            }
            try {
                JSONObject icons = new JSONObject(json);
                Iterator it = icons.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    this.iconMap.put(key, icons.getString(key));
                }
            } catch (JSONException e) {
                Log.error(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits "Dns" data on ';' and keeps entries with exactly three ':' parts, mapping the second
     * part to the third. Example: "a:h1:v1;b:h2" gives {h1=v1}, because "b:h2" has only two parts.
     */
    public Map buildDnsMap() {
        if (this.dnsMap == null) {
            this.dnsMap = new HashMap();
        } else {
            this.dnsMap.clear();
        }
        this.dnsMap = new HashMap();
        Map dns = (Map) this.resourceMap.get("Dns");
        if (dns == null) {
            return this.dnsMap;
        }
        String data = (String) dns.get("data");
        if (data == null || data.trim().equals("")) {
            return this.dnsMap;
        }
        for (String entry : data.split(";")) {
            if (!entry.trim().equals("")) {
                String[] parts = entry.split(":");
                if (parts.length == 3) {
                    this.dnsMap.put(parts[1], parts[2]);
                }
            }
        }
        return this.dnsMap;
    }

    /**
     * Collects numeric ids of shown type 1 resources whose service is "remoteapp" or ends with
     * "sharedesk". The same list object is returned each time and is refilled on the next call;
     * null is returned after reset.
     */
    public ArrayList getRemoteAppIds() {
        if (this.rcGroupMap == null) {
            return null;
        }
        if (this.remoteAppIds == null) {
            this.remoteAppIds = new ArrayList();
        } else {
            this.remoteAppIds.clear();
        }
        for (Map.Entry entry : (Set<Map.Entry>) this.rcGroupMap.entrySet()) {
            ArrayList rcList = (ArrayList) entry.getValue();
            for (int i = 0; i < rcList.size(); i++) {
                Map rc = (Map) rcList.get(i);
                String svc = rc.get("svc").toString().toLowerCase();
                int type = Integer.parseInt((String) rc.get("type"));
                boolean isRemoteApp = svc.equals("REMOTEAPP".toLowerCase());
                boolean isShareDesk = svc.endsWith("SHAREDESK".toLowerCase());
                if (1 == type && (isRemoteApp || isShareDesk)) {
                    this.remoteAppIds.add(Integer.valueOf(Integer.parseInt((String) rc.get("id"))));
                }
            }
        }
        return this.remoteAppIds;
    }
}
