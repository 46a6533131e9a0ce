/*
 * Holds one app's details; AppPolicy fills appName, packageName and isSystemApp and matches list
 * entries against appName.
 */
package com.garsadex.vpn.client.service.mdm.operation;

public class AppInfo {
    /**
     * 应用程序名称
     */
    public String		appName;
    /**
     * 应用程序Package Name
     */
    public String		packageName;
    /**
     * 应用程序版本号
     */
    public String		versionName;
    /**
     * 是否是系统应用
     */
    public boolean		isSystemApp;
    /**
     * 应用程序APK大小
     */
    public long			appSize;
    /**
     * 应用程序数据大小
     */
    public long			dataSize;

    public boolean		invalid;
}
