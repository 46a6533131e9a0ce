/*
 * Splash screen that waits two seconds after each resume, checks the active network, and then
 * hands over to ConnectActivity, sometimes showing a no-network or mobile-data notice first. When
 * launched with a data URI, nextActivity parses it into public static fields (server address, user
 * name and password, or a code and redirect URL when a vpn query parameter is present) and sets
 * bootstage and AutoBoot, which other classes can read after this screen has finished. The timer
 * created in onResume is cancelled in onPause, so the check only runs while the screen is in
 * front. Dialogs use the legacy showDialog, onCreateDialog and onPrepareDialog mechanism.
 */
package com.garsadex.vpn.client.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.ui.SvpnNotification;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class AutologinActivity extends Activity {
    /**
     * Preference key recording whether the user ticked the box on the mobile-data notice; stored
     * in this activity's private preferences.
     */
    private static final String PREF_NO_WIFI_HINT = "WelcomeActivity.noWifiHint";
    private static final int DIALOG_NO_NETWORK = 1;
    private static final int DIALOG_NO_WIFI = 2;
    private static final String TAG = "AutologinActivity";
    /**
     * Set by detectNetwork; mNetSubType is read again by onPrepareDialog to label the connection
     * 2G or 3G.
     */
    private int mNetType;
    private int mNetSubType;

    private Timer mTimer = null;
    private ImageView mLogoImage = null;

    /**
     * Query parameter names looked for in the launch URI; a vpn parameter switches parsing to the
     * code and redirect URL path.
     */
    private static final String DINGDING_VPN_KEY = "vpn";
    private static final String DINGDING_CODE_KEY = "code";
    private static final String DINGDING_URL_KEY = "url";

    /**
     * Filled by nextActivity from the launch URI; being static, the values stay in place for the
     * whole process after this activity finishes.
     */
    public static String serverIP;
    public static String usrname;
    public static String password;
    public static String code;
    public static String redirectUrlString;
	// 标志是否钉钉认证
    public static boolean dingtalkAuth;
	// 标志自动登陆进程
    public enum status {notaoto, FromAuto, FromCon, FromAuth, FromRes}
    /**
     * Starts as notaoto and becomes FromAuto once a launch URI with a non-empty path has been
     * parsed.
     */
    public static status bootstage = status.notaoto;
	// 标志是否带参数启动
    public static boolean AutoBoot = false;
	public static boolean ecHasLogin;
    
    /**
     * Shows the custom logo saved as logoCustom.png in app-private storage when the CustomLogo
     * preferences flag it, otherwise the bundled logo.
     */
    public static void applyLogo(Context context, ImageView image) {
        SharedPreferences preference = context.getSharedPreferences("CustomLogo", MODE_PRIVATE);

        boolean hascustom = preference.getBoolean("logoCustom", false);

        if (!hascustom) {
            image.setImageDrawable(image.getResources().getDrawable(R.drawable.logo));
            return;
        }

        // Any failure opening or decoding the file clears the flag and the stored logoMd5, so
        // later calls go straight to the bundled logo.
        try {
            InputStream logoStream = context.openFileInput("logoCustom.png");
            Bitmap logoBitmap;
            try {
                logoBitmap = BitmapFactory.decodeStream(logoStream);
            } finally {
                logoStream.close();
            }
            image.setImageBitmap(logoBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            SharedPreferences.Editor editor = preference.edit();
            editor.putString("logoMd5", "");
            editor.putBoolean("logoCustom", false);
            editor.commit();
            image.setImageDrawable(image.getResources().getDrawable(R.drawable.logo));
            Log.w(TAG, "custom logo: logoImage file not found.");
        }
    }

    /**
     * Decides what follows the splash: no connected network shows the no-network dialog, a
     * non-Wi-Fi network shows the mobile notice unless it was already confirmed, and anything else
     * goes straight to nextActivity; the dialog buttons also end in nextActivity.
     */
    final void detectNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            Log.i(TAG, "Detected network type: None.");
            showDialog(DIALOG_NO_NETWORK);
            return;
        }

        mNetType = netInfo.getType();
        mNetSubType = netInfo.getSubtype();
        if (mNetType == ConnectivityManager.TYPE_WIFI) {
            Log.i(TAG, "Detected network type: Wifi.");
        } else {
            // Used only for the log: GPRS and EDGE are tagged 2G and every other mobile subtype
            // 3G, so an LTE connection is logged as "LTE (3G)".
            String netSubtypeName =
                    netInfo.getSubtypeName() + (mNetSubType == TelephonyManager.NETWORK_TYPE_GPRS
                            || mNetSubType == TelephonyManager.NETWORK_TYPE_EDGE ? " (2G)" : " (3G)");
            Log.i(TAG, "Detected network type: " + netSubtypeName);
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            boolean hasConfirm = pref.getBoolean(PREF_NO_WIFI_HINT, false);
            if (!hasConfirm) {
                showDialog(DIALOG_NO_WIFI);
                return;
            }
        }

        nextActivity();
    }

	/**
	 * finish() only schedules the close, so onCreate still runs its remaining setup after this
	 * returns.
	 */
	private void fixIntent() {
    	if (!isTaskRoot()) {//判断当前Activity 是否为Task的根，如果因为新的intent导致启动该activity，则在根activity任务栈会不一致，应退出当前Activity
    		Intent intent = getIntent();
    		String action = intent.getAction();
    		if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
    				&& action != null && action.equals(Intent.ACTION_MAIN)) {//判断当前activity是否为启动时的标准Activity
    			Log.i(TAG, "Detected vulnerable new task, finish to go back to the previous task.");
    			finish();
    		}
    	}
	}

    final void nextActivity() {
        final Intent intent = new Intent(this, ConnectActivity.class);
        intent.addFlags(0x00010000);
        Uri data = getIntent().getData();
        if (data != null) {
            String UriPath = data.getPath();
            if (UriPath!= null && !UriPath.equals("")) {
            	String[] urlParam;
            	int httpsFlag;
                // httpsFlag is 0 for https and 1 otherwise; it is only used to put the matching
                // scheme back in front of the host below.
                if (UriPath.contains("https://")) {
                    urlParam = (UriPath.replace("https://","")).split("/");
                    httpsFlag = 0;
                } else {
                    urlParam = (UriPath.replace("http://","")).split("/");
                    httpsFlag = 1;
                }
                Log.i("dev test","UriPathlen = " + urlParam.length);

        		// Query parameters come from the whole URI, but this branch is reached only when
        		// the path check above has passed.
        		if (data.getQueryParameter(DINGDING_VPN_KEY) != null) { // 钉钉传入
        			serverIP = data.getQueryParameter(DINGDING_VPN_KEY);
        			code = data.getQueryParameter(DINGDING_CODE_KEY);
        			redirectUrlString = data.getQueryParameter(DINGDING_URL_KEY);
        			dingtalkAuth = true;
        			Log.i(TAG, "vpn is " + serverIP);
        			Log.i(TAG, "code received: " + (code != null));
        		} else {
                    // Path segments are positional: index 1 is the server, 2 the user name and 3
                    // the password. The password is taken only when there are exactly four
                    // segments, and missing segments leave the fields null.
                    serverIP = urlParam.length>=2 ? urlParam[1] : null;
                    usrname = urlParam.length>=3 ? urlParam[2] : null;
                    password = urlParam.length==4 ? urlParam[3] : null;
                    if (serverIP != null) {
                        serverIP = (httpsFlag==0 ? "https://" : "http://") + serverIP;
                    }
        		}

                // Set in both branches whenever the URI had a non-empty path.
                bootstage = status.FromAuto;
                AutoBoot = true;
            }
        }
        startActivity(intent);
		if (dingtalkAuth) { // 外部登录
			// Drops the switch animation for launches that came in with a vpn parameter.
			overridePendingTransition(0, 0);
		}
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	fixIntent();
        // The loading layout must be set here because onStart looks up the logo view in it.
        setContentView(R.layout.loading);

        SvpnNotification.setLaunchActivity(AutologinActivity.class);
        SvpnNotification.setResources(R.drawable.ic_action_eye_white,
                R.drawable.about_icon, R.string.click_to_perch,
                R.string.ecv_is_running_text, R.drawable.app_icon);
    }

    /**
     * Builds each dialog once per id for showDialog; any other id returns null. Both dialogs share
     * a negative button that continues to ConnectActivity and then opens the system wireless
     * settings, while the positive button only continues, the no-Wi-Fi one after saving its
     * checkbox.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        DialogInterface.OnClickListener listener = null;
        AlertDialog.Builder builder = null;

        switch (id) {
        case DIALOG_NO_NETWORK:
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.no_network)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlgIf, int whichBtn) {
                                    nextActivity();
                                }
                            });
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlgIf, int whichBtn) {
                    // nextActivity runs first, so ConnectActivity is started before the settings
                    // screen, which then opens on top of it.
                    nextActivity();
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    intent.setFlags(0x00010000);
                    startActivity(intent);
                }
            };
            break;

        case DIALOG_NO_WIFI:
            LayoutInflater inflater = LayoutInflater.from(AutologinActivity.this);
            View noWifiHint = inflater.inflate(R.layout.dialog_no_wifi, null);
            // Kept final so the OK listener can read the box's state at the moment of the click.
            final CheckBox cb = (CheckBox) noWifiHint.findViewById(R.id.check_box_no_wifi);
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(noWifiHint)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlgIf, int whichBtn) {
                                    boolean checked = cb.isChecked();
                                    SharedPreferences pref = getPreferences(MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    // Saving false keeps the notice for the next launch; saving
                                    // true makes detectNetwork skip it.
                                    editor.putBoolean(PREF_NO_WIFI_HINT, checked);
                                    editor.commit();
                                    nextActivity();
                                }
                            });
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlgIf, int whichBtn) {
                    nextActivity();
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    intent.setFlags(0x00010000);
                    startActivity(intent);
                }
            };
            break;

        default:
            dialog = null;
            break;
        }

        // builder is null only for unknown ids, which then return a null dialog.
        if (builder != null) {
            builder.setNegativeButton(R.string.dialog_what, listener);
            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * Cancels the pending network check so detectNetwork never runs while the screen is paused;
     * onResume makes a new Timer because a cancelled one cannot be scheduled again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mTimer.cancel();
        mTimer.purge();
        mTimer = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_NO_WIFI:
            // Compares subtype numbers with EDGE: GPRS (1), EDGE (2) and UNKNOWN (0) give 2G,
            // while UMTS (3) and higher give 3G.
            String netType = mNetSubType > TelephonyManager.NETWORK_TYPE_EDGE ? "3G" : "2G";
            String dialogMessage = String.format(getString(R.string.no_wifi), netType);
            TextView tvMessage = (TextView) dialog.findViewById(R.id.text_no_wifi);
            tvMessage.setText(dialogMessage);
            CheckBox cb = (CheckBox) dialog.findViewById(R.id.check_box_no_wifi);
            cb.setChecked(false);
            break;

        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TimerTask checkTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        detectNetwork();
                    }
                });
            }
        };
        mTimer = new Timer();
        mTimer.schedule(checkTask, 2000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLogoImage = (ImageView) this.findViewById(R.id.global);
        applyLogo(this, mLogoImage);
    }
}
