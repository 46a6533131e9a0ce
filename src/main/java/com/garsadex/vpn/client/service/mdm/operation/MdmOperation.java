package com.garsadex.vpn.client.service.mdm.operation;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.auth.DeviceIdManager;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.mdm.NetworkThread;
import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.mdm.ThreadMessage;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.register.AdminReceiver;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.xml.XmlParser;
import com.dd.plist.Base64;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.util.HashMap;
import java.util.Map;

/** The device operations the gateway asks for, and the facts the client reports about this device. */
public class MdmOperation {
	private static final String TAG = "MdmOperation";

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

	/**
	 * Enrols this device after a login on a gateway with MDM (once; later logins find the files): the gateway's
	 * mdm_register.csp answers the user's id, the push token and the enrolment profile (the plist with the server
	 * URLs and the device identity), which are kept encrypted; then the MDM service starts.
	 */
	public static boolean register(Context context) {
		if (!MdmConfig.initConfig(context)) {
			return false;
		}
		if (!MdmConfig.registerConfigExist()) {
			String host = (String) SettingCache.getInstance().getGlobal("global_host");
			MdmConfig.setProperty(MdmConfig.DEVICE_ID, DeviceIdManager.getInstance().getMacMd5());
			MdmConfig.setProperty(MdmConfig.IMEI, "");
			MdmConfig.setProperty(MdmConfig.VERSION, getVersionName());
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobileid", MdmConfig.getProperty(MdmConfig.DEVICE_ID));
			params.put("dev_name", getDeviceName());
			try {
				String reply = new HttpConnect().requestStringWithURL(host + "/por/mdm_register.csp", params, "POST",
						SystemConfiguration.getInstance().getAuthCipher());
				Map register = (Map) XmlParser.parse2(reply).get("MdmRegister");
				MdmConfig.setProperty(MdmConfig.MDM_REGISTER_PLIST_FILE_STRING,
						new String(Base64.decode((String) register.get("Profile")), "UTF-8"));
				if (!MdmConfig.parseMdmCfgFile()
						|| !MdmConfig.saveMdmCfg(host, (String) register.get("Uqid"), (String) register.get("Token"))) {
					Log.error(TAG, "save mdm register config fail");
					return false;
				}
			} catch (Exception e) {
				Log.error(TAG, "mdm register fail", e);
				return false;
			}
			Log.info(TAG, "mdm registered, server " + MdmConfig.getServerURL());
		}
		context.startService(new Intent(context, MdmService.class).putExtra(MdmService.EXTRA_START_WORK, true));
		return true;
	}

	public static NSDictionary getDeviceInfo(NSDictionary params) {
		NSDictionary response = PlistHelper.makeBaseResponse(params, "Acknowledged");
		CapacityHelper capacity = new CapacityHelper();
		NSDictionary info = new NSDictionary();
		info.put("DeviceName", getDeviceName());
		info.put("Model", Build.MODEL);
		info.put("ProductName", Build.PRODUCT);
		info.put("OSVersion", Build.VERSION.RELEASE);
		info.put("BuildVersion", Build.DISPLAY);
		info.put("IMEI", MdmConfig.getProperty(MdmConfig.IMEI));
		info.put("DeviceCapacity", capacity.getInternalTotal());
		info.put("AvailableDeviceCapacity", capacity.getInternalAvailable());
		info.put("ClientVersion", getVersionName());
		response.put("QueryResponses", info);
		return response;
	}

	/** Erases the device (EraseDevice, or a lost or rooted device whose policy says erase). */
	public static NSDictionary restoreFactory(NSDictionary params) {
		if (!MdmPolicyManager.isAdminActive()) {
			Log.error(TAG, "MDM Admin required");
			return PlistHelper.makeBaseResponse(params, "Error");
		}
		Log.info(TAG, "erase device");
		policyManager().wipeData(0);
		return PlistHelper.makeBaseResponse(params, "Acknowledged");
	}

	/** RemoveProfile: the service acknowledges it, checks out and forgets the enrolment. */
	public static NSDictionary deleteDevice(NSDictionary params) {
		Handler handler = MdmService.getHandler();
		if (handler != null) {
			Message msg = handler.obtainMessage(MdmService.MSG_DELETE_DEVICE, params);
			handler.sendMessage(msg);
		}
		return null;
	}

	public static void getAppList(NSDictionary params) {
		String uuid = params.getOrDefault("CommandUUID", new NSString("")).toString();
		new ReportAppList(SFApplication.getAppContext(), uuid).start();
	}

	/** The server's answer to a policy status alert. */
	public static void receivePolicyStatus(Context context, byte[] data) {
		try {
			NSDictionary reply = (NSDictionary) PropertyListParser.parse(data);
			Log.info(TAG, "policy status alert answered: " + reply.objectForKey("Status"));
		} catch (Exception e) {
			Log.error(TAG, "bad policy status answer", e);
		}
	}

	/** Tells the check-in URL that this device leaves MDM. */
	public static void checkOut() {
		NSDictionary checkOut = PlistHelper.makeBaseResponse((String) null, null);
		checkOut.put("MessageType", "CheckOut");
		new ThreadMessage(null, NetworkThread.getInstance().getHandler(), NetworkThread.MSG_HTTP_CHECKOUT,
				checkOut.toXMLPropertyList().getBytes()).sendToTarget();
	}

	public static void removeDevicePolicy() {
		Context context = SFApplication.getAppContext();
		policyManager().removeActiveAdmin(new ComponentName(context, AdminReceiver.class));
	}

	/** Asks the user to make the client a device administrator (the policies need it). */
	public static void requestDevicePolicyNoActivity(Context context) {
		if (MdmPolicyManager.isAdminActive()) {
			return;
		}
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(context, AdminReceiver.class));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static DevicePolicyManager policyManager() {
		return (DevicePolicyManager) SFApplication.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
	}
}
