/*
 * Password login: sendRequest posts the user name, password and captcha code to login_psw.csp,
 * RSA-encrypting the password and adding an encrypt flag when an RSA key is configured.
 * getCaptchaImage fetches the captcha picture whose code reaches sendRequest as the
 * "graphicChecksum" bundle entry.
 */
package com.garsadex.vpn.client.service.auth;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 密码认证。
 */
public class PasswordAuth extends Authenticator
{

	public PasswordAuth()
	{
		super(1);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected String sendRequest(String host, Bundle parameters)
	{
		String url = host + "/por/login_psw.csp" + buildQueryParams();
		String userName = parameters.getString("userName");
		String password = parameters.getString("password");
		String graphicChecksum = parameters.getString("graphicChecksum");
		String encryptPassword = password;
		SystemConfiguration config = SystemConfiguration.getInstance();
		String encyptKey = (String) config.getValueOrDefault(2, "RSA_ENCRYPT_KEY", "");
		Map<String, Object> requestParams = new HashMap<>();
		// Uses the same key check as encryptWithRSA, so the flag is added only when the password
		// is actually encrypted.
		boolean needEncrypt = !TextUtils.isEmpty(encyptKey);
		if (needEncrypt) {
			encryptPassword = AuthNativesManager.getInstance().encryptWithRSA(password);
			requestParams.put("encrypt", needEncrypt ? "1" : "0");
		}
		requestParams.put("svpn_name", userName);
		requestParams.put("svpn_password", encryptPassword);
		requestParams.put("svpn_rand_code", graphicChecksum);

		String cipher = config.getAuthCipher();
		HttpConnect conn = new HttpConnect();

		try {
			// Any exception is logged and reported as null, the same value as no response.
			return conn.requestStringWithURL(url, requestParams, "POST", cipher);
		} catch (Exception e) {
			Log.warn("PasswordAuth", "Network exception.", e);
		}

		return null;
	}

	/**
	 * 发起获取图形验证码的HTTP请求。
	 * @return 代表期望的图片的Drawable对象。
	 */
	public Drawable getCaptchaImage()
	{
		String url = getHost() + "/por/rand_code.csp" + buildQueryParams();
		HttpConnect conn = new HttpConnect();

		byte[] bytes = null;

		try {
			// A plain GET with no parameters and no cipher; an exception or null bytes both give a
			// null image.
			bytes = conn.requestBytesWithURL(url, null, "GET", null);
		} catch (Exception e) {
			Log.warn("PasswordAuth", "Network exception.", e);
			return null;
		}
		if (bytes == null)
		{
			return null;
		}
		// createFromStream returns null when the bytes cannot be decoded as an image.
		Drawable picture = Drawable.createFromStream(new ByteArrayInputStream(bytes), "rand_code");

		return picture;
	}
}
