/*
 * Holds what the app store knows about one downloadable app: id, version, timestamp, title,
 * package name, size and note texts, checksum, and download and install progress. getPackageUrl
 * and getIconUrl build the same host-plus-path address from the global appstore host, the
 * twfid.twfid setting, the timestamp and the app id, differing only in the pkg or ico extension.
 * checkInstallState asks the package manager about the package name and sets installState by
 * comparing the installed app's metadata version with this record's version.
 */
package com.garsadex.vpn.client.service.appstore;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;

public class AppDownloadInfo {
    private String appId = null;
    private String version = null;
    private long timestamp = 0;
    private String title = null;
    private String packageName = null;
    private String sizeText = null;
    private String versionName = null;
    private String note = null;
    private String checksum = null;
    private int installState = 0;
    private float progress = 0f;
    private long size = -1;
    private int downloadState = 0;
    private boolean checked = false;


    /**
     * The path is /mobileapp/<twfid>/<timestamp>/<appId>.pkg and is appended to the host as is;
     * for timestamp 123 and id a1 it ends in /123/a1.pkg.
     */
    public String getPackageUrl(){
        String host = (String)SettingCache.getInstance().getGlobal("global_appstore_host");
        String url = String.format("/mobileapp/%s/%s/%s.%s",
                SettingCache.getInstance().getSetting("twfid.twfid"),
                getTimestamp()+"",
                appId,
                "pkg");
        Log.d("AppStore", "======== app url " + host + url);
        return host+url;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setInstallState(int installState) {
        this.installState = installState;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setChecksum(String checksum){
        this.checksum = checksum;
    }

    public float getProgress() {
        return progress;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setAppId(String appId){
        this.appId = appId;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppId(){
        return appId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getVersion() {
        return version;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public long getTimestamp(){
        return timestamp;
    }


    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getNote(){
        return note;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    /**
     * Same address as getPackageUrl but with the ico extension and no log line.
     */
    public String getIconUrl(){
        String host = (String)SettingCache.getInstance().getGlobal("global_appstore_host");
        String url = String.format("/mobileapp/%s/%s/%s.%s",
                SettingCache.getInstance().getSetting("twfid.twfid"),
                getTimestamp()+"",
                appId,
                "ico");
        return host+url;
    }


    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getTitle(){
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSizeText(){
        return sizeText;
    }


    public String getVersionName() {
        return versionName;
    }

    public int getInstallState() {
        return installState;
    }

    public long getSize() {
        return size;
    }

    public int getDownloadState() {
        return downloadState;
    }

    // install state: 0 not installed, 1 installed, 2 installed with another version
    public void checkInstallState(){
        // A zero-length <appId>.png in the cache directory is deleted first, even when there is no
        // package name to check.
        String iconPath = SFApplication.getAppContext().getCacheDir().getAbsolutePath() + "/" + getAppId() + ".png";
        File f = new File(iconPath);
        if(f.exists() && f.length()<1){
            f.delete();
        }

        // Without a package name installState keeps its current value.
        if(getPackageName() == null) {
            return;
        }

        String version = null;

        PackageManager pkm = SFApplication.getAppContext().getPackageManager();
        try {
            // GET_META_DATA is needed for metaData to be filled in; a package that is not
            // installed throws NameNotFoundException and counts as state 0.
            ApplicationInfo info = pkm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(info!=null && info.metaData != null){
                version = info.metaData.getString("com.garsadex.easyapp.version");
            }
        } catch (PackageManager.NameNotFoundException e) {
            setInstallState(0);
            return ;
        }

        // An installed app without the version metadata key also counts as state 0.
        if(version == null) {
            Log.error("AppStore", "the application not installed by EasyConn");
            setInstallState(0);
            return;
        }

        // Exact string match; if getVersion() is null the result is state 2.
        if(version.equals(getVersion())){
            setInstallState(1);
        } else {
            setInstallState(2);
            Log.d("AppStore", "mark: " + getVersion() + " != " + version);
        }
    }

    @Override
    public String toString(){
        // Null fields print as null, and the text ends with a colon.
        return title+":"+packageName+":";
    }
}
