/*
 * Runs one login step against the server and records what the server says should happen next.
 * createForType picks a subclass from a numeric method code. authenticate sends the subclass's
 * request to the host that was cached when the object was built, then turns the reply into a
 * result code. parseResponse copies the reply's Auth element into the protected fields, records
 * MDM support in MdmConfig and, when the next step is type 7, stores TOTP settings in SettingCache
 * before the onResponseParsed hook runs. The getters only mean something after authenticate has
 * returned. fetchLoginBundle and logout are separate requests to the same host.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;

import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.xml.XmlParser;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.util.HashMap;
import java.util.Map;

/**
 * Base Authenticator class, define public interface.
 *
 */
public abstract class Authenticator {

    /**
     * Returns null for any code not listed, so callers must check the result; for example
     * createForType(3) and createForType(8) both yield null.
     */
    public static Authenticator createForType(int type) {
        switch (type) {
            case -1:
                return new EmptyAuth();
            case 1:
                return new PasswordAuth();
            case 2:
                return new SmsAuth();
            case 0:
                return new CertAuth();
            case 7:
                return new TokenAuth();
            case 6:
                return new RadiusAuthProvider();
            case 11:
                return new DingtalkCodeAuthProvider();
            case 10:
                return new EmmAuth();
            case 5:
                Log.debug(TAG, "DKeyAuth");
                return new DKeyAuth();
            default:
                break;
        }

        return null;
    }

    /**
     * The host is read once from the global setting here, so a later change to that setting does
     * not reach an existing instance. curAuthType starts as the subclass's own code and may later
     * be replaced by the server's CurAuth value.
     */
    public Authenticator(int authType) {
        host = (String) SettingCache.getInstance().getGlobal("global_host");
        curAuthType = authType;
    }

    public final String getHost() {
        return host;
    }

    // Sends the request with the necessary parameters to the given host,
    // returns the response text.
    protected abstract String sendRequest(String url, Bundle savedInfo);

    /**
     * Needs a root map holding an Auth map with a numeric Result; anything else sets authResult to
     * -2. Fields are assigned in order, so a failure partway keeps the earlier assignments. For
     * example, a non-numeric NextAuth leaves Result and Note stored and nextAuthType at the -1 it
     * was just reset to.
     */
    protected void parseResponse(String result) {

        try {
            Map tmpMap = XmlParser.parse2(result);
            if (tmpMap == null) {
                throw new InvalidResponseException();
            }

            tmpMap = (Map) tmpMap.get("Auth");
            if (tmpMap == null) {
                throw new InvalidResponseException();
            }

            // A missing Result reaches parseInt as null, which throws NumberFormatException and so
            // also yields -2.
            authResult = Integer.parseInt((String) tmpMap.get("Result"));

            if (tmpMap.containsKey("Note")) {
                note = (String) tmpMap.get("Note");
            } else {
                note = "";
            }

            // CurAuth is optional; without it the constructor's type, or the value from an earlier
            // reply, is kept.
            if (tmpMap.containsKey("CurAuth")) {
                curAuthType = Integer.parseInt((String) tmpMap.get("CurAuth"));
            }

            // Reset before reading, so a reply without NextAuth reports -1 instead of the previous
            // round's next type.
            nextAuthType = -1;
            if (tmpMap.containsKey("NextAuth")) {
                nextAuthType = Integer.parseInt((String) tmpMap.get("NextAuth"));
            }

            // SmsIsStillValid and ChallengeMsg are only written when present, so an absent key
            // keeps the previous value (false and null on a fresh instance).
            if (tmpMap.containsKey("SmsIsStillValid")) {
                smsStillValid = tmpMap.get("SmsIsStillValid").equals("1");
            }

            if (tmpMap.containsKey("ChallengeMsg")) {
                challengeMsg = (String) tmpMap.get("ChallengeMsg");
            }

            // Only a value that parses to 1 means supported. Any other number, or an absent key,
            // stores "no", so every reply that gets this far refreshes the flag.
            if (tmpMap.containsKey("SuportMDM")) {
                if (1 == Integer.parseInt((String) tmpMap.get("SuportMDM"))) {
                    // supported
                    MdmConfig.setProperty("supportMDM", "yes");
                } else {
                    // not supported
                    MdmConfig.setProperty("supportMDM", "no");
                }
            } else {
                MdmConfig.setProperty("supportMDM", "no");
            }

            Log.info(TAG, "CUR_AUTH_TYPE = " + curAuthType + "| NEXT_AUTH_TYPE " + nextAuthType);
            // fetch totp settings from server current authentication flow
            if (nextAuthType == 7) {
                // Only runs when the server names type 7, the TokenAuth code, as the next step.
                applyTotpSettings(tmpMap);
            }

            // The hook runs only after a successful parse. It receives the raw reply text and may
            // override authResult and note, as EmmAuth does.
            onResponseParsed(result);

        } catch (NumberFormatException | InvalidResponseException e) {
            Log.warn(TAG, "Invalid result field.", e);
            // -2 marks an unreadable reply. This is distinct from the -1 (no reply) and 100 (PIN
            // error) that authenticate sets.
            authResult = -2;
        }
    }

