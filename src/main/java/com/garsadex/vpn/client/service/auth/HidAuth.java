/*
 * Runs hardware-identifier login in up to two HTTP steps. Unless told to skip, sendRequest first
 * asks hardid.csp for the stage, then either submits the identifier for binding (stage 1) or logs
 * in with it (stage 2). Both of those POSTs carry the same four fields: an MD5 of a device
 * identifier, the Base64 device model, the Wi-Fi MAC and ignore=0. hidStage stays on the instance,
 * so callers can read which step ran after sendRequest returns.
 */
package com.garsadex.vpn.client.service.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 硬件标识认证。
 */
public class HidAuth extends Authenticator
{
	private final static String logTag = "ab";

	private Activity activity;
	/**
	 * Holds the stage chosen by the last sendRequest: 1 means bind, 2 means login, any other value
	 * means no request was sent.
	 */
	private int hidStage;
	private boolean skipHidQuery;

	/**
	 * 类构造函数。
	 * @param skipQuery true则跳过查询步骤，默认已经处于需要绑定硬件标识的阶段。
	 */
	public HidAuth(Activity activity, boolean skipQuery)
	{
		super(4);
		this.activity = activity;
		skipHidQuery = skipQuery;
	}

	/**
	 * 发起第一阶段HTTP请求：查询硬件标识认证阶段。
	 * @return 认证阶段，网络异常时为-1。
	 */
	private int fetchHidStage()
	{
		// Posts without a body; the stage comes from getResult after parseResponse has stored the
		// server reply.
		String url = getHost() + "/por/hardid.csp" + buildQueryParams();
		HttpConnect conn = new HttpConnect();
		String cipher = SystemConfiguration.getInstance().getAuthCipher();

		try {
			String result = conn.requestStringWithURL(url, null, "POST", cipher);
			parseResponse(result);

		} catch (Exception e) {
			Log.warn(logTag, "Network exception.", e);
			// A network failure yields -1, which sendRequest lets fall through to its final null.
			return -1;
		}


		return getResult();
	}

	/**
	 * 发起绑定硬件标识请求。
	 * @return string，即HTTP返回的报文。
	 */
	private String submitHid()
	{
		String url = getHost() + "/por/submithid.csp" + buildQueryParams();
		Map<String, Object> params = new HashMap<String, Object>();

		// Fields are computed afresh for each request; hid may be null when getHardwareId finds no
		// identifier.
		params.put("hid", getHardwareId());
		params.put("hostname", getHostname());
		params.put("macaddress", getMacAddress2());
		params.put("ignore", "0");

		String cipher = SystemConfiguration.getInstance().getAuthCipher();

		HttpConnect conn = new HttpConnect();

		String result = null;

		try {
			result = conn.requestStringWithURL(url, params, "POST", cipher);
		} catch (Exception e) {
			Log.warn(logTag, "Network exception.", e);
		}

		return result;
	}

	/**
	 * 发起登录请求。
	 * @return string，即HTTP返回的报文。
	 */
	private String loginWithHid()
	{
		String url = getHost() + "/por/login_hid.csp" + buildQueryParams();
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("hid", getHardwareId());
		params.put("hostname", getHostname());
		params.put("macaddress", getMacAddress2());
		params.put("ignore", "0");

		String cipher = SystemConfiguration.getInstance().getAuthCipher();

		HttpConnect conn = new HttpConnect();

		String result = null;

		try {
			result = conn.requestStringWithURL(url, params, "POST", cipher);
		} catch (Exception e) {
			Log.warn(logTag, "Network exception.", e);
		}
		return result;
	}

	/**
	 * 发起请求。
	 */
	@Override
	protected String sendRequest(String host, Bundle parameters)
	{
		if (!skipHidQuery)
		{
			// A stage of 0 returns null at once; -1 or any value other than 1 or 2 reaches the
			// null at the end.
			hidStage = fetchHidStage();
			if (hidStage == 0)
			{
				Log.error(logTag, "Unexpected hid auth stage returned: " + hidStage);
				return null;
			}
		}
		else
		{
			// Skipping the query assumes the binding step without asking the server.
			hidStage = 1;
		}

		if (1 == hidStage)
		{
			return submitHid();
		}
		else if (2 == hidStage)
		{
			return loginWithHid();
		}

		return null;
	}

	public int getHidStage()
	{
		return hidStage;
	}

	public boolean isSkipHidQuery()
	{
		return skipHidQuery;
	}

	/**
	 * 计算设备的硬件标识，将md5的结果输出成大写十六进制字符串
	 * @return 硬件标识字符串，可能为null
	 */
	public String getHardwareId()
	{
		// Tries the telephony device id first, then a fallback source, and returns an MD5 hex
		// string or null when no identifier can be read.
		String hid  = null;
		TelephonyManager tm = (TelephonyManager) activity.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The telephony id is only read when READ_PHONE_STATE is granted; any Throwable from the
		// call leaves hid null.
		if(activity.checkPermission(Manifest.permission.READ_PHONE_STATE
				, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED)
		{
			try
			{
				hid	= tm.getDeviceId();
			}
			catch (Throwable e)
			{
				Log.info(logTag, "getDeviceId failed", e);
			}
		}

		if(hid == null)
		{
			// From API 29 on, DeviceIdManager's id is used instead of the Wi-Fi MAC.
			if(Build.VERSION.SDK_INT >= 29) {
				hid = DeviceIdManager.getInstance().getDeviceId2();
			} else {
				WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wm.getConnectionInfo();
				hid = wifiInfo.getMacAddress();
			}
		}

		if (hid == null)
		{
			Log.error(logTag, "Can't get device's hardware Information.");	

			return null;
		}

		// Perform MD5
		try
		{
			// MD5 gives 16 bytes, each printed as two uppercase hex digits, for 32 characters;
			// "%02X" keeps leading zeros and prints a negative byte unsigned, so 0x0A becomes "0A"
			// and -1 becomes "FF".
			MessageDigest digest = MessageDigest.getInstance("MD5");
			final byte[] deviceIDBytes = digest.digest(hid.getBytes());
			final StringBuilder deviceIDStr = (new StringBuilder(32));
			for (final byte tmpByte:deviceIDBytes)
			{
				deviceIDStr.append(String.format("%02X", tmpByte));
			}
			
			hid = deviceIDStr.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.error(logTag, "Can't generate device's hardware ID.", e);
			return null;
		}


		return hid;
	}

	/**
	 * 计算设备的主机名，进行Base64编码后输出。
	 * @return 主机名称字符串
	 */
	private String getHostname()
	{
		// Flag 0 is Base64.DEFAULT, which ends the encoded model name with a newline.
		String hostn = Base64.encodeToString(android.os.Build.MODEL.getBytes(), 0);

		return hostn;
	}

	private String getMacAddress2()
	{
		WifiManager wm= (WifiManager) activity.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		// A null MAC is replaced by a fixed dash-separated placeholder, so the field sent is never
		// null.
		if (mac == null)
		{
			mac = "00-00-00-00-00-00";
		}

		return mac;
	}

}
