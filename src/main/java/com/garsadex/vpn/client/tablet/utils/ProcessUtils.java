/*
 * Process-wide controls: a full shutdown that cancels the notification, stops background work,
 * finishes every live activity and ends the process. It also provides an integrity gate that fails
 * when XposedManager detects injection, a restart back to WelcomeActivity, and storage of the
 * disclaimer agreement in a private preference file named Disclaimer.
 */
package com.garsadex.vpn.client.tablet.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.ui.SvpnNotification;
import com.garsadex.vpn.client.service.work.WorkManager;
import com.garsadex.vpn.client.service.work.ActivityStackManager;
import com.garsadex.vpn.client.tablet.WelcomeActivity;

import java.util.List;

/**
 * Description: 进程工具类
 */
public class ProcessUtils
{
    private static final String TAG = "ProcessUtils";

    private static final String DISCLAIMER = "Disclaimer";

    public static final String DISCLAIMER_KEY = "AgreeDisclaimerValue";

    /**
     * Synchronized on the class, so concurrent exit calls run one after another; the steps run in
     * this order so that activities are finished before AppUtils.exitProcess(0).
     */
    public static synchronized void exit(Context con)
    {
        SvpnNotification psvpnNotification = new SvpnNotification(con.getApplicationContext());
        psvpnNotification.cancelNotification();
        WorkManager.getInstance().stopWork();

        List acts = ActivityStackManager.getInstance().getActivityList();
        Log.c(TAG, "Activity stack:" + acts);
        for (Activity act : (List<Activity>) acts)
        {
            // Skips null entries and activities already finishing, so finish is not called twice
            // on the same activity.
            if (act != null && !act.isFinishing())
            {
                Log.c(TAG, "Finish: " + act.getClass().getSimpleName());
                act.finish();
            }
        }

        AppUtils.exitProcess(0);
    }

    public static boolean accessCheck(Context con)
    {
        // Returns false when injection is detected and true otherwise, so callers read true as
        // passing.
        if (XposedManager.isInject(con))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static void restartECToEntry(Context context)
    {
        AppUtils.restartApp(context, WelcomeActivity.class);
    }

    public static void putAgreeDisclaimerValue(Context context, String key, Boolean value)
    {
        // Writes under any key, but getAgreeDisclaimerValue reads only DISCLAIMER_KEY; passing a
        // null Boolean throws NullPointerException on unboxing.
        SharedPreferences preferences = context.getSharedPreferences(DISCLAIMER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * @Description: 获取用户是否同意了免责声明
     * 
     * @return boolean
     */
    public static boolean getAgreeDisclaimerValue()
    {
        SharedPreferences preferences =
            SFApplication.getAppContext().getSharedPreferences(DISCLAIMER, Context.MODE_PRIVATE);
        // Defaults to false until an agreement has been stored under DISCLAIMER_KEY.
        return preferences.getBoolean(DISCLAIMER_KEY, false);
    }
}
