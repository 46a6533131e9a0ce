/*
 * Runs the EMM authorization step (type 10). It builds a plist that describes the device, encrypts
 * it through AuthNativesManager and posts it with key_ver 2: to emm_auth.csp during authenticate,
 * or to check_emm.csp from checkEmm. parseEmmResponse reads the decrypted reply, lets
 * AuthorManager adjust the code using the returned random and rank, and hands the outcome to
 * AuthorManager in every case. In the login flow a negative outcome turns the base result into 0
 * and takes its note from AuthorManager.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.xml.XmlParser;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Handle EMM authorization authentication.
 */
public final class EmmAuth extends Authenticator {

    public EmmAuth() {
        super(10);
    }

    /**
     * Throwing lets each null check share the single catch path in its caller.
     */
    private void requireNonNull(Object o) throws AuthException {
        if (o == null) {
            throw new AuthException();
        }
    }

    /**
     * Needs an auth map (lowercase here) with numeric ret, interval, rank and random. Any failure
     * sets the code to -3, while interval and rank keep whatever was parsed before it. For
     * example, a bad rank leaves interval set and rank at -1.
     */
    private AuthResult parseEmmResponse(String result) {

        int errCode = -1;
        int interval = -1;
        int rank = -1;

        try {
            Map tmpMap = XmlParser.parse2(result);
            requireNonNull(tmpMap);
            tmpMap = (Map) tmpMap.get("auth");
            requireNonNull(tmpMap);
            errCode = Integer.parseInt((String) tmpMap.get("ret"));
            interval = Integer.parseInt((String) tmpMap.get("interval"));
            rank = Integer.parseInt((String) tmpMap.get("rank"));
            int random = Integer.parseInt((String) tmpMap.get("random"));

            AuthorCheckResult authorCheckResult = new AuthorCheckResult(random, rank);
            // ret is passed to AuthorManager together with the returned random and rank, and its
            // return value replaces errCode.
            errCode = AuthorManager.getInstance().checkAuthorResult(authorCheckResult, errCode);

        } catch (Exception e) {
            Log.error("AuthorizationAuth", e.getMessage());
            errCode = -3;
        }

        AuthResult authResult = new AuthResult(errCode, interval, rank);
        // Applied even after a failure, so AuthorManager always holds the latest outcome.
        AuthorManager.getInstance().applyAuthResult(authResult);

        return authResult;
    }

    /**
     * Null stays null; otherwise HTML special characters are encoded so a value cannot break the
     * plist markup.
     */
    private static String escapeXml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * Side effect: stores the newly drawn random and the current rank in
     * AuthorManager.authorResult, so each call overwrites the previous pair. user_name comes from
     * AuthorManager.hostUrl, with null sent as an empty string. Only the string fields are
     * escaped; the integers go in through %d.
     */
    private String buildAuthXml() {
        String id = DeviceIdManager.getInstance().getMacMd5();

        // Auth info
        int rank = AuthorManager.getInstance().getClientRankValue();
        String userName = AuthorManager.getInstance().hostUrl;
        String devName = MdmOperation.getDeviceName();
        int random = DeviceIdManager.getInstance().randomInt();

        if (userName == null)
            userName = "";

        AuthorManager.getInstance().authorResult.setResult(random, rank);
        String xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<plist version=\"1.0\">\n" + "<dict>\n" + "<key>mobileid</key>\n"
                        + "<string>%s</string>\n" + "<key>auth_rank</key>\n" + "<integer>%d</integer>\n"
                        + "<key>user_name</key>\n" + "<string>%s</string>\n" + "<key>dev_name</key>\n"
                        + "<string>%s</string>\n" + "<key>random</key>\n" + "<integer>%d</integer>\n"
                        + "</dict></plist>",
                escapeXml(id), rank, escapeXml(userName), escapeXml(devName), random);

        return xml;
    }

    @Override
    protected String sendRequest(String url, Bundle savedInfo) {
        url += "/por/emm_auth.csp" + buildQueryParams();

        @SuppressWarnings("rawtypes")
        Map<String, String> reqContent = new HashMap();
        reqContent.put("key_ver", "2");

        String xml = buildAuthXml();

        // The whole plist is encrypted and sent as the auth_info value alongside key_ver.
        String authInfo = AuthNativesManager.getInstance().nEncryptoData(xml);
        reqContent.put("auth_info", authInfo);

        String cipher = SystemConfiguration.getInstance().getAuthCipher();

        String content;
        try {
            // The request goes through the native manager rather than HttpConnect. An exception
            // returns null, which authenticate records as -1.
            content = AuthNativesManager.getInstance().nRequetAuthorCheck(url, reqContent, "POST", cipher);
        } catch (Exception e) {
            Log.warn("AuthorizationAuth", "Network exception.", e);
            return null;
        }

        return content;
    }

    /**
     * Parses the reply again to reach Auth/AuthInfo, and a missing or empty AuthInfo is passed on
     * as an empty string instead of being skipped. A negative outcome replaces the base result
     * with 0 and the note with AuthorManager's message. A non-negative outcome leaves both as
     * parseResponse set them.
     */
    @Override
    protected void onResponseParsed(String result) {
        try {
            Map tmpMap = XmlParser.parse2(result);
            requireNonNull(tmpMap);
            tmpMap = (Map) tmpMap.get("Auth");
            requireNonNull(tmpMap);

            String authInfo = (String) tmpMap.get("AuthInfo");
            String responseDetail = "";
            if (!TextUtils.isEmpty(authInfo)) {
                responseDetail = AuthNativesManager.getInstance().nDecryptoData(authInfo);
            }

            AuthResult emmAuthorResult = parseEmmResponse(responseDetail);
            if (emmAuthorResult.code < 0) {
                authResult = 0;
                note = AuthorManager.getInstance().getMessageByCode(emmAuthorResult.code);
            }
        } catch (Exception e) {
            Log.error("AuthorizationAuth", e.getMessage());
            // Any exception is logged and leaves the base result unchanged.
            return;
        }
    }

    /**
     * Sends the same payload as the login request, but the whole reply body is decrypted instead
     * of an AuthInfo field. A network failure returns code -4 with interval and rank -1; unlike
     * parse failures, this is not applied to AuthorManager.
     */
    public AuthResult checkEmm() {
        // Get server URL
        String url = getHost() + "/por/check_emm.csp" + buildQueryParams();

        @SuppressWarnings("rawtypes")
        Map<String, String> reqContent = new HashMap();
        reqContent.put("key_ver", "2");

        String xml = buildAuthXml();

        String authInfo = AuthNativesManager.getInstance().nEncryptoData(xml);
        reqContent.put("auth_info", authInfo);

        String cipher = SystemConfiguration.getInstance().getAuthCipher();

        String content;
        try {
            content = AuthNativesManager.getInstance().nRequetAuthorCheck(url, reqContent, "POST", cipher);
        } catch (Exception e) {
            Log.warn("AuthorizationAuth", "Network exception.", e);
            return new AuthResult(-4,-1,-1);
        }

        String responseDetail = AuthNativesManager.getInstance().nDecryptoData(content);

        AuthResult checkResult = parseEmmResponse(responseDetail);
        return checkResult;
    }

}
