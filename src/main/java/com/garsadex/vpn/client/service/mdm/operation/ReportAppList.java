/*
 * Builds the installed-application list reply for an MDM command. start fetches the PackageManager
 * and runs GetPackageInfoTask, which collects each package's label, name, version, system flag and
 * policy legality. It also requests sizes through a reflected getPackageSizeInfo, waits up to
 * three seconds for those callbacks, then sends an "Acknowledged" response through
 * MdmPolicyManager. mLocalAppList is shared between the worker thread and the size callbacks, so
 * writes lock on it. mRequestCount counts outstanding callbacks and opens mWait at zero. Without a
 * PackageManager an "Error" response is sent instead.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportAppList {
	
	private static final String TAG = "ReportAppList";
	
	private static final String KEY_NAME = "Name";
	private static final String KEY_INDETIFIER = "Identifier";
	private static final String KEY_VERSION = "Version";
	private static final String KEY_BUNDLE_SIZE = "BundleSize";
	private static final String KEY_DYNAMIC_SIZE = "DynamicSize";
	private static final String KEY_STATUS = "Status";
	
	/**
	 * Bits combined into each app's Status value, so an illegal system app reports 3 (1 | 2).
	 */
	private static final int FLAG_ILLEGAL_APP = 1;
	private static final int FLAG_SYSTEM_APP = 2;
	
	class GetPackageInfoTask extends AsyncTask<Void, Void, Void> {
		
		private static final int WAIT_MILLIS = 3000;
		
		/**
		 * Starts at 1 as a guard held by doInBackground itself, so callbacks that finish early
		 * cannot reach zero and open mWait before every request is queued; the guard is released
		 * after the loop.
		 */
		AtomicInteger mRequestCount;
		
		/**
		 * Keyed by package name, with AppInfo values.
		 */
		HashMap mLocalAppList;	// get appinfo of all packages from PackageManager
		
		ConditionVariable mWait;
		
		private Method mGetPackageSizeInfo;
		
		class PackageSizeObserver extends IPackageStatsObserver.Stub {

			/**
			 * Sizes are filled only for packages already in the map; code size becomes the bundle
			 * size and cache plus data becomes the dynamic size. The count is decremented even on
			 * failure, so a failed query still counts as answered.
			 */
			@Override
			public void onGetStatsCompleted(PackageStats stats, boolean success) {

				if (success) {
					
					synchronized (mLocalAppList) {
						AppInfo info = (AppInfo)mLocalAppList.get(stats.packageName);
						if (info != null) {
							info.appSize = stats.codeSize;
							info.dataSize = stats.cacheSize + stats.dataSize;
						}
					}	
				}
				
				if (mRequestCount.decrementAndGet() <= 0) {
					mWait.open();
				}
			}	
		}
		
		@Override
		protected void onPreExecute() {

			// onPreExecute runs before doInBackground, so these fields exist before any callback
			// can use them.
			mRequestCount = new AtomicInteger(1);
			mLocalAppList = new HashMap();
			mWait = new ConditionVariable(false);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
			
				// If the lookup fails, mGetPackageSizeInfo stays null, no size requests are made
				// and every size is reported as 0.
				mGetPackageSizeInfo = mPM.getClass().getMethod("getPackageSizeInfo", 
							String.class, IPackageStatsObserver.class);
			}
			catch (Exception e) {
				
				Log.error(TAG, "reflect getPackageSizeInfo method fail", e.getCause());
			}
			
			NSDictionary policy = MdmPolicyManager.loadLocalPolicy(MdmPolicyManager.policyFileName);
			ArrayList sysAppList = AppPolicy.loadAppList(policy);
			boolean blackListMode = AppPolicy.isBlackList(policy);
			
			List<PackageInfo> packagesInfo = mPM.getInstalledPackages(0);
			
			for (PackageInfo packageInfo : packagesInfo) {
				
				AppInfo info = new AppInfo();
				info.appName = packageInfo.applicationInfo.loadLabel(mPM).toString();
				info.packageName = packageInfo.packageName;
				info.versionName = packageInfo.versionName;
				
				if (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
					info.isSystemApp = true;
				}
				else {
					info.isSystemApp = false;
				}
				
				info.appSize = 0;
				info.dataSize = 0;
				
				// Illegal packages are always kept, even core Android ones; only legal packages
				// named "android" or starting with "com.android" are dropped.
				if (AppPolicy.isAppIllegal(mContext, info, blackListMode, sysAppList)) {
					info.invalid = true;
				}
				else {
					if (packageInfo.packageName.equals("android")
					|| packageInfo.packageName.startsWith("com.android")) {
						continue;
					}
					
					info.invalid = false;
				}
				
				synchronized (mLocalAppList) {
					mLocalAppList.put(packageInfo.packageName, info);
				}
	
				try {
					if (mGetPackageSizeInfo != null) {

						/*
						 * reflect android.content.pm.PackageManager.getPackageSizeInfo(String packageName
						 * , IPackageStatsObserver observer)
						 */
						mRequestCount.incrementAndGet();
						mGetPackageSizeInfo.invoke(mPM, packageInfo.packageName, new PackageSizeObserver());
					}
				}
				catch (Exception e) {
					
					Log.error(TAG, "getPackageSizeInfo fail", e.getCause());
					mRequestCount.decrementAndGet();
				}
			}
			
			// Releases the guard. With 3 queued requests the count goes 4 to 3 here and the third
			// callback opens mWait; with none queued it goes 1 to 0 and opens at once.
			if (mRequestCount.decrementAndGet() <= 0) {
				mWait.open();
			}
			
			// Waits at most 3000 ms; on timeout the report is still sent, with 0 for sizes that
			// have not arrived.
			if (!mWait.block(WAIT_MILLIS)) {
				Log.error(TAG, "request package size info fail, pending request count:" + mRequestCount.get());
			}
			else {
				Log.info(TAG, "request pacakge size info success");
			}

			report();
			
			return null;
		}
		
		/**
		 * Turns each map entry into one dictionary with name, identifier, version, both sizes and
		 * the status bits, then sends them all as one array.
		 */
		private void report() {
			
			NSDictionary response = PlistHelper.makeBaseResponse(mCommandUUID, "Acknowledged");
			NSDictionary[] apps = new NSDictionary[mLocalAppList.size()];
			int i = 0;
			
			Set<Entry<String, AppInfo>> entrySet = mLocalAppList.entrySet();
			for (Map.Entry<String, AppInfo> entry : entrySet) {
				
				AppInfo info = entry.getValue();
				
				apps[i] = new NSDictionary();
				NSDictionary app = apps[i];
				++i;
				
				app.put(KEY_NAME, info.appName);
				app.put(KEY_INDETIFIER, info.packageName);
				app.put(KEY_VERSION, info.versionName);
				app.put(KEY_BUNDLE_SIZE, info.appSize);
				app.put(KEY_DYNAMIC_SIZE, info.dataSize);
				
				int status = 0;
				
				if (info.isSystemApp) {
					status |= FLAG_SYSTEM_APP;
				}
				
				if (info.invalid) {
					status |= FLAG_ILLEGAL_APP;
				}
				
				app.put(KEY_STATUS, status);
				
			}
			
			response.put("InstalledApplicationList", new NSArray(apps));
			
			MdmPolicyManager.sendResponse(response);
		}
	}
	
	
	private void reportFail() {
		
		MdmPolicyManager.sendResponse(PlistHelper.makeBaseResponse(mCommandUUID, "Error"));
	}
	
	Context mContext;
	
	String mCommandUUID;
	
	PackageManager mPM;
	
	public ReportAppList(Context context, String commandUUID) {
		
		mContext = context;
		mCommandUUID = commandUUID;
	}
	
	/**
	 * Entry point: mPM is set here and the task reads it, so the task must not run before this.
	 */
	public void start() {
		
		mPM = mContext.getPackageManager();
		
		if (null == mPM) {
			Log.error(TAG, "get PackageManager fail");
			reportFail();
			return;
		}
		
		new GetPackageInfoTask().execute();
	}

}
