/*
 * Singleton that turns the app's virtual paths, local ones under "/__local" and cloud ones shaped
 * "/__cloud/<storage_id>/...", into display names, display paths, physical file paths, permission
 * bits and native request info, and that starts and stops a native file-service layer. Cloud roots
 * and their permissions come from the private-path list held by SystemConfiguration, one map per
 * storage, read again on each call. initCloudApi sets mIsInit only after efsStartup succeeds, and
 * clean (reached through destroy) calls the native cleanup only while that flag is set. The shared
 * cache map is emptied on every init and every clean.
 */
package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;

import com.garsadex.vpn.client.service.easyfile.common.EFSConfig;
import com.garsadex.vpn.client.service.easyfile.common.EFSException;
import com.garsadex.vpn.client.service.easyfile.common.EFSPathFile;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ESCommon {
    
    private static final String TAG = "ESCommon-efs";
    /**
     * Used only as the initial capacity of the HashMap built in the constructor.
     */
    public static final int MAX_CACHE_NUM = 100;
    
    private String mUserLocalHomeDir = null;
    private static ESCommon mInstance;
    /**
     * Raw map handed out by getCacheMap; this class only creates and clears it, so callers decide
     * its keys and values.
     */
    private Map mCacheMap;
    
    /**
     * Prefixes of the two virtual trees; in a cloud path the segment after "/__cloud" is the
     * numeric storage id, e.g. "/__cloud/5/docs" lives in storage 5.
     */
    public final static String kCloudDir = "/__cloud";
    public final static String kLocalDir = "/__local";
    
    /**
     * True only between a successful efsStartup in initCloudApi and the next clean.
     */
    private boolean mIsInit = false;
    
    private ESCommon() {
        mCacheMap = new HashMap(MAX_CACHE_NUM);   
    }
    
    /**
     * The cache is cleared even when not initialised, while native cleanup and RecentFM.destroy
     * run only after a successful startup, so a second clean does not repeat them.
     */
    private void clean() {
    	Log.info(TAG, "efsCleanup session");
        mCacheMap.clear();       
        if (mIsInit) {
            efsCleanup();
            RecentFM.destroy();
            mIsInit = false;
        }
    }
    
    /**
     * Tears down the current instance; the next getInstance builds a fresh one with an empty cache
     * and mIsInit false.
     */
    public static void destroy() {
        if (mInstance != null) {
          mInstance.clean();
        }
        mInstance = null;
    }
    
    public static synchronized ESCommon getInstance() {
        if (mInstance == null) {
            mInstance = new ESCommon();
        }
        return mInstance;
    }
    
    /**
     * Splitting "/__cloud/5/docs" on '/' gives "", "__cloud", "5", "docs", so index 2 holds the id
     * 5; local paths return -1. A missing or non-numeric segment makes the array index or
     * Integer.valueOf throw.
     */
    private int getStoreIDFromAbsolutePath(String path) {
        if (path.startsWith(kLocalDir)) {
            return -1;
        }
        String[] list = path.split("/");
        return Integer.valueOf(list[2]);
    }
    
    /**
     * Returns the label for the last element of a path: the local-root string for "/__local", the
     * plain last segment for deeper local or cloud paths, and for a cloud storage root either the
     * private-folder string or the matching root name from getRootCloud. Paths with neither prefix
     * give "".
     */
    public String displayContentName(Context context, String path, int localFolderResId, int privateFolderResId, int cloudFolderResId) {
        ArrayList cloudList = getRootCloud(context, privateFolderResId, cloudFolderResId);
        if (path.startsWith(kLocalDir)) {
            if (path.equals(kLocalDir)) {
                return context.getString(localFolderResId);
            } else {
                int index = path.lastIndexOf("/");
                return path.substring(index + 1, path.length());
            }
        } else if (path.startsWith(kCloudDir)) {
            // "/__cloud" and "/__cloud/" (length 8 or 9) carry no storage id yet, so they show as
            // "/" before getStoreIDFromAbsolutePath is reached.
            if (path.length() <= kCloudDir.length() + 1) {
                return "/";
            }
            String storage_id = "/" + getStoreIDFromAbsolutePath(path);
            // Here subPath keeps the id without its leading slash, e.g. "5/docs", so the
            // startsWith check below does not strip it; a '/' left in it means the path is deeper
            // than the storage root, while "5" alone is the root.
            String subPath = path.substring(kCloudDir.length() + 1);
            if (subPath.startsWith(storage_id)) {
                subPath = subPath.substring(storage_id.length());
            }
            if (isPrivateFolderWithAbsolutePath(path)) {
                if (subPath.contains("/")) {
                    int index = path.lastIndexOf("/");
                    return path.substring(index + 1, path.length());
                } else {
                    return context.getString(privateFolderResId);
                }
            } else {
                if (subPath.contains("/")) {
                    int index = path.lastIndexOf("/");
                    return path.substring(index + 1, path.length());
                } else {
                    if (cloudList != null) {
                        for (int i = 0; i < cloudList.size(); i++) {
                            // Appending '/' to both sides lets "/__cloud/5" match storage 5's root
                            // but not "/__cloud/50".
                            if ((path + "/").startsWith(((ESFile)cloudList.get(i)).getPath() + "/")) {
                                return ((ESFile)cloudList.get(i)).getName();
                            }
                        }    
                    }
                    return context.getString(cloudFolderResId);
                }
            }
        }
        return "";
    }
    
    /**
     * Replaces the virtual prefix with a label: "/__local/a/b" becomes "/<local label>/a/b", and
     * "/__cloud/5/docs" becomes "/<storage label>/docs" once "/5" is removed from subPath.
     */
    public String displayPathFromAbsolutePath(Context context, String path, int localFolderResId, int privateFolderResId, int cloudFolderResId) {
        ArrayList cloudList = getRootCloud(context, privateFolderResId, cloudFolderResId);
        if (path.startsWith(kLocalDir)) {
            path = path.substring(kLocalDir.length());
            return "/" + context.getString(localFolderResId) + path; 
        } else if (path.startsWith(kCloudDir)) {
            if (path.length() <= kCloudDir.length() + 1) {
                return "/";
            }
            String storage_id = "/" + getStoreIDFromAbsolutePath(path);
            String subPath = path.substring(kCloudDir.length());
            if (subPath.startsWith(storage_id)) {
                subPath = subPath.substring(storage_id.length());
            }
            if (isPrivateFolderWithAbsolutePath(path)) {
                return "/" + context.getString(privateFolderResId) + subPath;
            } else {
                if (cloudList != null) {
                    for (int i = 0; i < cloudList.size(); i++) {
                        if ((path + "/").startsWith(((ESFile)cloudList.get(i)).getPath() + "/")) {
                            return "/" + ((ESFile)cloudList.get(i)).getName() + subPath;
                        }
                    }    
                }
                return "/" + context.getString(cloudFolderResId) + subPath;
            }
        }
        return "";
    }
    
    /**
     * True when any bit of permission is set in storageControl: 5 & 4 = 4 gives true, 3 & 4 = 0
     * gives false.
     */
    public boolean getPermissions(int storageControl, int permission) {
        if ((storageControl & permission) > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Only local paths have a physical location: "/__local/x" maps to <home>/__local/x, and cloud
     * paths give null.
     */
    public String getPhysicalPathFromAbsolutePath(String path) {
        if (path.startsWith(kLocalDir) == false) {
            return null;
        }
        return getUserLocalHomeDir() + path;
    }
    
    /**
     * Home is <storage_path config>/easyfile/<user name>, with each string in EsUtil.mSpecialStr
     * replaced by '_' in the user name.
     */
    public String getUserLocalHomeDir() {
        
        String prefix = EsUtil.getStrConfig("storage_path", "") + File.separator + "easyfile"; // 本地文件根目录
        String storage_path = (String)SettingCache.getInstance().getSettingOrDefault("settings.userName", "");
        for (int i = 0; i < EsUtil.mSpecialStr.length; i++) {
            storage_path = storage_path.replace(EsUtil.mSpecialStr[i], "_");
        }
        storage_path = prefix + File.separator + storage_path; 
        return storage_path;
    }
    
    /**
     * Builds one directory ESFile per private-path entry, with path "/__cloud/<storage_id>" and
     * icon "folder"; with no configuration the list is empty.
     */
    public ArrayList getRootCloud(Context context, int privateFolderResId, int cloudFolderResId) {
        ArrayList list = new ArrayList();
        
        ArrayList privatePaths = SystemConfiguration.getInstance().getPrivatePaths();
        if (privatePaths != null) {
            // This first pass only detects whether a private storage exists, so the naming rule
            // below can count the non-private entries correctly from the first one onward.
            boolean isRealTExist = false;
            for (int i = 0; i < privatePaths.size(); i++) {
                if ("true".equals(((Map) privatePaths.get(i)).get("isPrivatePath"))) {
                    isRealTExist = true;
                }
            }
            for (int i = 0; i < privatePaths.size(); i++) {
                ESFile esFile = new ESFile();
                Map<String, String> map = (Map) privatePaths.get(i);
                
                // An entry whose isPrivatePath is neither "true" nor "false" keeps ESFile's
                // default name of one space.
                if (map.get("isPrivatePath").equals("true")) {
                    isRealTExist = true;
                    esFile.setName(context.getString(privateFolderResId));
                } else if (map.get("isPrivatePath").equals("false")) {
                    String name; 
                    int id = map.get("text").toString().lastIndexOf("\\");
                    // A non-private storage gets the bare cloud label when its text has no
                    // backslash or it is the only non-private entry; otherwise the part after the
                    // last backslash is appended, so text "srv\share" among two cloud storages
                    // gives "<cloud label>(share)".
                    if (id == -1 || privatePaths.size() - (isRealTExist ? 1 : 0) == 1) {
                        name = context.getString(cloudFolderResId);
                    } else {
                        name = context.getString(cloudFolderResId) + "(" + map.get("text").toString().substring(id + 1) + ")";
                    }
                    esFile.setName(name);
                }
                esFile.setPath(kCloudDir+File.separator+map.get("storage_id"));
                esFile.setImageName("folder");
                esFile.setDirectory(true);
                list.add(esFile);
            }
        }
        return list;
    }
    
    /**
     * Local paths get 7, all three low permission bits; non-cloud paths, a missing configuration
     * or no matching storage give 0. Among entries with the path's storage id, the first with a
     * non-null storage_control wins.
     */
    public int getStorageControlFromAbsolutePath(String path) {
        if (path.startsWith(kLocalDir)) {
            return 7;
        }
        if (!path.startsWith(kCloudDir)) {
            return 0;
        }
        String[] list = path.split("/");
        int storage_id = Integer.valueOf(list[2]);
        ArrayList privatePaths = SystemConfiguration.getInstance().getPrivatePaths();
        if (privatePaths == null) {
            return 0;
        }
        for (int i = 0; i < privatePaths.size(); i++) {
             Map<String, String> map = (Map) privatePaths.get(i);
             if (Integer.valueOf(map.get("storage_id")) == storage_id) {
                 String storage_control = map.get("storage_control");
                 if (storage_control == null) {
                 	 continue;
                 } else {
                 	return Integer.valueOf(storage_control);
                 }
             }
        }
        return 0;
    }
    
    /**
     * True when any configured entry with the path's storage id has isPrivatePath "true"; local
     * paths and a missing configuration give false.
     */
    public boolean isPrivateFolderWithAbsolutePath(String path) {
        if (path.startsWith(kLocalDir)) {
            return false;
        }
        ArrayList privatePaths = SystemConfiguration.getInstance().getPrivatePaths();
        if (privatePaths == null) {
            return false;
        }
        int storage_id = getStoreIDFromAbsolutePath(path);
        for (int i = 0; i < privatePaths.size(); i++) {
             Map<String, String> map = (Map) privatePaths.get(i);
             if (Integer.valueOf(map.get("storage_id")) == storage_id) {
                 String isPrivatePath = map.get("isPrivatePath");
                 if (isPrivatePath.equals("true")) {
                     return true;
                 }
             }
        }
        return false;
    }
    
    /**
     * Keeps the cloud roots whose storage control has bit value 4 set, checked through
     * getStorageControlFromAbsolutePath and getPermissions.
     */
    public ArrayList getUploadList(Context context, int privateFolderResId, int cloudFolderResId) {
        ArrayList allList = getRootCloud(context, privateFolderResId, cloudFolderResId);
        ArrayList uploadList = new ArrayList();
        if (allList == null) {
            return null;
        }
        for (int i = 0; i < allList.size(); i++) {
        	int storage_control = getStorageControlFromAbsolutePath(((ESFile)allList.get(i)).getPath());
        	if (getPermissions(storage_control, 4)) {
        		uploadList.add(allList.get(i));
        	}
        }
        return uploadList;
    }
    
    /**
     * Restarts the native layer from scratch: a previous session is cleaned first, then efsStartup
     * receives the local root <home>/__local, the session id and the real line's VPN address and
     * port. On EFSException it logs and returns false with mIsInit still false, so a later clean
     * skips efsCleanup.
     */
    public boolean initCloudApi() {
        if (mIsInit) {
            clean();
        }
        mCacheMap.clear();
        
        EFSConfig config = new EFSConfig();
        config.mLocalRootPath = this.getUserLocalHomeDir() + kLocalDir;
        config.mSession = SystemConfiguration.getInstance().getTwfId();
        config.mVpnIp = SystemConfiguration.getInstance().getRealLine().getIp();
        config.mVpnPort = SystemConfiguration.getInstance().getRealLine().getPort();
        Log.info(TAG, "efsStartup session:" + config.mSession);
        
        try {
            efsStartup(config);
        } catch (EFSException e) {        	
            Log.warn(TAG, "efsStartup exception error:", e);
            return false;
        }
        mIsInit = true;
        return true;
    }
    
    /**
     * Native entry points: initCloudApi drives efsStartup and clean drives efsCleanup, while the
     * job methods work with int handles and job ids.
     */
    public native int efsCreateJob(int jobType) throws EFSException;
    public native void efsDestroyJob(int handle);
    public native void efsCancel(int jobId) throws EFSException;
    public native void efsStartup(EFSConfig config) throws EFSException;
    public native void efsCleanup();
    public native void efsUpdateSession(String sessionId, int vpnPort) throws EFSException;
    
    public Map getCacheMap() {
        return mCacheMap;
    }
    
    /**
     * Same computation as getUserLocalHomeDir with "/__local" appended, the value initCloudApi
     * passes as mLocalRootPath.
     */
    public String getUserLocalHomeAbsolutePath() {
        String prefix = EsUtil.getStrConfig("storage_path", "") + File.separator + "easyfile"; // 本地文件根目录
        String storage_path = (String)SettingCache.getInstance().getSettingOrDefault("settings.userName", "");
        for (int i = 0; i < EsUtil.mSpecialStr.length; i++) {
            storage_path = storage_path.replace(EsUtil.mSpecialStr[i], "_");
        }
        storage_path = prefix + File.separator + storage_path + kLocalDir; 
        return storage_path;
    }
    
    /**
     * Splits a cloud path into storage id and in-storage path: "/__cloud/5/docs/a.txt" gives id 5
     * and "/docs/a.txt", joined with File.separator. Fewer than three segments, as in "/__cloud",
     * return null.
     */
    public EFSPathFile getCloudPathInfoFromAbsolutePath(String path) {
        EFSPathFile fileInfo = new EFSPathFile();
        String[] splitArray = path.split("/");
        if (splitArray.length < 3) {
        	  Log.warn(TAG, "getCloudPathInfoFromAbsolutePath failed, path" + path);
            return null;
        }
        try {
            // A non-numeric id is only logged, leaving mRappStorageId at whatever EFSPathFile
            // starts with.
            fileInfo.mRappStorageId = Integer.valueOf(splitArray[2]);
        } catch (NumberFormatException ex) {
            Log.warn(TAG, "path:" + path, ex);
        }
        StringBuilder sb = new StringBuilder();
        // "/__cloud/5/" and "/__cloud/5" both split into three segments because String.split drops
        // trailing empties, so either branch yields "/" for a storage root.
        if (splitArray.length < 4 && path.endsWith("/")) {
            sb.append('/');
        } else {
            sb.append('/');
            for (int i = 3; i < splitArray.length; i++) {
                if (i == splitArray.length - 1) {
                    sb.append(splitArray[i]);
                } else {
                    sb.append(splitArray[i]).append(File.separator);
                }
            }
        }
        fileInfo.mPathFile = sb.toString();
        return fileInfo;
    }
}
