/*
 * Serves the MDM binder. Notification calls read stored messages and mark them read through MdmDb,
 * and an MdmDb.ACTION_NEW_NOTIFY broadcast fans out onNewNotify to every registered callback.
 * Registering a policy status callback computes the device's state once and reports it straight
 * back through that callback. The constructor registers the receiver on the application context,
 * so onDestroy must run to unregister it and drop the callbacks.
 */
package com.garsadex.vpn.client.service.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.operation.MdmDb;
import com.garsadex.vpn.client.service.mdm.operation.MdmPolicyManager;
import com.garsadex.vpn.client.service.mdm.operation.RootManager;
import com.garsadex.vpn.client.service.mdm.register.AdminReceiver;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/** MdmService's binder: the stored push messages (with news of new ones) and the state of the device's policies. */
public class MdmManager extends IMdmManager.Stub {
	private static final String TAG = "MdmManager";
	private final Context mContext;
	/**
	 * RemoteCallbackList drops a callback when its process dies. It lets the broadcast loop run
	 * while other binder threads register or unregister.
	 */
	private final RemoteCallbackList<IMdmNewNotifyCallback> mNotifyCallbacks = new RemoteCallbackList<IMdmNewNotifyCallback>();

	private final BroadcastReceiver mNewNotifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// beginBroadcast snapshots the registered callbacks and must be paired with
			// finishBroadcast. For that reason the loop catches each failure instead of letting it
			// escape.
			int n = mNotifyCallbacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					mNotifyCallbacks.getBroadcastItem(i).onNewNotify();
				} catch (RemoteException e) {
					Log.error(TAG, "new notify callback fail", e);
				}
			}
			mNotifyCallbacks.finishBroadcast();
		}
	};

	public MdmManager(MdmService service) {
		mContext = service.getApplicationContext();
		mContext.registerReceiver(mNewNotifyReceiver, new IntentFilter(MdmDb.ACTION_NEW_NOTIFY));
	}

	public void onDestroy() {
		mContext.unregisterReceiver(mNewNotifyReceiver);
		mNotifyCallbacks.kill();
	}

	@Override
	public List<MdmNotifyItem> getNotifyItems() {
		return MdmDb.loadNotification(mContext);
	}

	@Override
	public void setNotifyItemRead(int id) {
		MdmDb.setReadState(mContext, id);
	}

	@Override
	public void registerNewNotifyCallback(IMdmNewNotifyCallback callback) {
		mNotifyCallbacks.register(callback);
	}

	@Override
	public void unregisterNewNotifyCallback(IMdmNewNotifyCallback callback) {
		mNotifyCallbacks.unregister(callback);
	}

	/**
	 * Reports at once: rooted, an app against the app policy, the device password's format (1 numeric, 2 with
	 * letters), the last exchange with the server (the lost-device mark) and whether any of these makes the device
	 * break the policy.
	 */
	@Override
	public void registerPolicyStatusCallback(IPolicyStatusCallback callback) throws RemoteException {
		DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(mContext, AdminReceiver.class);
		boolean admitted = MdmPolicyManager.isAdminActive();
		// getPasswordQuality is only asked when the admin is active. Otherwise the quality counts
		// as unspecified, which gives format 0.
		int quality = admitted ? dpm.getPasswordQuality(admin) : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
		// QUALITY_ALPHANUMERIC and COMPLEX are at or above ALPHABETIC and give 2. NUMERIC and
		// NUMERIC_COMPLEX give 1. UNSPECIFIED and SOMETHING fall below NUMERIC and give 0.
		int format = quality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC ? 2
				: quality >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC ? 1 : 0;
		boolean rooted = RootManager.isRooted();
		boolean appInvalid = MdmPolicyManager.isAppInvalid();
		// Without an active admin the password counts as sufficient here, but the inactive admin
		// alone already marks the device invalid in the report.
		boolean passwordValid = !admitted || dpm.isActivePasswordSufficient();
		// Stays 0 when the mark file is missing or does not parse in the yyyy-MM-dd HH:mm:ss form,
		// since the exception is caught and only logged.
		long latest = 0;
		try {
			String mark = MdmConfig.loadFile(new File(mContext.getFilesDir(), "lost.mark").getPath());
			latest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mark).getTime();
		} catch (Exception e) {
			Log.info(TAG, "no connection to the mdm server yet");
		}
		// The first flag is true when the admin is inactive, the device is rooted, an app breaks
		// the policy, or the password is not sufficient. The other values pass through unchanged.
		callback.reportPolicyStatus(!admitted || rooted || appInvalid || !passwordValid, rooted, appInvalid, format,
				latest);
	}

	@Override
	public void unregisterPolicyStatusCallback(IPolicyStatusCallback callback) {
		// the status is reported once, at registration
	}
}
