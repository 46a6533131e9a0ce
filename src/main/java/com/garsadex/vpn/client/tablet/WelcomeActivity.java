/*
 * Splash screen that decides where the client goes next and then finishes itself. onCreate sets
 * the theme and layout, marks SD card access as available and at once calls startECWithNormalType,
 * which either finishes to hand control back to an existing task or opens ConnectActivity.
 * onComponentInitSuccess sends EMM clients to RcNavActivity and VDI or normal clients down the
 * same ConnectActivity path. detectNetwork can show a no-network or mobile-data dialog, and the
 * dialog buttons continue to ConnectActivity. The lifecycle callbacks report pause, resume and
 * cancel to the optional WorkCallback, and mCanAccessSdCard controls the timer and the logo
 * loading.
 */
package com.garsadex.vpn.client.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.rdp.RdpManager;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.ui.SvpnNotification;
import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.service.work.ClientType;
import com.garsadex.vpn.client.service.work.WorkManager;
import com.garsadex.vpn.client.service.work.callback.WorkCallback;
import com.garsadex.vpn.client.service.work.view.LoadingView;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity {
	private static final String TAG = WelcomeActivity.class.getSimpleName();

	/**
	 * Set by detectNetwork from the active NetworkInfo; onPrepareDialog reads mNetSubType to
	 * choose the 2G or 3G wording.
	 */
	private int mNetType;
	private int mNetSubType;

	/**
	 * Gets onResult(false) on pause, onResult(true) on resume and onCancel when stopping while
	 * finishing; every use is null-checked.
	 */
	private WorkCallback mIECComponent = null;
	private LoadingView mLoadingView = null;
	/**
	 * Gates timer creation in onResume, timer cancellation in onPause and logo loading in onStart;
	 * onCreate sets it true before any of those run.
	 */
	private boolean mCanAccessSdCard = false;

	private Timer mTimer = null;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
	 */
	private static final int DIALOG_NO_NETWORK = 0x1;
	private static final int DIALOG_NO_WIFI = 0x2;
	private ImageView mLogoImage = null;

	/**
	 * Key in this activity's private preferences; when true, the mobile-data dialog is skipped.
	 */
	private static final String PREF_NO_WIFI_HINT = "WelcomeActivity.noWifiHint";

	/**
	 * Public, and kept in step with the window focus by onWindowFocusChanged.
	 */
	public Boolean mHasFocus = false;

	public enum Type {
		PHONE, TABLET
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out, and it finishes the activity and
	 * then exits the process through ProcessUtils.
	 */
	public void showInitFailed() {
		AlertDialog.Builder builder = new Builder(this);
		OnClickListener mBtnClickListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				WelcomeActivity.this.finish();
				ProcessUtils.exit(WelcomeActivity.this);
			}
		};

		builder.setTitle(R.string.client_name)
				.setMessage(R.string.ec_loadfailed_exit_text)
				.setPositiveButton(android.R.string.ok, mBtnClickListener);
		builder.setCancelable(false).create().show();
	}

	/**
	 * Same flow as showInitFailed with a different message: OK finishes the activity and then
	 * exits the process.
	 */
	public void showAWorkUninstalledDialog() {
		AlertDialog.Builder builder = new Builder(this);
		OnClickListener mBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WelcomeActivity.this.finish();
				ProcessUtils.exit(WelcomeActivity.this);
			}
		};

		builder.setTitle(R.string.client_name)
				.setMessage(R.string.no_awork_msg)
				.setPositiveButton(android.R.string.ok, mBtnClickListener);
		builder.setCancelable(false).create().show();
	}


	/**
	 * Returns at once in VDI mode. With no connected network it shows DIALOG_NO_NETWORK, on Wi-Fi
	 * it goes straight on, and on mobile data it shows DIALOG_NO_WIFI unless the hint was turned
	 * off. Where a dialog is shown, its buttons make the next move.
	 */
	private void detectNetwork() {
		Log.i(TAG, "detectNetwork..............................................................");
		if (WorkManager.getInstance().isVdiMode()) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info == null || !info.isConnected()) {
			Log.i(TAG, "Detected network type: None.");
			showDialog(DIALOG_NO_NETWORK);
			return;
		}

		/* known network type */
		mNetType = info.getType();
		mNetSubType = info.getSubtype();
		if (mNetType == ConnectivityManager.TYPE_WIFI) {
			Log.i(TAG, "Detected network type: Wifi.");
		} else {
			/* check for network type */
			String subTypeStr;
			// Only GPRS and EDGE count as 2G here; any other mobile subtype, LTE for example, is
			// logged with " (3G)".
			if (mNetSubType == TelephonyManager.NETWORK_TYPE_GPRS
					|| mNetSubType == TelephonyManager.NETWORK_TYPE_EDGE) {
				subTypeStr = " (2G)";

			} else {
				subTypeStr = " (3G)";
			}

			Log.i(TAG, "Detected network type: " + info.getSubtypeName() + subTypeStr);

			// getPreferences uses a file private to this activity, so the no-wifi hint flag is
			// stored apart from other preferences.
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			Boolean noWifiHint = pref.getBoolean(PREF_NO_WIFI_HINT, false);

			if (!noWifiHint) {
				showDialog(DIALOG_NO_WIFI);
				return;
			}
		}

		// Reached on Wi-Fi, or on mobile data once the user has asked not to see the hint again.
		nextActivity();
	}

	/**
	 * VDI mode initialises RdpManager with the application context before dispatch, so the RDP
	 * manager does not hold on to this short-lived activity.
	 */
	public void onComponentInitSuccess(ClientType type) {
		if (WorkManager.getInstance().isVdiMode()) {
			RdpManager.getInstance().init(getApplicationContext());
		}

		Log.i(TAG, "Component init success. type:" + type);
		switch (type) {
			case EMM:
				startECWithEMMType();
				break;
			case VDI:
			case NORMAL:
				startECWithNormalType();
				break;
		}
	}

	/**
	 * Finishing here takes the splash screen off the back stack.
	 */
	final void nextActivity() {
		Intent intent = new Intent(this, ConnectActivity.class);
		startActivity(intent);
		finish();
	}

	private void startECWithEMMType() {
		Log.i(TAG, "Start ec with emm type.");
		SvpnNotification.setActivityClass(WelcomeActivity.class);
		// The five integers are passed as raw resource identifiers, unchanged.
		SvpnNotification.setResources(2131099886, 2131099885, 2131492992,
				2131493016, 2131492881);

		gotoResourceActivity();
	}

	private void gotoResourceActivity() {
		Intent i = new Intent(this, RcNavActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Returns true, and finishes, when this activity is not the root of its task and was started
	 * by a launcher MAIN intent. The existing task then comes to the front instead of a second
	 * stack growing on top of it. Callers must stop when it returns true.
	 */
	private boolean fixIntent() {
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& action != null && action.equals(Intent.ACTION_MAIN)) {
				Log.i(TAG, "Detected vulnerable new task, finish to go back to the previous task.");
				finish();
				return true;
			}
		}
		return false;
	}

	private void startECWithNormalType() {
		Log.i(TAG, "Start ec with normal type.");

		if (fixIntent()) {
			return;
		}

		/* start ConnectActivity without a transition animation */
		Intent intent = new Intent(this, ConnectActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The static AutologinActivity flags are cleared before ConnectActivity starts.
		AutologinActivity.AutoBoot = false;
		AutologinActivity.dingtalkAuth = false;
		startActivity(intent);
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Because startECWithNormalType runs here, the activity normally finishes while it is still
	 * being created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setTheme must run before setContentView for the theme to apply to the inflated
			// layout.
			setTheme(android.R.style.Theme_Material_NoActionBar);
		}
		mCanAccessSdCard = true;
		setContentView(R.layout.activity_welcome);
		startECWithNormalType();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// onCreateDialog runs once per id, and the managed dialog is cached after that; per-show
		// text is set in onPrepareDialog.
		Dialog retDialog = null;
		OnClickListener dialogClickListener = null;
		OnClickListener dialogCancelClickListener = null;
		AlertDialog.Builder builder = null;

		switch (id) {
			case DIALOG_NO_NETWORK:
				dialogClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WelcomeActivity.this.nextActivity();
					}
				};

				// Cancel also goes on to ConnectActivity and then opens the wireless settings over
				// it, so returning from settings lands there.
				dialogCancelClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WelcomeActivity.this.nextActivity();
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
					}
				};

				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_info)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.dialog_no_network)
						.setCancelable(false)
						.setPositiveButton(R.string.dialog_ok, dialogClickListener);
				retDialog = builder.setNegativeButton(R.string.dialog_cancel,
						dialogCancelClickListener).create();

				break;
			case DIALOG_NO_WIFI:
				/* inflate dialog view from 'res/layout/dialog_no_wifi.xml' */
				LayoutInflater factory = LayoutInflater.from(this);
				View noWifiView = factory.inflate(R.layout.dialog_no_wifi, null);

				final CheckBox box = (CheckBox) noWifiView.findViewById(R.id.check_box_no_wifi);
				dialogClickListener = new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A checked box stores true, so later launches on mobile data skip this
						// dialog. An unchecked box stores false.
						Boolean noWifiHint = box.isChecked();

						SharedPreferences pref = getPreferences(MODE_PRIVATE);
						Editor editor = pref.edit();
						editor.putBoolean(PREF_NO_WIFI_HINT, noWifiHint);
						editor.apply();

						WelcomeActivity.this.nextActivity();
					}
				};
				// Like the no-network dialog, cancel goes on to ConnectActivity and then opens the
				// wireless settings.
				dialogCancelClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WelcomeActivity.this.nextActivity();
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
					}
				};

				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_info)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(noWifiView)
						.setCancelable(false)
						.setPositiveButton(R.string.dialog_ok, dialogClickListener);
				retDialog = builder.setNegativeButton(R.string.dialog_cancel,
						dialogCancelClickListener).create();
				break;
			default:
				return null;
		}
		return retDialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The component is told to pause first. When mCanAccessSdCard is set, the timer created in
	 * onResume is then cancelled, purged and dropped.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// in onPause, pause the component init
		if (mIECComponent != null) {
			mIECComponent.onResult(false);
		}

		if (!mCanAccessSdCard) {
			// no timer was created
			return;
		}
		mTimer.cancel();
		mTimer.purge();
		mTimer = null;
	}

	/**
	 * A subtype above NETWORK_TYPE_EDGE shows "3G": GPRS (1) and EDGE (2) give "2G", while UMTS
	 * (3) gives "3G". The checkbox is unchecked on every show because the dialog instance is
	 * reused.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_NO_WIFI) {
			String netModeStr = (mNetSubType > TelephonyManager.NETWORK_TYPE_EDGE) ?
					"3G" : "2G";

			String noWifiHintStr = String.format(getString(R.string.dialog_nowifi_hint),
					netModeStr);
			((TextView) dialog.findViewById(R.id.text_no_wifi)).setText(noWifiHintStr);
			((CheckBox) dialog.findViewById(R.id.check_box_no_wifi)).setChecked(false);
		}

	}

	/**
	 * Resumes the component, then schedules a single task 2000 ms later that posts a Runnable to
	 * the UI thread. A new Timer is made on each resume to pair with the cancel in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume...");

		if (mIECComponent != null) {
			mIECComponent.onResult(true);
		}

		if (!mCanAccessSdCard) {
			// no timer is created
			return;
		}

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				WelcomeActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		};
		mTimer = new Timer();
		mTimer.schedule(task, 2000);
	}

	/**
	 * The logo is loaded on each start, so a custom logo written to internal storage shows up when
	 * the activity next becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (!mCanAccessSdCard) {
			return;
		}

		mLogoImage = (ImageView) findViewById(R.id.logoImage);
		applyLogo(this, mLogoImage);
	}

	/**
	 * onCancel fires only for a real finish, not for a stop caused by another activity covering
	 * this one.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (isFinishing()) {
			Log.i(TAG, "is finishing...");
			if (mIECComponent != null) {
				mIECComponent.onCancel();
			}
		}
	}

	/**
	 * Reads the "CustomLogo" preferences. When "logoCustom" is false it shows the bundled logo;
	 * otherwise it decodes "logoCustom.png" from internal storage. On any exception it clears
	 * "logoMd5" and "logoCustom", so the next start goes straight to the default, and shows the
	 * bundled logo.
	 */
	private void applyLogo(Context mContext, ImageView mImageView) {
		if (mImageView == null) {
			Log.e(TAG, "Imageview is null");

			return;
		}
		SharedPreferences pref = mContext.getSharedPreferences("CustomLogo",
				Context.MODE_PRIVATE);
		Resources res = mImageView.getResources();
		if (!pref.getBoolean("logoCustom", false)) {
			mImageView.setImageDrawable(res.getDrawable(R.drawable.logo_bitmap));
			return;
		}
		try (FileInputStream fis = mContext.openFileInput("logoCustom.png")) {
			Bitmap bmp = BitmapFactory.decodeStream(fis);
			mImageView.setImageBitmap(bmp);
		} catch (Exception e) {
			e.printStackTrace();
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("logoMd5", "");
			edit.putBoolean("logoCustom", false);
			edit.apply();
			mImageView.setImageDrawable(res.getDrawable(R.drawable.logo_bitmap));
			Log.e(TAG, "custom logo: logoImage file not found.");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.i(TAG, "onWindowFocusChanged hasFocus is :" + hasFocus);
		this.mHasFocus = hasFocus;
	}

	/**
	 * The LoadingView is created once and reused; each call adds it over the content, full width
	 * and centred, with a 200-pixel top margin.
	 */
	public void showLoadingView() {
		Log.i(TAG, "showLoadingView...");
		if (mLoadingView == null) {
			mLoadingView = new LoadingView(this);
			mLoadingView.setMessage(getString(R.string.loading));
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.topMargin = 200;
		addContentView(mLoadingView, params);

	}

	/**
	 * Hands this activity to the given AWorkManager as the context for opening its work area.
	 */
	public void startAWorkToWorkArea(AWorkManager aWorkManager) {
		aWorkManager.startWorkArea(this);
	}

}