    /**
     * The subtype is stored even when null, so it overwrites the old value. The status is stored
     * only for a "totp" subtype, and the six detail values only when the status is "Unbind"; both
     * checks ignore case. Each detail may be null if the reply lacks it, and the issuer key is
     * lowercase, unlike the others.
     */
    private void applyTotpSettings(Map<String, String> tmpMap) {
        String subType = tmpMap.get("NextServiceSubType");
        SettingCache.getInstance().putSetting("settings.token.subtype", (Object)subType);

        if (subType != null && subType.equalsIgnoreCase("totp")) {
            String status = tmpMap.get("TotpStatus");
            SettingCache.getInstance().putSetting("settings.token.totp.status", (Object)status);

            if (status != null && status.equalsIgnoreCase("Unbind")) {
                SettingCache.getInstance().putSetting("settings.token.totp.user", (Object)tmpMap.get("User"));
                SettingCache.getInstance().putSetting("settings.token.totp.secret", (Object)tmpMap.get("Secret"));
                SettingCache.getInstance().putSetting("settings.token.totp.period", (Object)tmpMap.get("Period"));
                SettingCache.getInstance().putSetting("settings.token.totp.digits", (Object)tmpMap.get("Digits"));
                SettingCache.getInstance().putSetting("settings.token.totp.algorithm", (Object)tmpMap.get("Algorithm"));
                SettingCache.getInstance().putSetting("settings.token.totp.issuer", (Object)tmpMap.get("issuer"));
            }
        }
    }

    /**
     * Empty by default; called only at the end of a successful parseResponse.
     */
    protected void onResponseParsed(String result) {
    }

    /**
     *
     * @return the auth result
     */
    public int authenticate(Bundle loginBundle) {
        // All operations involve network and may block the current thread, so it
        // is necessary to run them in a separate background thread.

        String response = sendRequest(host, loginBundle);
        Log.info(TAG, "authenticate result received = " + (response != null));

        // A null reply gives -1, and the literal "pinError" gives 100 without any parsing. In both
        // cases nextAuthType keeps its previous value (0 on a fresh instance), so the SMS check
        // below depends on earlier state.
        if (response == null) {
            authResult = -1;
        } else if (response.equals("pinError")) {
            authResult = 100;
        } else {
            parseResponse(response);
        }

        // In sms-auth case, some specified parameters should be fetched first.
        int nextAuth = getNextAuthType();
        // Types 2 and 3 both fetch SMS settings into SettingCache. The fetch's return code is not
        // used, so a failed fetch does not change authResult.
        if (nextAuth == 2 || nextAuth == 3) {
            SmsAuth.fetchSmsSettings(this);
        }

        return authResult;
    }

    public final int getCurAuthType() {
        return curAuthType;
    }

    public final int getResult() {
        return authResult;
    }

    public final String getNote() {
        return note;
    }

    public final int getNextAuthType() {
        return nextAuthType;
    }

    public final boolean isSmsStillValid() {
        return smsStillValid;
    }

    public final String getChallengeMsg() {
        return challengeMsg;
    }

