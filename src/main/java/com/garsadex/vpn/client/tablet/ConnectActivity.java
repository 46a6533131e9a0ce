/*
 * Runs the pre-login screen in stages: onCreate calls init() at once if the disclaimer was agreed,
 * and otherwise posts to the decor view so the work runs after the window is attached. init() asks
 * for any missing runtime permissions through a dialog and a callback. onAllPermissionsGranted()
 * then either fills the address and checks the network, or auto-clicks connect when
 * AutologinActivity.AutoBoot is set. A connect click stores the address in SettingCache and starts
 * a LineSelector, which reports back through selectLineError and selectLineSuccess. Every dialog
 * is shown by id through showDialog and built in onCreateDialog, while entryDisclaimerPage opens
 * DisclaimerFragment and the fragment's dismissal reopens the disclaimer popup.
 */
package com.garsadex.vpn.client.tablet;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.auth.DeviceIdManager;
import com.garsadex.vpn.client.service.line.LineSelectListener;
import com.garsadex.vpn.client.service.line.LineSelector;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.about.DisclaimerFragment;
import com.garsadex.vpn.client.tablet.about.DisclaimerFragment$TYPE;
import com.garsadex.vpn.client.tablet.resource.BaseAuthActivity;
import com.garsadex.vpn.client.tablet.utils.IRequestPermissionCallback;
import com.garsadex.vpn.client.tablet.utils.PermissionUtil;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The connect screen: the first-run disclaimer, the permission requests, the VPN address with its history,
 * and the connection to the gateway (line selection, module check, login options) up to the authentication screen;
 * its menu opens the about and log dialogs and the certificate management.
 */
public class ConnectActivity extends BaseAuthActivity implements View.OnClickListener, LineSelectListener {
	private static final String TAG = "ConnectActivity";

	/**
	 * Ids for showDialog and onCreateDialog. Each must stay distinct, because the activity caches
	 * one dialog per id and onCreateDialog switches on it.
	 */
	static final int DIALOG_EMPTY_REPLY = 2;
	static final int DIALOG_NO_LINE = 3;
	static final int DIALOG_VERSION_LOW = 4;
	static final int DIALOG_MODULE_FAILED = 5;
	static final int DIALOG_UPDATE = 6;
	static final int DIALOG_ADDRESS_HISTORY = 7;
	static final int DIALOG_CONNECTING = 9;
	static final int DIALOG_DINGTALK_FAILED = 11;
	static final int DIALOG_CLIENT_REFUSED = 12;
	static final int DIALOG_NO_NETWORK = 13;
	static final int DIALOG_NO_WIFI = 14;

	/** Where the gateway serves its module list, below the selected line. */
	static final String MODULE_PATH = "/com/module.xml";

	/**
	 * The runtime permissions init() checks as one group. They are copied into a new ArrayList
	 * before the check, since Arrays.asList gives a fixed-size list.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList(
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

	/**
	 * The disclaimer popup stored by openTabletPopupWindow; it is null until the first call and
	 * replaced on each later one.
	 */
	PopupWindow mDisclaimerTabletPopup;
	Context mContext;
	AsyncTask<Void, Void, Integer> mUpdateTask;
	/**
	 * Extras copied into the AuthActivity intent by gotoAuthActivity; when null the intent carries
	 * none.
	 */
	Bundle authBundle;
	/**
	 * Selector for the current connect attempt; each click of the connect button replaces it.
	 */
	LineSelector line;

