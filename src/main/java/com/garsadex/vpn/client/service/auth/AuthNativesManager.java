/*
 * Wraps the native "auth" library behind one instance that getInstance takes from NativesHolder;
 * building it runs the native initialiser with the app files directory and AuthorManager's client
 * rank. The native methods cover decryption, encryption, mobile id encryption, host address lookup
 * and the author-check request. setAuthorResult and updateKey forward results and key refreshes to
 * the AuthorManager singleton. encryptWithRSA reads the RSA key and exponent from
 * SystemConfiguration and hands them to the private native RSA routine.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.Map;

/**
 * 鉴权so库的管理类，包装native so库的调用。
 */
public final class AuthNativesManager
{

	private final static String TAG = "AuthNativesManager";

	static
	{
		// Runs when the class initialises, so the library is bound before any native method on an
		// instance can be called.
		System.loadLibrary("auth");
	}
	
	/**
	 * native初始化函数。
	 * @param filesDir 应用的files目录
	 * */
	public native boolean nAuthNativesManagerInit(String filesDir, int clientRank);

	/**
	 * 对加密字符串解密
	 * @param content 加密字符串
	 * @return 解密结果
	 */
	public native String nDecryptoData(String content);
	
	/**
	 * 授权检查请求
	 */
	public native String nRequetAuthorCheck(String url, Map requestParams, String postData, String clientVersion);
	
	/**
	 * 对输入字符串进行加密。
	 */
	public native String nEncryptoData(String content);
	
	/**
	 * 加密mobileId
	 */
	public native String nEncryptMobileId(String mobileId);
	
	/**
	 * 旧版的mobileId加密
	 */
	public native String nDeprecatedEncryptMobileId(String mobileId);
	
	/**
	 * 获取host的地址
	 */
	public native String nGetAddressByHost(String urlString);
	
	/**
	 * @param authorCode 鉴权结果代码
	 * @param passCached 为true时重新发送鉴权结果
	 */
	public void setAuthorResult(int authorType, int authorCode, int authorValue, boolean passCached)
	{
		AuthorManager.getInstance().setAuthorizationResult(authorType, authorCode, authorValue);
		// When passCached is true the result just stored is sent again right after the update.
		if(passCached)
			AuthorManager.getInstance().resendAuthorizationResult();;
	}
	
	public boolean updateKey()
	{
		return AuthorManager.getInstance().updateEmmPubKey();
	}
	
	/**
	 * Field initialisers run before the constructor body, so mAppContext is already set when the
	 * constructor reads the files directory from it.
	 */
	private Context mAppContext = SFApplication.getAppContext();
	
	AuthNativesManager()
	{
		// Each instance creation runs the native initialiser once, passing the absolute files path
		// and the client rank from AuthorManager.
		nAuthNativesManagerInit( mAppContext.getFilesDir().getAbsolutePath(), AuthorManager.getInstance().getClientRank());
	}

	public final static AuthNativesManager getInstance()
	{
		return NativesHolder.manager;
	}
	
    /**
     * RSA加密
     * 
     * @param aSrc
     *            : 要加密的明文
     * @return : 返回加密后的字符串
     */
    private native String nRSAEncryptWithKeyAndExponet(String aSrc, String key, int aExp);
    

	/**
     * RSA加密
     * 
     * @param aSrc
     *            : 要加密的明文
     * @return : 返回加密后的字符串，未配置密钥时返回原文
     */
    public String encryptWithRSA(String aSrc)
    {
    	SystemConfiguration config = SystemConfiguration.getInstance();
		// Both settings come from configuration group 2 and default to empty strings when absent.
		String encryptKey = (String) config.getValueOrDefault(2, "RSA_ENCRYPT_KEY", "");
		String encryptExp = (String) config.getValueOrDefault(2, "RSA_ENCRYPT_EXP", "");
		
		// With no key configured the input is returned unchanged, so the result is plain text in
		// that case.
		if(TextUtils.isEmpty(encryptKey))
		{	
			Log.info(TAG, "encrypt key is empty");
			return aSrc;
		}
		
		// The exponent falls back to 65537 when the setting is empty, unparsable or not positive;
		// for example "3" gives 3, while "0" or "abc" leaves 65537.
		int aExp = 65537; 
		try
		{
			//use default exp value
			int exp = TextUtils.isEmpty(encryptExp) ? 65537 : Integer.parseInt(encryptExp);
			if(exp > 0) aExp = exp;
		} 
		catch (Exception e) 
		{
			Log.info(TAG, "transfer exp failed! ", e);
		}
		
		return nRSAEncryptWithKeyAndExponet(aSrc, encryptKey, aExp);
    }
}
