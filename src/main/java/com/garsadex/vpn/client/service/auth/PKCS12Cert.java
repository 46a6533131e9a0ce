/*
 * Manages PKCS#12 certificates through the native "pkcs12cert" library. An instance keeps a source
 * path and password; save has the native side rewrite the file under a new password, then records
 * the subject user name. getCryptKey derives the device password used to open stored certificates
 * from an MD5 of the telephony device id or DeviceIdManager's id. setCertCharset and
 * transcodeValue share static charset state that parseRFC1779 applies to each value it splits out
 * of a subject string.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class PKCS12Cert
{
	static
	{
		// Runs when the class initialises, binding every native method of this class before first
		// use.
		System.loadLibrary("pkcs12cert");
	}

	private String mUserName;
	private KeyStore mKeyStore;
	private Map<String, String> mSubjectMap = null;

	/**
	 * Source path and password are kept only to be passed to dumpCert and getCertSubject in save.
	 */
	private String mOriPath;
	private String mOriPwd;
	
	private static final String TAG = PKCS12Cert.class.getSimpleName();
	/**
	 * Static, so a setCertCharset call affects every later transcodeValue call, whatever the
	 * instance.
	 */
	private static boolean msIsInternalCA = false;
	private static String msCertCharset = "UTF-8";
	
	/**
	 * Delegates with an empty password.
	 */
	public PKCS12Cert(File certFile)
    {
    	this(certFile, "");
    }

    public PKCS12Cert(File certFile, String passwd)
    {
    	mOriPath = certFile.getAbsolutePath();
    	mOriPwd = passwd;
    }

    /**
     * 用 iPassword 解析证书文件 iPath，以 iNewPassword 写到输出文件 iOutFile
     * @param iPath
     * @param iOutFile
     * @param iPassword
     * @param iNewPassword
     * @return 1表示失败
     */
    private native int dumpCert(String iPath, String iOutFile, String iPassword,  String iNewPassword);
	/**
	 * 解析pkcs12证书文件,输出证书的subject
	 * @param iPath     证书文件路径
	 * @param iPassword 证书的密码
	 * @return 返回证书的user_name或者null失败
	 */
	private static native String getCertSubject(String iPath, String iPassword);
	/**
	 * 获取证书用户名称，使用getCryptKey()作为证书密码。
	 * @param iPath 证书文件路径
	 * @return
	 */
	public static String getCertUserName(String iPath)
	{
		// Passes getCryptKey() as the password, which matches certificates written with that
		// device-derived key.
		String user = getCertSubject(iPath, getCryptKey());
		return user;
	}

	/**
	 * 证书保存到新文件
	 * @param outFile
	 * @param pwd
	 * @throws java.io.IOException
	 */
	public void save(File outFile, String pwd) throws IOException {
		//新证书文件名称设置
		final String new_p12_name = outFile.getAbsolutePath();
		// The native dump returns 1 on failure; any other value is treated as success.
		int ret = dumpCert(mOriPath, new_p12_name, mOriPwd, pwd);
		if(ret == 1)
			throw new IOException();

        //获取证书的user_name
        mUserName = getCertSubject(mOriPath, mOriPwd);
		Log.info(TAG, "Stored PKCS12 certificate: " + outFile.getName());
	}

    public String getCertUserName()
    {
        return mUserName;
    }

	/**
	 * Returns the same stored user name as getCertUserName(), which stays null until save
	 * succeeds.
	 */
	public String getSubject()
	{
		return mUserName;
	}

	public Map<String, String> getSubjectMap()
	{
		return null;
	}

	public static void setCertCharset(String charset, boolean isInternalCA)
	{
		msIsInternalCA = isInternalCA;
		// An internal CA forces UTF-8 whatever charset is passed in.
		if(msIsInternalCA)
			msCertCharset = "UTF-8";
		else msCertCharset = charset;
		
		Log.info(TAG ,String.format("Certificate charset: %s (%s)"
				, msCertCharset, msIsInternalCA ? "Internal CA" : "External CA"));
	}
	
	private static String transcodeValue(String value)
	{
		try
		{
			if(Build.VERSION.SDK_INT >= 8)
			{
				// On API 8 and above the string is treated as Latin-1 code units and re-decoded in
				// the chosen charset; only an external CA with UTF-8 passes the value through
				// unchanged.
				return(!msIsInternalCA && msCertCharset.equals("UTF-8"))
						? value : new String(value.getBytes("ISO-8859-1"), msCertCharset);
			}
			// Below API 8 the value is re-encoded with the platform default charset before
			// decoding.
			return new String(value.getBytes(), msCertCharset);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.warn(TAG, String.format("Unreconized charset: %s (val: %s)\n", msCertCharset, value), e);
			// An unknown charset leaves the value as given.
			return value;
		}
	}

	public static String getCryptKey()
	{
		// If getDeviceId throws, or both ids are null so getBytes throws, the catch below leaves
		// cryptKey empty or null and the fixed fallback is used; an empty id is still hashed.
		String cryptKey = "";
		try
		{
			cryptKey = ((TelephonyManager) SFApplication.getAppContext()
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

			if(TextUtils.isEmpty(cryptKey))
			{
				Log.info(TAG, "get imei failed, try android");
				cryptKey = DeviceIdManager.getInstance().getDeviceId2();
			}
			
			if(TextUtils.isEmpty(cryptKey))
			{
				Log.warn(TAG, "getCryptKey failed");
			}

			// The hex output is 32 uppercase characters, two per MD5 byte, as in
			// HidAuth.getHardwareId.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			final byte[] deviceIDBytes = digest.digest(cryptKey.getBytes());
			final StringBuilder deviceIDStr = (new StringBuilder(32));
			for (byte tmpByte:deviceIDBytes)
			{
				deviceIDStr.append(String.format("%02X", tmpByte));
			}
			
			return deviceIDStr.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			if (cryptKey == null || cryptKey.equals(""))
			{
				Log.info(TAG, "Can't generate device's hardware ID.", e);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// 如果key为空，则使用固定的key
		if (cryptKey == null || cryptKey.equals(""))
		{
			cryptKey = "sangforsslnetwork";
		}

		return cryptKey;
	}
	
	/*
	 * 类RFC1779标准解析器。
	 */
	private static Map<String, String> parseRFC1779(String raw) 
	{
		// Splits a subject such as CN=Bob, O="A,B" into {CN: "Bob", O: "A,B"}; keys are trimmed
		// but values keep their spaces, and each value goes through transcodeValue.
		StringBuilder input = new StringBuilder(64);
		char[] rawBuf = raw.toCharArray();
		int index = 0;
		
		Map<String, String> unitMap = new HashMap<String, String>();
		String value;
		try
		{
			while (index < rawBuf.length)
			{
				input.setLength(0);
				
				String key = null;
				char curChar; // current token
				// The key is every character up to the next '=', trimmed.
				while (index < rawBuf.length)
				{
					curChar = rawBuf[index++];
					if (curChar == '=')
					{
						key = input.toString().trim(); //fetch the key
						break;
					}
					input.append(curChar);
				}
				
				// 没有找到'='或者key为空时结束解析
				if(key == null 
						|| key.equals("")) break;
				
				// A value ends at an unquoted ',' or ';' or at the end of the input; quote
				// characters only toggle this mode and are dropped.
				boolean inQuoteMode = false;
				input.setLength(0);
				while (index < rawBuf.length) 
				{
					curChar = rawBuf[index++];
					if(curChar == ',' || curChar == ';')
					{
						if(inQuoteMode) 
							input.append(curChar);
						else break;
					}
					else if(curChar == '\\')
					{
						// A backslash copies the next character literally, so "\," keeps the
						// comma; a backslash at the end throws and the method returns null.
						input.append(rawBuf[index++]);
					}
					else
					{
						switch(curChar)
						{
						case '"':
							inQuoteMode = !inQuoteMode;
							android.util.Log.d(TAG, "inQuoteMode = " + inQuoteMode);
							break;
						case '#':
							// An unquoted '#' reads the next two characters as one hex code unit,
							// so #41 appends 'A'; invalid hex or a short tail throws into the
							// catch.
							if(!inQuoteMode)
							{
								curChar = rawBuf[index++];
								String hex = new String();
								hex += curChar;
								curChar = rawBuf[index++];
								hex += curChar;
								input.append((char)Integer.parseInt(hex, 16));
							}
							else 
								input.append(curChar);
							break;
						
						default:
							input.append(curChar);
						}
					}
				}
				
				value = transcodeValue(input.toString());
				
				// A repeated key keeps the value parsed last.
				unitMap.put(key, value);
				Log.debug(TAG, String.format("Parse => key:%s, value:%s", key, value));
			}
		}
		catch (Exception e)
		{
			Log.error(TAG, String.format("Invalid RFC1779 string: %s", raw), e);
			return null;
		}
		
		return unitMap;
	}
}
