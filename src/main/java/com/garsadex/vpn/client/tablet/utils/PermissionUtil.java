/*
 * Helpers around Android runtime permissions: deciding whether to show a tip before asking,
 * listing permissions not yet granted, reporting whether any listed permission has no rationale to
 * show, and issuing requests from a Fragment. A private SharedPreferences file named
 * request_permision stores a first-request flag, which checkShowTipDialog writes through putString
 * and reads through getString. Requests go out with code MSG_REQUEST_PERMISSIONS, so the
 * fragment's result handler must match that code. Two paths lead to system settings: the app
 * details page, and the all-files access page reached from the file access dialog.
 */
package com.garsadex.vpn.client.tablet.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PermissionUtil
{
    private static final String TAG = "PermissionUtil";

    public static final String REQUST_PERMISION_SP_NAME = "request_permision";

    public static final String REQUEST_CAMERA_PERMISION_FIRST_key = "request_camera_first";

    // 下面是fragment的请求码
    public static final int MSG_REQUEST_PERMISSIONS = 6;

    public static boolean checkShowTipDialog(Activity topActivity)
    {
        boolean result;

        // getString returns "" for a missing key, so an empty value means no request has been
        // recorded yet; the first call returns true and stores "1", and later calls defer to the
        // rationale check.
        String requstCamera = getString(topActivity, REQUEST_CAMERA_PERMISION_FIRST_key);
        if (requstCamera.isEmpty())
        {
            // 是否首次请求权限
            result = true;
            // 标志位置
            putString(topActivity, REQUEST_CAMERA_PERMISION_FIRST_key, "1");
        }
        else
        {
            // 重新请求
            result = checkShowSystemPermission(topActivity);
        }
        return result;
    }

    private static boolean checkShowSystemPermission(Activity topActivity)
    {
        boolean result;

        String printTag;
        // Permission rationale exists only from API 23 (M); below that, and also when there is no
        // activity, the answer is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (topActivity != null)
            {
                // The rationale is checked for WRITE_EXTERNAL_STORAGE only.
                result =
                    topActivity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                printTag = "shouldShowRequestPermissionRationale result:" + result;
                Log.c(TAG, printTag);
            }
            else
            {
                result = false;
                printTag = "shouldShowRequestPermissionRationale topActivity is null";
                Log.c(TAG, printTag);
            }
        }
        else
        {
            result = false;
            printTag = "shouldShowRequestPermissionRationale SDK_INI:" + Build.VERSION.SDK_INT;
            Log.c(TAG, printTag);
        }

        return result;
    }

    public static void putString(Context context, String key, String value)
    {
        SharedPreferences preferences =
            context.getSharedPreferences(REQUST_PERMISION_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit blocks until the value is written and returns whether it succeeded.
        editor.commit();
    }

    public static String getString(Context context, String key)
    {
        SharedPreferences preferences =
            context.getSharedPreferences(REQUST_PERMISION_SP_NAME, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    public static void gotoAppPermissionManageActivity(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showFileAccessPermissionDialog(final Activity activity, String content)
    {
        // A dialog needs an Activity window, so a null activity returns without showing anything.
        if (null == activity)
        {
            Log.b(TAG, "showFileAccessPermissionDialog failed, invalid activity");
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(content);
        dialogBuilder.setTitle(R.string.file_access_permission_tip);
        dialogBuilder.setPositiveButton(R.string.file_access_permission_setting,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // 跳转到系统设置页面
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    // The package URI makes the all-files access settings page, available from API
                    // 30, open directly for this app.
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(uri);
                    activity.startActivity(intent);

                    dialog.dismiss();
                }
            });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @SuppressLint("NewApi")
    public static List getNotGrantedPermissions(List permissions, Context context)
    {
        List deniedPermissions = new ArrayList();
        // Before API 23, or when the app targets below 23, permissions are granted at install, so
        // an empty list means nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return deniedPermissions;
        }

        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        if (targetSdkVersion < Build.VERSION_CODES.M)
        {
            return deniedPermissions;
        }

        // Keeps input order; any duplicate in the input that is not granted also appears twice in
        // the output.
        Iterator<String> it = permissions.iterator();
        while (it.hasNext())
        {
            String permission = it.next();
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    public static boolean hasNoGrantedPermissionNoShowAagin(Fragment fragment, List permissions)
    {
        // A null list, an empty list, or an API level below 23 all give false.
        if (null == permissions || permissions.isEmpty())
        {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }

        boolean result = false;
        Iterator<String> it = permissions.iterator();
        while (it.hasNext())
        {
            String permission = it.next();
            // Stops at the first permission with no rationale to show and returns true, e.g. [A
            // shows, B does not] gives true after two checks; the result is false only if every
            // permission shows a rationale.
            if (fragment.shouldShowRequestPermissionRationale(permission))
            {
                Log.c(TAG, "permission: " + permission + " should show again");
            }
            else
            {
                Log.c(TAG, "permission: " + permission + " no show again");
                result = true;
                break;
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static void startRequestPermissions(List permissions, Fragment fragment)
    {
        // 请求权限
        String[] permissionsArr = new String[permissions.size()];
        // Copies the list into a presized array; every element must be a String, or toArray throws
        // ArrayStoreException.
        permissions.toArray(permissionsArr);

        fragment.requestPermissions(permissionsArr, MSG_REQUEST_PERMISSIONS);
    }
}
