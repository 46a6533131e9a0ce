/*
 * Holds raw string values describing the last login and turns them into display text when read.
 * The setters store values as given and return this, so calls can be chained. The getters trim
 * each value and turn numeric codes into labels through the nested enums LoginType, LoginResult
 * and OSType. A missing or unparseable code falls back to that enum's none or invalid member,
 * whose label is empty. The two time fields hold seconds since the epoch and are shown as
 * formatted local time, while toString prints the raw stored values.
 */
package com.garsadex.vpn.client.tablet.setting.sec;

import android.text.TextUtils;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.tablet.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WebSecLoginInfo
{
    // 登录结果
    private String lastLoginRes;
    // 最后登录时间,以秒为单位的时间戳
    private String lastLoginTime;
    // 最后登录的方式
    private String lastLoginType;
    // 最后登录设备操作系统类型
    private String lastOSType;
    // 最后登录的IP
    private String lastLoginIp;
    // 最后登录失败的次数
    private String lastLoginFails;
    // 最后登录成功的时间
    private String lastLoginSuccTime;

    // 登录信息的键名
    public static final String LAST_LOGIN_RES = "LastLoginRes";
    /**
     * toString uses these same key names as the labels in front of each raw value.
     */
    public static final String LAST_LOGIN_TIME = "LastLoginTime";
    public static final String LAST_LOGIN_TYPE = "LastLoginType";
    public static final String LAST_OS_TYPE = "LastOsType";
    public static final String LAST_LOGIN_IP = "LastLoginIp";
    public static final String LAST_LOGIN_FAILS = "LastLoginFails";
    public static final String LAST_LOGIN_SUCC_TIME = "LastLoginSuccTime";

    public static final String WEB_SEC_LOGIN = "WebSecLogin";
    public static final String HISTORY_LOGIN_URL = "/por/history_login.csp";

    public WebSecLoginInfo()
    {
    }

    public String getLastLoginFails()
    {
        // Trims the returned copy only and leaves the field as it was; null gives an empty string.
        return lastLoginFails == null ? "" : lastLoginFails.trim();
    }

    public String getLastLoginIp()
    {
        // Null passes through untouched, which avoids calling trim on null. The trimmed value is
        // written back, so a later toString shows it trimmed.
        lastLoginIp = lastLoginIp == null ? lastLoginIp : lastLoginIp.trim();
        return TextUtils.isEmpty(lastLoginIp) ? "" : lastLoginIp;
    }

    public String getLastLoginRes()
    {
        lastLoginRes = lastLoginRes == null ? lastLoginRes : lastLoginRes.trim();
        if (TextUtils.isEmpty(lastLoginRes))
        {
            // An empty or missing result maps to LOGIN_NONE, whose message is an empty string.
            return LoginResult.toMessage(LoginResult.LOGIN_NONE);
        }
        int res = LoginResult.LOGIN_NONE.intValue();
        try
        {
            // For example, "1" maps to LOGIN_SUCCESS, giving code 1 and the success string
            // resource. "7" or "abc" throws inside this try, so res stays -1 and the message is
            // empty.
            res = LoginResult.valueOf(Integer.parseInt(lastLoginRes)).intValue();
        }
        catch (Exception e)
        {
            // do nothing
        }
        // res always comes from an enum member here, so the second lookup inside toMessage cannot
        // throw.
        return LoginResult.toMessage(res);
    }

    public String getLastLoginSuccTime()
    {
        // Like the other getters, this writes the trimmed value back into the field.
        lastLoginSuccTime = lastLoginSuccTime == null ? lastLoginSuccTime : lastLoginSuccTime.trim();
        if (TextUtils.isEmpty(lastLoginSuccTime))
            return "";

        long loginSuccTime = 0L;
        try
        {
            // If parsing fails, the value stays 0, so the result is the formatted epoch instant
            // rather than an empty string.
            loginSuccTime = Long.parseLong(lastLoginSuccTime);
        }
        catch (Exception e)
        {
            // do nothing
        }
        // Seconds are converted to milliseconds for Date; for example, "1000" becomes 1000000 ms.
        Date date = new Date(loginSuccTime * 1000);
        // A new formatter is built on each call, and it renders in the device's default locale and
        // time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }

    public String getLastLoginTime()
    {
        lastLoginTime = lastLoginTime == null ? lastLoginTime : lastLoginTime.trim();
        if (TextUtils.isEmpty(lastLoginTime))
            return "";

        long loginTime = 0L;
        try
        {
            // Parses and formats exactly as getLastLoginSuccTime does: an unparseable value gives
            // 0, which prints the epoch instant.
            loginTime = Long.parseLong(lastLoginTime);
        }
        catch (Exception e)
        {
            // do nothing
        }
        Date date = new Date(loginTime * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }

    public String getLastLoginType()
    {
        lastLoginType = lastLoginType == null ? lastLoginType : lastLoginType.trim();
        if (TextUtils.isEmpty(lastLoginType))
        {
            // An empty type maps to LOGIN_TYPE_INVALID, whose label is empty.
            return LoginType.toMessage(LoginType.LOGIN_TYPE_INVALID);
        }
        int type = LoginType.LOGIN_TYPE_INVALID.intValue();
        try
        {
            // For example, "2" gives LOGIN_TYPE_EC and the label "EasyConnect". "9" throws in
            // valueOf, so type stays 5 and the label is empty.
            type = LoginType.valueOf(Integer.parseInt(lastLoginType)).intValue();
        }
        catch (Exception e)
        {
            // do nothing
        }
        return LoginType.toMessage(type);
    }

    public String getLastOSType()
    {
        lastOSType = lastOSType == null ? lastOSType : lastOSType.trim();
        if (TextUtils.isEmpty(lastOSType))
        {
            return OSType.toMessage(OSType.OS_TYPE_INVALID);
        }
        int osType = OSType.OS_TYPE_INVALID.intValue();
        try
        {
            // For example, "5" gives "iOS". A non-numeric value or one outside 1 to 6 keeps code
            // 6, whose label is empty.
            osType = OSType.valueOf(Integer.parseInt(lastOSType)).intValue();
        }
        catch (Exception e)
        {
            // do nothing
        }
        return OSType.toMessage(osType);
    }

    /**
     * Setters store the value with no trimming or checks; all cleanup happens in the getters.
     * Returning this allows chained calls.
     */
    public WebSecLoginInfo setLastLoginFails(String lastLoginFails)
    {
        this.lastLoginFails = lastLoginFails;
        return this;
    }

    public WebSecLoginInfo setLastLoginIp(String lastLoginIp)
    {
        this.lastLoginIp = lastLoginIp;
        return this;
    }

    public WebSecLoginInfo setLastLoginRes(String lastLoginRes)
    {
        this.lastLoginRes = lastLoginRes;
        return this;
    }

    public WebSecLoginInfo setLastLoginSuccTime(String lastLoginSuccTime)
    {
        this.lastLoginSuccTime = lastLoginSuccTime;
        return this;
    }

    public WebSecLoginInfo setLastLoginTime(String lastLoginTime)
    {
        this.lastLoginTime = lastLoginTime;
        return this;
    }

    public WebSecLoginInfo setLastLoginType(String lastLoginType)
    {
        this.lastLoginType = lastLoginType;
        return this;
    }

    public WebSecLoginInfo setLastOSType(String lastOSType)
    {
        this.lastOSType = lastOSType;
        return this;
    }

    @Override
    public String toString()
    {
        // Prints the raw fields, so an unset field shows as "null". Fields already trimmed by a
        // getter appear trimmed.
        return String.format(Locale.getDefault(),
                "%s:%s, %s:%s, %s:%s, %s:%s, %s:%s, %s:%s, %s:%s", LAST_LOGIN_RES,
                lastLoginRes, LAST_LOGIN_TIME, lastLoginTime, LAST_LOGIN_TYPE, lastLoginType,
                LAST_OS_TYPE, lastOSType, LAST_LOGIN_IP, lastLoginIp, LAST_LOGIN_FAILS,
                lastLoginFails, LAST_LOGIN_SUCC_TIME, lastLoginSuccTime);
    }

    /**
     * enum:登录类型 <ul> <li>1: WEB </li> <li>2: EasyConnect</li> <li>3: aWork</li> </ul>
     *
     */
    public enum LoginType
    {
        /**
         * Numeric codes 1 to 5 must stay in step with the switch in valueOf(int), which is the
         * only path from a code to a member.
         */
        LOGIN_TYPE_WEB(1),
        LOGIN_TYPE_EC(2),
        LOGIN_TYPE_AWORK(3),
        LOGIN_TYPE_EASYAPP(4),
        LOGIN_TYPE_INVALID(5);

        private int m_value;

        private LoginType(int type)
        {
            m_value = type;
        }

        public int intValue()
        {
            return m_value;
        }

        /**
         * This int lookup sits beside the enum's built-in valueOf(String). Any code outside 1 to 5
         * throws IllegalArgumentException, which the getters above catch.
         */
        public static LoginType valueOf(int type)
        {
            switch (type)
            {
                case 1:
                    return LOGIN_TYPE_WEB;
                case 2:
                    return LOGIN_TYPE_EC;
                case 3:
                    return LOGIN_TYPE_AWORK;
                case 4:
                    return LOGIN_TYPE_EASYAPP;
                case 5:
                    return LOGIN_TYPE_INVALID;
                default:
                    throw new IllegalArgumentException("LoginType invalid, value is " + type);
            }
        }

        /**
         * Throws for unknown codes, because it goes through valueOf.
         */
        public static String toMessage(int value)
        {
            return toMessage(valueOf(value));
        }

        /**
         * Both LOGIN_TYPE_INVALID and the default branch give an empty label, so an unknown type
         * shows as blank.
         */
        public static String toMessage(LoginType type)
        {
            switch (type)
            {
                case LOGIN_TYPE_WEB:
                    return "WEB";
                case LOGIN_TYPE_EC:
                    return "EasyConnect";
                case LOGIN_TYPE_AWORK:
                    return "aWork";
                case LOGIN_TYPE_EASYAPP:
                    return "EasyApp";
                case LOGIN_TYPE_INVALID:
                    return "";
                default:
                    return "";
            }
        }
    }

    /**
     * enum:登录结果 <ul> <li>-1: 无登录 </li> <li>0: 登录失败</li> <li>1: 登录成功</li> </ul>
     *
     */
    public enum LoginResult
    {
        /**
         * Code -1 means no login is recorded; the getter also uses it as the fallback for bad
         * input.
         */
        LOGIN_NONE(-1),
        LOGIN_FAIL(0),
        LOGIN_SUCCESS(1);

        private int m_value;

        private LoginResult(int type)
        {
            m_value = type;
        }

        public int intValue()
        {
            return m_value;
        }

        /**
         * Only -1, 0 and 1 are accepted; any other value throws.
         */
        public static LoginResult valueOf(int type)
        {
            switch (type)
            {
                case -1:
                    return LOGIN_NONE;
                case 0:
                    return LOGIN_FAIL;
                case 1:
                    return LOGIN_SUCCESS;
                default:
                    throw new IllegalArgumentException("LoginResult invalid, value is " + type);
            }
        }

        public static String toMessage(int value)
        {
            return toMessage(valueOf(value));
        }

        /**
         * The fail and success labels are read from string resources through the application
         * context, so that context must be available when these are called.
         */
        public static String toMessage(LoginResult type)
        {
            switch (type)
            {
                case LOGIN_NONE:
                    return "";
                case LOGIN_FAIL:
                    return SFApplication.getAppContext().getString(R.string.sec_login_fail);
                case LOGIN_SUCCESS:
                    return SFApplication.getAppContext().getString(R.string.sec_login_success);
                default:
                    return "";
            }
        }
    }

    public enum OSType
    {
        /**
         * Codes 1 to 6 must match the cases in valueOf(int) below. Code 6 is the fallback whose
         * label is empty.
         */
        OS_TYPE_WINDOWS(1),
        OS_TYPE_MAC(2),
        OS_TYPE_LINUX(3),
        OS_TYPE_ANDROID(4),
        OS_TYPE_IOS(5),
        OS_TYPE_INVALID(6);

        private int m_value;

        private OSType(int type)
        {
            m_value = type;
        }

        public int intValue()
        {
            return m_value;
        }

        /**
         * Throws IllegalArgumentException for any code outside 1 to 6, because it goes through
         * valueOf.
         */
        public static String toMessage(int value)
        {
            return toMessage(valueOf(value));
        }

        public static String toMessage(OSType type)
        {
            switch (type)
            {
                case OS_TYPE_WINDOWS:
                    return "Windows";
                case OS_TYPE_MAC:
                    return "Mac";
                case OS_TYPE_LINUX:
                    return "Linux";
                case OS_TYPE_ANDROID:
                    return "Android";
                case OS_TYPE_IOS:
                    return "iOS";
                case OS_TYPE_INVALID:
                    return "";
                default:
                    return "";
            }
        }

        /**
         * This lookup is placed after toMessage, but the order does not matter in Java. An unknown
         * code throws instead of returning OS_TYPE_INVALID.
         */
        public static OSType valueOf(int type)
        {
            switch (type)
            {
                case 1:
                    return OS_TYPE_WINDOWS;
                case 2:
                    return OS_TYPE_MAC;
                case 3:
                    return OS_TYPE_LINUX;
                case 4:
                    return OS_TYPE_ANDROID;
                case 5:
                    return OS_TYPE_IOS;
                case 6:
                    return OS_TYPE_INVALID;
                default:
                    throw new IllegalArgumentException("OSType invalid, value is " + type);
            }
        }
    }
}