	private EditText mAddressEdit;
	/**
	 * Set only when init() finds permissions missing; onRequestPermissionsResult ignores every
	 * result while it is null.
	 */
	private IRequestPermissionCallback mPermissionCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.connect);

		mAddressEdit = (EditText) findViewById(R.id.vpn_address_edit);
		mAddressEdit.setOnKeyListener(new ConnectActivityClosure9(this));
		findViewById(R.id.btnWelcomeOK).setOnClickListener(this);
		findViewById(R.id.vpn_address_dropdown).setOnClickListener(new ConnectActivity$VpnAddressDropdownListener(this));

		// Clearing AutoBoot keeps onAllPermissionsGranted from clicking connect again by itself
		// after the user cancelled authentication.
		if (getIntent().getBooleanExtra("Activity-Cancel", false)) {
			Log.info(TAG, "back from a cancelled authentication.");
			AutologinActivity.AutoBoot = false;
		}

		// When not yet agreed, the posted runnable runs only after onCreate returns and the decor
		// view is attached, so a popup can be anchored to it.
		if (ProcessUtils.getAgreeDisclaimerValue()) {
			init();
		} else {
			getWindow().getDecorView().post(new ConnectActivityClosure5(this));
		}
	}

	/** Start-up once the disclaimer is agreed: the permissions, then the address. */
	final void init() {
		List notGranted = PermissionUtil.getNotGrantedPermissions(new ArrayList<String>(PERMISSIONS), this);
		// Nothing missing means no dialog at all and straight on to the address step.
		if (notGranted.isEmpty()) {
			onAllPermissionsGranted();
			return;
		}
		// The callback is in place before the dialog can lead to a request, so the result always
		// finds it.
		mPermissionCallback = new ConnectActivityClosure24(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.dialog_info).setCancelable(false);
		// When checkShowTipDialog is true, the request hint is shown and its OK handler gets the
		// missing list; otherwise the settings hint is shown. Both share one cancel handler, and
		// the builder is not cancelable, so a button must be chosen.
		if (PermissionUtil.checkShowTipDialog(this)) {
			builder.setMessage(R.string.permission_request_hint)
					.setPositiveButton(R.string.dialog_ok, new ConnectActivityClosure25(this, notGranted))
					.setNegativeButton(R.string.dialog_cancel, new ConnectActivityClosure26(this));
		} else {
			builder.setMessage(R.string.permission_setting_hint)
					.setPositiveButton(R.string.dialog_ok, new ConnectActivityClosure27(this))
					.setNegativeButton(R.string.dialog_cancel, new ConnectActivityClosure26(this));
		}
		builder.create().show();
	}

	final void startRequestPermissions(List permissions) {
		// The request code is what onRequestPermissionsResult matches. toArray with an empty array
		// returns a String[] sized to the list.
		requestPermissions((String[]) permissions.toArray(new String[0]), PermissionUtil.MSG_REQUEST_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PermissionUtil.MSG_REQUEST_PERMISSIONS || mPermissionCallback == null) {
			return;
		}
		// Rechecks the permissions that were asked instead of reading grantResults, so the result
		// counts as granted only if every asked one is granted now; for example storage granted
		// but phone state denied goes to onSomePermissionsDenied.
		if (PermissionUtil.getNotGrantedPermissions(Arrays.asList(permissions), this).isEmpty()) {
			mPermissionCallback.onSomePermissionsGranted();
		} else {
			mPermissionCallback.onSomePermissionsDenied();
		}
	}

	final void onAllPermissionsGranted() {
		// Entries are used as addresses, and the first one becomes the default.
		ArrayList addresses = SettingCache.getInstance().getSortedUserNames();
		// Auto boot fills the saved server address and clicks connect programmatically, skipping
		// the history default and the network check.
		if (AutologinActivity.AutoBoot && AutologinActivity.serverIP != null) {
			mAddressEdit.setText(AutologinActivity.serverIP);
			findViewById(R.id.btnWelcomeOK).performClick();
			return;
		}
		// The history entry is used only when the field is still empty, so text already in it is
		// kept.
		if (!addresses.isEmpty() && mAddressEdit.getText().length() == 0) {
			mAddressEdit.setText((String) addresses.get(0));
		}
		detectNetwork();
	}

	private void detectNetwork() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A null or disconnected network shows the no-network dialog. A connected non-Wi-Fi
		// network shows the no-Wi-Fi dialog unless the flag is true in this activity's private
		// preferences. On Wi-Fi, no dialog is shown.
		if (info == null || !info.isConnected()) {
			showDialog(DIALOG_NO_NETWORK);
		} else if (info.getType() != ConnectivityManager.TYPE_WIFI
				&& !getPreferences(0).getBoolean("WelcomeActivity.noWifiHint", false)) {
			showDialog(DIALOG_NO_WIFI);
		}
	}

	final void gotoAppPermissionManageActivity() {
		PermissionUtil.gotoAppPermissionManageActivity(this);
	}

	/** Connect: the address typed goes into the history, then the line to it is selected. */
	@Override
	public void onClick(View v) {
		String addr = mAddressEdit.getText().toString().trim();
		// The address is trimmed, so whitespace alone counts as empty and stops before anything is
		// saved.
		if (addr.length() == 0) {
			Toast.makeText(this, R.string.vpnclient_setting_address_empty_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		SettingCache cache = SettingCache.getInstance();
		// The address and the time in milliseconds are saved before connecting, so even a failed
		// attempt is remembered.
		cache.putGlobal("global_url", addr);
		cache.putSetting("settings.lastLoginTime", System.currentTimeMillis());
		cache.saveSettings();

		showDialog(DIALOG_CONNECTING);
		line = new LineSelector().createHandler();
		// The listener is set before the task is executed.
		line.setListener(this);
		new ConnectActivityClosure14(this, addr).execute();
	}

	@Override
	public void selectLineError(int errorCode) {
		Log.warn(TAG, "select line error:" + errorCode);
		// Handling goes through runOnUiThread, so this callback may arrive on any thread.
		runOnUiThread(new ConnectActivityClosure13(this, errorCode));
	}

	@Override
	public void selectLineSuccess(String url) {
		Log.info(TAG, "line selected:" + url);
		SettingCache cache = SettingCache.getInstance();
		// One line URL is stored under all five keys. twfid.logout is reset to false before
		// saveTwfid. The task then gets the URL plus MODULE_PATH, so host H becomes
		// H/com/module.xml.
		cache.putGlobal("global_host", url);
		cache.putGlobal("global_host_domain", url);
		cache.putSetting("twfid.host", url);
		cache.putSetting("twfid.realLine", url);
		cache.putSetting("twfid.logout", false);
		cache.saveTwfid();
		new ConnectActivityClosure11(this, url + MODULE_PATH).execute();
	}

	final void updateOrGoOut(int status) {
		// The device id manager gets the application context, which outlives this activity, before
		// the status is handed to a new thread.
		DeviceIdManager.getInstance().init(getApplicationContext());
		new ConnectActivityClosure12(this, status).start();
	}

	final void processUpdate() {
		showDialog(DIALOG_UPDATE);
	}

	final void gotoUpdate() {
		// Opens the global_host value saved by selectLineSuccess with ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) SettingCache.getInstance().getGlobal("global_host"))));
	}

	final void gotoAuthActivity() {
		Intent intent = new Intent(this, AuthActivity.class);
		if (authBundle != null) {
			intent.putExtras(authBundle);
		}
		startActivity(intent);
		// finish() takes this screen off the back stack once authentication starts.
		finish();
	}

	final void doOfflineClick() {
		// The offline flag is set before AuthActivity is started.
		SettingCache.getInstance().setOfflineLogin(true);
		gotoAuthActivity();
	}

	final void exit() {
		// runOnUiThread lets this be called from a worker thread.
		runOnUiThread(new ConnectActivityClosure7(this));
	}

	final void exitApp() {
		// Finishes this activity first, then ends the process through ProcessUtils.
		finish();
		ProcessUtils.exit(this);
	}

	/**
	 * Works on the activity passed in rather than on this, and builds a new popup on every call.
	 */
	public final void openTabletPopupWindow(ConnectActivity activity) {
		View view = LayoutInflater.from(activity).inflate(R.layout.pop_tablet, null);
		String agreement = getString(R.string.user_agreement_title);
		String privacy = getString(R.string.privacy_policy_title);
		String text = getString(R.string.disclaimer_content, agreement, privacy);
		SpannableString span = new SpannableString(text);
		// indexOf marks the first occurrence of each title in the formatted text.
		// disclaimer_content must contain both placeholders, since an index of -1 would make
		// setSpan fail.
		int at = text.indexOf(agreement);
		span.setSpan(new ConnectActivityClosure(activity), at, at + agreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		at = text.indexOf(privacy);
		span.setSpan(new ConnectActivityClosure2(activity), at, at + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView content = (TextView) view.findViewById(R.id.disclaimer_text);
		content.setText(span);
		// Without LinkMovementMethod, the clickable spans get no taps.
		content.setMovementMethod(LinkMovementMethod.getInstance());
		view.findViewById(R.id.disclaimer_agree).setOnClickListener(new ConnectActivityClosure4(activity));
		view.findViewById(R.id.disclaimer_disagree).setOnClickListener(new ConnectActivityClosure3(activity));

		// Not focusable; the size wraps the inflated layout.
		PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popup.setOnDismissListener(new ConnectActivityClosure6(activity));
		activity.mDisclaimerTabletPopup = popup;
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		// Dims the whole window to half opacity behind the popup.
		activity.setBackgroundAlpha(0.5f);
	}

	final void closePopupWindow(PopupWindow popup) {
		// Does nothing for null or an already dismissed popup.
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	final void entryDisclaimerPage(DisclaimerFragment$TYPE type) {
		// The fragment tag is the enum name, for example PRIVACY_POLICY.
		DisclaimerFragment.newInstance(type).show(getFragmentManager(), type.name());
	}

	final void setBackgroundAlpha(float alpha) {
		// Window alpha runs from 0 (fully transparent) to 1 (opaque).
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = alpha;
		getWindow().setAttributes(params);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pre_login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			new AboutDialog().show(getFragmentManager(), "about_dialog");
			return true;
		} else if (item.getItemId() == R.id.menu_cert_manage) {
			startActivity(new Intent(this, CertManageActivity.class));
			return true;
		}
		// Items other than about and certificate management go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// One builder serves the alert cases; the progress and history cases build their own
		// dialogs.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.dialog_info).setCancelable(false);
		switch (id) {
			case DIALOG_CONNECTING:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.connecting));
				progress.setCancelable(false);
				return progress;
			case DIALOG_ADDRESS_HISTORY:
				final ConnectActivity$VpnAddressAdapter adapter = new ConnectActivity$VpnAddressAdapter(this);
				ListView list = new ListView(this);
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
						mAddressEdit.setText((String) adapter.getItem(position));
						// Picking an entry only fills the field; it does not connect.
						dismissDialog(DIALOG_ADDRESS_HISTORY);
					}
				});
				Dialog history = new AlertDialog.Builder(this).setView(list).create();
				history.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// removeDialog drops the cached dialog, so the next showDialog builds the
						// history list again with a fresh adapter.
						removeDialog(DIALOG_ADDRESS_HISTORY);
					}
				});
				return history;
			case DIALOG_EMPTY_REPLY:
				return builder.setMessage(R.string.connect_empty_reply)
						.setPositiveButton(R.string.retry, new ConnectActivityClosure20(this))
						.setNegativeButton(R.string.exit, new ConnectActivityClosure21(this)).create();
			case DIALOG_NO_LINE:
				// The retry, offline and exit buttons reuse the same handler types across cases.
				return builder.setMessage(R.string.connect_no_line)
						.setPositiveButton(R.string.retry, new ConnectActivityClosure20(this))
						.setNeutralButton(R.string.offline_login, new ConnectActivityClosure22(this))
						.setNegativeButton(R.string.exit, new ConnectActivityClosure21(this)).create();
			case DIALOG_VERSION_LOW:
				return builder.setMessage(R.string.connect_version_low)
						.setPositiveButton(R.string.exit, new ConnectActivityClosure21(this)).create();
			case DIALOG_MODULE_FAILED:
				return builder.setMessage(R.string.connect_module_failed)
						.setPositiveButton(R.string.retry, new ConnectActivityClosure20(this))
						.setNeutralButton(R.string.offline_login, new ConnectActivityClosure22(this))
						.setNegativeButton(R.string.exit, new ConnectActivityClosure21(this)).create();
			case DIALOG_UPDATE:
				return builder.setMessage(R.string.connect_update)
						.setPositiveButton(R.string.dialog_ok, new ConnectActivityClosure23(this))
						.setNegativeButton(R.string.exit, new ConnectActivityClosure21(this)).create();
			case DIALOG_DINGTALK_FAILED:
				return builder.setMessage(R.string.string_type_redirect)
						.setPositiveButton(R.string.dialog_ok, new ConnectActivityClosure19(this)).create();
			case DIALOG_CLIENT_REFUSED:
				return builder.setMessage(R.string.connect_client_refused)
						.setPositiveButton(R.string.exit, new ConnectActivityClosure21(this)).create();
			case DIALOG_NO_NETWORK:
				return builder.setMessage(R.string.dialog_no_network)
						.setPositiveButton(R.string.dialog_ok, new ConnectActivityClosure16(this))
						.setNegativeButton(R.string.dialog_setting, new ConnectActivityClosure15(this)).create();
			case DIALOG_NO_WIFI:
				View noWifi = LayoutInflater.from(this).inflate(R.layout.dialog_no_wifi, null);
				CheckBox box = (CheckBox) noWifi.findViewById(R.id.check_box_no_wifi);
				// The check box is handed to the OK handler so its state can be read when the
				// dialog is confirmed.
				return builder.setView(noWifi)
						.setPositiveButton(R.string.dialog_ok, new ConnectActivityClosure18(this, box))
						.setNegativeButton(R.string.dialog_setting, new ConnectActivityClosure17(this)).create();
			default:
				// Returns null for ids not listed here.
				return null;
		}
	}
}
