/*
 * Full-screen activity that shows the app_lock layout for a package and app pair passed in its
 * launch extras, and closes itself when a matching close broadcast arrives. onCreate reads the two
 * extras into mPackageName and mAppName and registers a receiver for the CLOSE_APPLOCK action. The
 * receiver compares the broadcast's extras with those fields and, on a match, posts MSG_CLOSE to
 * mHandler, which finishes the activity. Pressing back opens the home screen instead of returning
 * to the previous task. The receiver is registered in onCreate and unregistered in onDestroy, so
 * the two calls stay paired over the activity's life.
 */
package com.garsadex.vpn.client.tablet.mdm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;

public class AppLock extends Activity
{
    private static final String TAG = "AppLock";

    String mPackageName;

    String mAppName;

    private static final int MSG_CLOSE = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so finish() runs there even though a broadcast triggers it.
     */
    Handler mHandler = new Handler()
                     {
                         @Override
                         public void handleMessage(Message msg)
                         {
                             if (msg.what == MSG_CLOSE)
                             {
                                 finish();
                             }
                         }
                     };

    private BroadcastReceiver mPackageLegalReceiver = new BroadcastReceiver()
                                                  {
                                                      @Override
                                                      public void onReceive(Context context, Intent intent)
                                                      {
                                                          Bundle bundle = intent.getExtras();
                                                          String pkgName = bundle.getString("AppPolicy.LockPackage");
                                                          String appName = bundle.getString("AppPolicy.LockApp");
                                                          // The activity closes only when both the package and
                                                          // the app name equal the ones it was opened for, so
                                                          // a broadcast meant for a different locked app
                                                          // leaves this screen up.
                                                          if (pkgName.equals(mPackageName) && appName.equals(mAppName))
                                                          {
                                                              mHandler.sendEmptyMessage(MSG_CLOSE);
                                                          }
                                                      }
                                                  };

    @Override
    public void onBackPressed()
    {
        // Starts the home screen instead of using the default back behaviour, which would reveal
        // the app underneath the lock, and then finishes.
        Intent mHomeIntent = new Intent();
        mHomeIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mHomeIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock);
        Log.error(TAG, "onCreate");

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mPackageName = bundle.getString("AppPolicy.LockPackage");
        mAppName = bundle.getString("AppPolicy.LockApp");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garsadex.vpn.client.service.intent.action.CLOSE_APPLOCK");
        // From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so other
        // apps cannot deliver this action to it. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(mPackageLegalReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mPackageLegalReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(mPackageLegalReceiver);
        super.onDestroy();
    }
}
