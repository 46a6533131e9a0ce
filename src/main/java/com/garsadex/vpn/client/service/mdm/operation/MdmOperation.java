package com.garsadex.vpn.client.service.mdm.operation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garsadex.vpn.client.service.manager.SFApplication;

/** The device operations the gateway asks for, and the facts the client reports about this device. */
public class MdmOperation {
	/** The client's version, sent as ver= with every authentication request. */
	public static String getVersionName() {
		Context context = SFApplication.getAppContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}
}
