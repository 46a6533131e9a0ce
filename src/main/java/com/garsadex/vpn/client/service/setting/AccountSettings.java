/*
 * Answers account capability questions and carries out two account changes. The static checks read
 * "Other.*" flags from the Conf section of SystemConfiguration (type 3) and combine them, checking
 * AD status first. getTel reads the cached phone number from SettingCache. changeTel and
 * changePassword POST form fields through DataManager.request and read the reply as a plain
 * decimal status; they return -1 when there is no reply or the body is not all digits. Only a
 * successful phone change writes anything back: it updates the cached number and persists it with
 * saveTwfid, so later getTel calls return the new value.
 */
package com.garsadex.vpn.client.service.setting;

import java.util.HashMap;
import java.util.Map;

import com.garsadex.vpn.client.service.data.DataManager;

public class AccountSettings {

    /**
     * True unless "Other.isPubUser" is "1".
     */
    public static boolean isPubUser() {
        SystemConfiguration s = SystemConfiguration.getInstance();
        String str = (String)s.getValue(3,
                "Other.isPubUser");
        if (str == null || !str.equals(SystemConfiguration.flagYes)) {
            return true;
        }
        return false;
    }

    /**
     * True unless "Other.isExtern" is "1".
     */
    public static boolean isExtern() {
        SystemConfiguration s = SystemConfiguration.getInstance();
        String str = (String)s.getValue(3,
                "Other.isExtern");
        if (str == null || !str.equals(SystemConfiguration.flagYes)) {
        	return true;
        }
        return false;
    }

    /**
     * @return true if "Other.isaduser" is "1"
     */
    public static boolean isAdUser() {
        SystemConfiguration s = SystemConfiguration.getInstance();
        String str = (String)s.getValue(3,
                "Other.isaduser");
        if (str != null && str.equals(SystemConfiguration.flagYes)) {
        	return true;
        }
        
        return false;
    }

    /**
     * @return true if "Other.adenablechgpwd" is "1"
     */
    public static boolean isAdChangePasswordEnabled() {
        SystemConfiguration s = SystemConfiguration.getInstance();
        String str = (String)s.getValue(3,
                "Other.adenablechgpwd");
        if (str != null && str.equals(SystemConfiguration.flagYes)) {
        	return true;
        }
        return false;
    }

    /**
     * @return the configured password change tip for AD users
     */
    public static String getAdChangePasswordTip() {
        SystemConfiguration s = SystemConfiguration.getInstance();
        String str = (String)s.getValue(3,
                "Other.adchgpwdtip");
        return str;
    }

    /**
     * AD users follow the AD setting; other users need the user checks and
     * "Other.chg_pwd_enable" set to "1".
     */
    public static boolean canChangePassword() {
        // AD status decides first: for AD users only the AD flag counts, and the isPubUser,
        // isExtern and chg_pwd_enable checks are never evaluated.
        if (isAdUser()) {
            return isAdChangePasswordEnabled();
        }
        if (isPubUser() && isExtern()) {
            SystemConfiguration s = SystemConfiguration.getInstance();
            String str = (String)s.getValue(3,
                    "Other.chg_pwd_enable");
            if (str != null && str.equals(SystemConfiguration.flagYes)) {
            	return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Never for AD users; otherwise both "Other.chg_phone_enable" and
     * "Other.auth_sms" must be "1".
     */
    public static boolean canChangeTel() {
        if (isAdUser()) {
            return false;
        }

        // Besides the two flags, isPubUser must also hold here; isExtern is not consulted for
        // phone changes.
        if (isPubUser()) {
            SystemConfiguration s = SystemConfiguration.getInstance();
            String str = (String)s.getValue(3,
                    "Other.chg_phone_enable");
            // A missing chg_phone_enable returns before auth_sms is even read.
            if (str == null) {
                return false;
            }
            String authMethod = (String)s.getValue(3,
                    "Other.auth_sms");
            if (str.equals(SystemConfiguration.flagYes) && authMethod != null
                    && authMethod.equals(SystemConfiguration.flagYes)) {
            	return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @return the stored phone number, or "" if none
     */
    public static String getTel() {
        SettingCache s = SettingCache.getInstance();

        String tel = (String)s.getSetting("twfid.tel");

        // Both null and empty map to "", so callers never receive null.
        if (tel == null || tel.length() == 0) {
        	return "";
        }
        return tel;
    }

    /**
     * Returns 0 on success and -1 otherwise; a nonzero server code is not passed through, unlike
     * changePassword.
     */
    public int changeTel(String tel) {
        Map t = new HashMap();
        t.put("newtel", tel);

        String res = (String)DataManager.getInstance().request("/por/changetelnum.csp?type=cs",
                t, "POST");

        if (res == null) {
        	return -1;
        }
        // trim drops surrounding whitespace, and the two replaceAll calls also remove any CR or LF
        // left inside, so a reply of "0\r\n" becomes "0".
        res = res.trim();
        res = res.replaceAll("\\r", "");
        res = res.replaceAll("\\n", "");
        // Only all-digit replies are parsed; a sign or extra text gives -1, and a digit run beyond
        // int range makes parseInt throw NumberFormatException.
        if (res.matches("^\\d+$")) {
            int r = Integer.parseInt(res);
            if (r == 0 ) {
                SettingCache s = SettingCache.getInstance();
                // The cached number changes only after the server reports 0, and saveTwfid then
                // persists it.
                s.putSetting("twfid.tel", (Object)tel);
                s.saveTwfid();
                return r;
            }
        }
        return -1;
    }

    /**
     * Sends the new password as newpsw and the old one as pripsw, and returns the server's numeric
     * code unchanged, or -1 for no reply or a body that is not all digits.
     */
    public int changePassword(String new_pwd, String old_pwd) {
        Map t = new HashMap();
        t.put("newpsw", new_pwd);
        t.put("pripsw", old_pwd);
        String res = (String)DataManager.getInstance().request("/por/changepwd.csp?cknote=0&type=cs",
                t, "POST");

        if (res == null) {
        	return -1;
        }
        res = res.trim();
        res = res.replaceAll("\\r", "");
        res = res.replaceAll("\\n", "");

        if (res.matches("^\\d+$")) {
            return Integer.parseInt(res);
        }
        return -1;
    }
}
