/*
 * Enforces an app black list or white list from a policy dictionary. onStart must run first: it
 * caches installed packages, listens for installs and removals, and starts MonitorTimer. That
 * timer calls checkTopActivity every 100 ms, which opens the lock screen over a foreground app
 * that breaks the list, or broadcasts ACTION_CLOSE_APPLOCK once it no longer does. Each policy
 * update or package change rechecks every cached app and reports whether any violates the list
 * through MdmPolicyManager.sendAlertResponse.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPolicy implements IMdmPolicy {
	private static final String TAG = "AppPolicy";

	/**
	 * Broadcast action that closes the app lock screen
	 */
	public final static String ACTION_CLOSE_APPLOCK = "com.garsadex.vpn.client.service.intent"
	    												+ ".action.CLOSE_APPLOCK";
	public static final String EXTRAS_KEY_LOCK_PACKAGE = "AppPolicy.LockPackage";

	public static final String EXTRAS_KEY_LOCK_APP = "AppPolicy.LockApp";


	private static final String KEY_APPTYPE = "AppPolicy";
	/**
	 * Bit flags in the integer under KEY_APPTYPE: 1 selects white-list mode, 2 enables blocking,
	 * and 4 enables the list. For example, 6 is an enabled black list that blocks, and 5 is an
	 * enabled white list that only reports.
	 */
	private static final int VALUE_APP_WHITE_MASK = 1;
	private static final int VALUE_BLACK_FORBID_MASK = 2;
	private static final int VALUE_POLICY_ENABLE_MASK = 4;

	private static final String KEY_APPLIST = "AppList";


	private boolean mBlack;
	private boolean mBlock;
	private ArrayList mAppList;
	HashMap<String, AppInfo> mLocalAppMap;
	private Context mContext;
	private PackageManager mPM;
	private AppInfo mLockedAppInfo;
	private Class mAppLockCls;

	/**
	 * Created in onStart, so it posts to the looper of the thread that called onStart;
	 * MonitorTimer reposts through it.
	 */
	Handler mHandler;



	static boolean addApp = true;



	private Runnable mMonitorTimer = new MonitorTimer(AppPolicy.this);
	private BroadcastReceiver mPackInstallReceiver = new PackageChangeReceiver(AppPolicy.this);

	@Override
	public void onStart(Context context, MdmPolicyManager owner) {
		mContext = context;
		mBlack = true;
		mBlock = true;
		mAppList = new ArrayList();
		mHandler = new Handler();
		mLocalAppMap = new HashMap<String, AppInfo>();
		mLockedAppInfo = new AppInfo();

		mPM = mContext.getPackageManager();

		initLocalAppMap();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		mContext.registerReceiver(mPackInstallReceiver, filter);

		try {
			// If no AppLock class exists under the package, mAppLockCls stays null and blockApp
			// never shows a lock.
			mAppLockCls = Class.forName(mContext.getPackageName() + ".mdm.AppLock");
		} catch (Exception e) {
			// There is no implementation for app lock
			e.printStackTrace();
		}

		mHandler.post(mMonitorTimer);
	}

	@Override
	public void onStop() {
		mHandler.removeCallbacksAndMessages(null);
		mContext.unregisterReceiver(mPackInstallReceiver);
	}

	/**
	 * A missing dictionary or a clear white bit means black-list mode.
	 */
	public static boolean isBlackList(NSDictionary pl){
		if(pl == null){
			return true;
		}
		int appPolicy = ((NSNumber)pl.getOrDefault(KEY_APPTYPE, NSNumber.wrap(0L))).intValue();
		return (appPolicy&VALUE_APP_WHITE_MASK) == 0;

	}
	/**
	 * Returns the lowercased string entries of AppList and skips other types. A null dictionary, a
	 * clear enable bit or a missing AppList gives an empty list.
	 */
	public static ArrayList loadAppList(NSDictionary pl) {
		if(pl == null){
			return new ArrayList();
		}
		if((((NSNumber)pl.getOrDefault(KEY_APPTYPE,NSNumber.wrap(0L))).intValue() & VALUE_POLICY_ENABLE_MASK) == 0){
			return new ArrayList();
		}
		ArrayList list = new ArrayList();

		NSArray array = (NSArray) pl.objectForKey(KEY_APPLIST);
		if (array == null) {
			return list;
		}
		NSObject[] appArray = array.getArray();
		for(NSObject appName : appArray){
			if(appName instanceof NSString){
				list.add(((NSString) appName).getContent().toLowerCase());
			}
			
		}
		return list;
	}

	@Override
	public boolean onUpdatePolicy(NSDictionary pl, boolean isDetail) {
		int appPolicy = ((NSNumber) pl.getOrDefault(KEY_APPTYPE, NSNumber.wrap(0L))).intValue();
		// A disabled policy is forced to black-list mode. With the empty list from loadAppList
		// this flags nothing, whereas an empty white list would flag every non-system app.
		mBlack = isBlackList(pl) || (appPolicy & VALUE_POLICY_ENABLE_MASK) == 0;
		if ((appPolicy & VALUE_BLACK_FORBID_MASK) != 0) {
			mBlock = true;
		} else {
			mBlock = false;
		}

		mAppList = loadAppList(pl);
		checkLocalAppList();
		return true;
	}

	/**
	 * found only feeds the report. The lock stays open only when blocking is on and the locked app
	 * still violates the list. The initial blank mLockedAppInfo has null names, which isAppIllegal
	 * treats as legal, so the lock is closed.
	 */
	final void checkLocalAppList() {
		boolean found = false;
		for (Map.Entry<String, AppInfo> entry : mLocalAppMap.entrySet()) {
			AppInfo info = entry.getValue();
			if (isAppIllegal(mContext, info, mBlack, mAppList)) {
				found = true;
				break;
			}
		}

		boolean locked = false;
		if (mBlock) {
			if (mLockedAppInfo == null ||
					isAppIllegal(mContext, mLockedAppInfo, mBlack, mAppList)) {
				locked = true;
			}
		}

		if (!locked) {
			closeAppLock();
		}

		reportAppListStatus(found);
	}

	private void reportAppListStatus(boolean found) {
		NSDictionary request = PlistHelper.makeBaseResponse("", "Acknowledged");
		request.put("request_type", "notify");
		request.put("applist_status", found ? "1" : "0");

		MdmPolicyManager.sendAlertResponse(request);
	}



	/**
	 * Reads the two topmost tasks. When this app is on top, as when the lock screen shows, the
	 * lock closes once the task below is missing or legal; an unknown package gives null, which
	 * counts as legal. Otherwise an illegal top app is blocked, and each 100 ms tick repeats this
	 * until this app is on top.
	 */
	final void checkTopActivity() {
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(2);
		if( taskList == null || taskList.isEmpty() ) {
			return; //在有些机型上可能会返回null
		}
		ActivityManager.RunningTaskInfo topTask = taskList.get(0); //top task

		AppInfo info = getCachedAppInfo(topTask.topActivity.getPackageName());
		if (info != null && isMySelf(info)) {
			ActivityManager.RunningTaskInfo nextTask = null;
			if (taskList.size() > 1) {
				nextTask = (ActivityManager.RunningTaskInfo) taskList.get(1);
			}
			if (nextTask != null && nextTask.topActivity != null) {
				info = getCachedAppInfo(nextTask.topActivity.getPackageName());
				if (!isAppIllegal(mContext, info, mBlack, mAppList)) {
					closeAppLock();
				}
			} else {
				closeAppLock();
			}

			return;
		}

		if (isAppIllegal(mContext, info, mBlack, mAppList)) {
			blockApp(info);
		}
	}

	private void closeAppLock() {
		Intent intent = new Intent(ACTION_CLOSE_APPLOCK);
		intent.putExtra(EXTRAS_KEY_LOCK_PACKAGE, mLockedAppInfo.packageName);
		intent.putExtra(EXTRAS_KEY_LOCK_APP, mLockedAppInfo.appName);
		mContext.sendBroadcast(intent);
	}

	private boolean isMySelf(AppInfo info) {
		if (info.packageName.equals(mContext.getPackageName())) {
			return true;
		}

		return false;
	}
	private void blockApp(AppInfo info) {
		if (mBlock && mAppLockCls != null) {
			Intent intent = new Intent(mContext, mAppLockCls);
			// NEW_TASK is needed to start an activity from a context that may not be an Activity.
			// The blocked app is kept for the close broadcast and later checks.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRAS_KEY_LOCK_PACKAGE, info.packageName);
			intent.putExtra(EXTRAS_KEY_LOCK_APP, info.appName);
			mContext.startActivity(intent);
			mLockedAppInfo = info;
		}
	}

	private void initLocalAppMap() {
		mLocalAppMap.clear();
		List<PackageInfo> appList = mPM.getInstalledPackages(0);

		for (PackageInfo pi : appList) {
			String appName = pi.applicationInfo.loadLabel(mPM).toString();

			AppInfo info = new AppInfo();
			info.appName = appName;
			info.packageName = pi.packageName;

			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				info.isSystemApp = true;
			} else {
				info.isSystemApp = false;
			}
			mLocalAppMap.put(pi.packageName, info);
		}
	}

	final AppInfo getAppInfo(String packageName) {
		try {
			PackageInfo pi = mPM.getPackageInfo(packageName, 0);
			AppInfo info = new AppInfo();
			info.appName = pi.applicationInfo.loadLabel(mPM).toString();
			info.packageName = pi.packageName;
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				info.isSystemApp = true;
			} else {
				info.isSystemApp = false;
			}

			return info;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Null results are not cached, so an unknown package is looked up again on every call.
	 */
	private AppInfo getCachedAppInfo(String packageName) {
		if (mLocalAppMap != null && mLocalAppMap.containsKey(packageName)) {
			return mLocalAppMap.get(packageName);
		}

		AppInfo info = getAppInfo(packageName);
		if (mLocalAppMap != null && info != null) {
			mLocalAppMap.put(packageName, info);
		}

		return info;
	}

	@Override
	public void onClear() {
		onStop();
	}

	/**
	 * Matches by substring of the lowercased app label, not the package name. With list ["game"]
	 * and label "Super Game HD", the app is illegal in black-list mode and legal in white-list
	 * mode; in white-list mode every non-system app without a match is illegal. This app and
	 * entries with null names are never illegal.
	 */
	public static boolean isAppIllegal(Context ctx, AppInfo newAppInfo, boolean black, List appList) {
		if (newAppInfo == null || newAppInfo.appName == null || newAppInfo.packageName == null) {
			return false;
		}

		if (newAppInfo.packageName.equals(ctx.getPackageName())) {
			return false;
		}

		String newAppName = newAppInfo.appName.toLowerCase();
		if (black) { // black list
			for (int i = 0; i < appList.size(); i++) {
				String app = (String) appList.get(i);
				if (newAppName.contains(app)) {
					return true;
				}
			}
			return false;
		} else { // white list
			if (newAppInfo.isSystemApp) {
				return false;
			} else {
				for (int i = 0; i < appList.size(); i++) {
					String app = (String) appList.get(i);
					if (newAppName.contains(app)) {
						return false;
					}
				}
				return true;
			}
		}
	}
}
