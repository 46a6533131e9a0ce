/*
 * Keeps AppPolicy's package cache in step with install and removal broadcasts, then rechecks all
 * cached apps against the list and reports.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.vpn.client.service.utils.logger.Log;

class PackageChangeReceiver extends BroadcastReceiver {
	final AppPolicy appPolicy;

	/**
	 * Data strings look like package:com.example.app, so cutting these 8 characters leaves
	 * com.example.app.
	 */
	private final int SCHEME_PACKAGE_HEADER_LENGTH = "package:".length();
	PackageChangeReceiver(AppPolicy policy) {
		appPolicy = policy;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName;
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			String data = intent.getDataString();
			packageName = data.substring(SCHEME_PACKAGE_HEADER_LENGTH);
			Log.info("AppPolicy", "install app:" + packageName);

			AppInfo info = appPolicy.getAppInfo(packageName);
			// A package that cannot be resolved is skipped, with no recheck or report.
			if (info == null) {
				return;
			}
			appPolicy.mLocalAppMap.put(packageName, info);
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String data = intent.getDataString();
			packageName = data.substring(SCHEME_PACKAGE_HEADER_LENGTH);
			Log.info("AppPolicy", "uninstall app:" + packageName);

			appPolicy.mLocalAppMap.remove(packageName);
		} else {
			return;
		}

		appPolicy.checkLocalAppList();
	}

}