    /**
     * @category Account-related operations
     */
    public final Bundle fetchLoginBundle() {
        // Returns null when the GET throws or returns null. Otherwise it returns five booleans,
        // each true only when the server value is exactly "1"; a missing key defaults to "0" and
        // so becomes false.
        Bundle bundle = new Bundle();

        // The url would be used to fetch infos like auto-logined or password-saved,
        // etc.
        String u = host + "/por/login_auth.csp";
        @SuppressWarnings("rawtypes")
        Map<String, String> reqContent = new HashMap();
        HttpConnect conn = new HttpConnect();

        reqContent.put("mobileid",
                DeviceIdManager.getInstance().getMacMd5());
        String result;
        try {
            result = conn.requestStringWithURL(u, reqContent, "GET", /* no cipher */
                    null);
        } catch (Exception e) {
            Log.warn(TAG, "Network exception.", e);
            return null;
        }

        if (result == null) {
            return null;
        }

        // Each '&' is replaced by '#' before the text is loaded as config map 2 of the shared
        // SystemConfiguration, so an '&' inside a value also becomes '#'.
        result = result.replace("&", "#");

        String enableautologin;
        String enablesavepwd;
        String rndImg;
        String Anonymous;
        String deny_normal_user;
        String enablethirdpartycert;
        String certcodetype;

        SystemConfiguration sc = SystemConfiguration.getInstance();
        // Every read below uses the same map index 2, from the singleton that was just loaded.
        sc.loadConfigMap(2, result);

        enableautologin = (String) sc.getValueOrDefault(2,
                "enableautologin", "0");
        enablesavepwd = (String) sc.getValueOrDefault(2, "enablesavepwd", "0");
        rndImg = (String) sc.getValueOrDefault(2, "RndImg", "0");
        Anonymous = (String) sc.getValueOrDefault(2, "Anonymous", "0");
        deny_normal_user = (String) sc.getValueOrDefault(2, "Deny_normal_user", "0");
        enablethirdpartycert = (String)sc.getValueOrDefault(2, "enablethirdpartycert", "0");         
        certcodetype = (String)sc.getValueOrDefault(2, "certcodetype", "UTF-8");
        // The flag is inverted on the way in: PKCS12Cert gets true when enablethirdpartycert is
        // "0", whether set that way or absent. The charset falls back to UTF-8.
        PKCS12Cert.setCertCharset(certcodetype, enablethirdpartycert.equals("0"));
        
        bundle.putBoolean("enableautologin", enableautologin.equals("1"));
        bundle.putBoolean("enablesavepwd", enablesavepwd.equals("1"));
        bundle.putBoolean("RndImg", rndImg.equals("1"));
        bundle.putBoolean("Anonymous", Anonymous.equals("1"));
        // forceAnonymous is taken from the server's Deny_normal_user key, not from a key of the
        // same name.
        bundle.putBoolean("forceAnonymous", deny_normal_user.equals("1"));

        return bundle;
    }

    /**
     * The reply is discarded and network errors are only logged, so the caller cannot tell whether
     * the logout reached the server.
     */
    public final void logout() {
        // Send POST to logout.csp
        String u = host + "/por/logout.csp";
        HttpConnect conn = new HttpConnect();
        try {
            conn.requestStringWithURL(u, /* no params */null, "POST", /* no cipher */
                    null);
        } catch (Exception e) {
            Log.warn(TAG, "Network exception.", e);
        }
    }

    /**
     * Starts with '?', so callers append it straight after a path that has no query. The id and
     * version are inserted as they are, without URL encoding.
     */
    protected final String buildQueryParams() {
        return String.format(
                "?type=cs&dev=android-phone&emm=ec&mobileid=%s&ver=%s",
                DeviceIdManager.getInstance().getMacMd5(),
                MdmOperation.getVersionName());

    }

    private static final String TAG = "Authentication";

    protected String host;

    /**
     * Written by authenticate and parseResponse, and possibly by subclasses; read through the
     * final getters.
     */
    protected int curAuthType;
    protected int authResult;
    protected String note;
    protected int nextAuthType;
    protected boolean smsStillValid;
    protected String challengeMsg;
}
