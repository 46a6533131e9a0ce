package com.garsadex.vpn.client.service.mdm.operation;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.mdm.NetworkThread;
import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.mdm.ThreadMessage;
import com.garsadex.vpn.client.service.mdm.WorkerThread;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.register.AdminReceiver;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;

/**
 * The device policy the MDM server set: kept in the files dir (encrypted like the other MDM files), handed to the
 * password, root, lost-device and app policies, and the screen lock they share. Replies and alerts go out through
 * the network thread.
 */
public class MdmPolicyManager {
	private static final String TAG = "MdmPolicyManager";
	/** The RequestType of a policy update; ClearPasscode goes to the password policy alone. */
	private static final String REQUEST_DEVICE_POLICY = "DevicePolicy";
	private static final String REQUEST_CLEAR_PASSCODE = "ClearPasscode";

	public static final NSNumber NS_INVALID_NUM = NSNumber.wrap(-1L);
	public static String policyFileName = "mdm_policy.plist";

	private static Context sContext;
	/** The last app list status sent to the server ("1": an app breaks the policy). */
	private static boolean sAppInvalid;

	private final PasswordPolicy mPasswordPolicy = new PasswordPolicy();
	private final IMdmPolicy[] mPolicies = {mPasswordPolicy, new RootPolicy(), new LostPolicy(), new AppPolicy()};
	private ScreenLock mScreenLock;
	private boolean mStarted;

	public boolean init(Context context) {
		sContext = context;
		mScreenLock = new ScreenLock(context);
		return true;
	}

	public void onStart() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		for (IMdmPolicy policy : mPolicies) {
			policy.onStart(sContext, this);
		}
		NSDictionary local = loadLocalPolicy(policyFileName);
		if (local != null) {
			for (IMdmPolicy policy : mPolicies) {
				policy.onUpdatePolicy(local, true);
			}
		}
		Handler handler = MdmService.getHandler();
		if (!isAdminActive() && handler != null) {
			handler.sendEmptyMessage(MdmService.MDM_SERVICE_MSG_REQUEST_DEVICE_POLICY);
		}
	}

	public void onStop() {
		if (!mStarted) {
			return;
		}
		mStarted = false;
		for (IMdmPolicy policy : mPolicies) {
			policy.onStop();
		}
	}

	/** Un-enrolment: each policy undoes what it set (and stops), and the stored policy goes. */
	public void onClearPolicy() {
		if (mStarted) {
			for (IMdmPolicy policy : mPolicies) {
				policy.onClear();
			}
			mStarted = false;
		}
		mScreenLock.unLockScreen(ScreenLock.FLAG_LOCK_ADMIN);
		new File(sContext.getFilesDir(), policyFileName).delete();
	}

	public void onRequest(NSDictionary plist) {
		NSDictionary command = (NSDictionary) plist.objectForKey("Command");
		String requestType = ((NSString) command.getOrDefault("RequestType", new NSString(""))).getContent();
		boolean ok = true;
		if (REQUEST_CLEAR_PASSCODE.equals(requestType)) {
			ok = mPasswordPolicy.onUpdatePolicy(command, false);
		} else {
			MdmConfig.saveFile(new File(sContext.getFilesDir(), policyFileName).getPath(), command.toXMLPropertyList());
			for (IMdmPolicy policy : mPolicies) {
				ok &= policy.onUpdatePolicy(command, false);
			}
		}
		Log.info(TAG, requestType + (ok ? " applied" : " failed"));
		sendResponse(PlistHelper.makeBaseResponse(plist, ok ? "Acknowledged" : "Error"));
	}

	public void lockScreen(int flag) {
		mScreenLock.lockScreen(flag);
	}

	public void unLockScreen(int flag) {
		mScreenLock.unLockScreen(flag);
	}

	public static boolean acceptRequest(String requestType) {
		return REQUEST_DEVICE_POLICY.equals(requestType) || REQUEST_CLEAR_PASSCODE.equals(requestType);
	}

	public static boolean isAppInvalid() {
		return sAppInvalid;
	}

	public static boolean isAdminActive() {
		DevicePolicyManager dpm = (DevicePolicyManager) sContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return dpm.isAdminActive(new ComponentName(sContext, AdminReceiver.class));
	}

	/** A policy status alert, PUT to the alert URL; the server's answer comes back to the worker thread. */
	public static void sendAlertResponse(NSDictionary alert) {
		if (alert.containsKey("applist_status")) {
			sAppInvalid = "1".equals(alert.objectForKey("applist_status").toString());
		}
		send(NetworkThread.MSG_SEND_TO_ALERT, alert);
	}

	/** A reply to a command, PUT to the server URL; the server's answer is the next command. */
	public static void sendResponse(NSDictionary response) {
		send(NetworkThread.MSG_HTTP_REQUEST, response);
	}

	private static void send(int what, NSDictionary plist) {
		try {
			new ThreadMessage(WorkerThread.getInstance().getHandler(), NetworkThread.getInstance().getHandler(), what,
					plist.toXMLPropertyList().getBytes("UTF-8")).sendToTarget();
		} catch (Exception e) {
			Log.error(TAG, "send fail", e);
		}
	}

	public static NSDictionary loadLocalPolicy(String fileName) {
		File file = new File(sContext.getFilesDir(), fileName);
		if (!file.exists()) {
			return null;
		}
		try {
			NSObject policy = PropertyListParser.parse(MdmConfig.loadFile(file.getPath()).getBytes("UTF-8"));
			return (NSDictionary) policy;
		} catch (Exception e) {
			Log.error(TAG, "load local policy fail", e);
			return null;
		}
	}
}
