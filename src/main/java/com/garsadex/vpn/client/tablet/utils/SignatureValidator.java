/*
 * Verifies the app's signing certificate. getSignMd5Str fetches the first signature of this
 * package, encryptionMD5 turns its bytes into a lowercase hexadecimal MD5 digest, and checkSign
 * compares that text, ignoring case, with the stored expected digest.
 */
package com.garsadex.vpn.client.tablet.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureValidator
{
    private static final String TAG = "SignatureValidator";

    private static final String ENCRYPTION_MD5 = "MD5";

    private static final String CHECK_SIGN_STR = "02c3b91ecb5304b2de41a6be56abf60a";

    private Context mContext;

    public SignatureValidator(Context context)
    {
        mContext = context;
    }

    /**
     * @Description:检测签名一致性
     * 
     * @param context
     * 
     * @return boolean
     */
    public static boolean checkSign(Context context)
    {
        // A new validator is built per call only to reach the context-bound lookup.
        SignatureValidator validator = new SignatureValidator(context);
        String hashStr = validator.getSignMd5Str();
        if (CHECK_SIGN_STR.equalsIgnoreCase(hashStr))
        {
            return true;
        }
        else
        {
            Log.c(TAG, "hash str:" + hashStr);
            return false;
        }
    }

    private String getSignMd5Str()
    {
        PackageInfo packageInfo = null;
        try
        {
            packageInfo =
                mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only signatures[0] is hashed; GET_SIGNATURES fills this array with the package's
            // signing certificates.
            byte[] cert = packageInfo.signatures[0].toByteArray();
            String signHashStr = encryptionMD5(cert);

            return signHashStr;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.a(TAG, "getSignMd5Str error", e);
            // Lookup failure returns an empty string instead of throwing.
            return "";
        }
    }

    public static String encryptionMD5(byte[] byteStr)
    {
        StringBuffer sb = new StringBuffer();
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance(ENCRYPTION_MD5);
            messageDigest.reset();
            messageDigest.update(byteStr);
            byte[] bt = messageDigest.digest();
            for (int i = 0; i < bt.length; i++)
            {
                // Each byte is masked to 0-255 and padded to two hex digits, e.g. 0x0A gives "a"
                // and then "0a", so the 16 digest bytes give 32 characters.
                if (Integer.toHexString(0xFF & bt[i]).length() == 1)
                {
                    sb.append("0").append(Integer.toHexString(0xFF & bt[i]));
                }
                else
                {
                    sb.append(Integer.toHexString(0xFF & bt[i]));
                }
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // If MD5 is unavailable, the buffer stays empty and the empty string is returned.
            Log.a(TAG, "encryptionMD5 failed.", e);
        }

        return sb.toString();
    }
}
