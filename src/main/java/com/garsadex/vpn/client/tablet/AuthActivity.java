/*
 * onCreate picks one way in: offline login, a DingTalk or user link, auto-login with the saved
 * account, or the password dialog. Each dialog's OK goes through a do*Auth method or authenticate,
 * which packs the input into a Bundle and runs an AuthTask. That task shows progress, calls
 * Authenticator.authenticate off the UI thread, and hands the result to onAuthenticated.
 * onAuthenticated then opens the next dialog, posts to the handler, or shows the error. The fields
 * mSmsStillValid, mChallengeMsg and progress carry state from one authentication step to the next.
 * doPasswordAuth stores the password globally before the task runs, and gotoResourceList reads it
 * back after success.
 */
package com.garsadex.vpn.client.tablet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.auth.Authenticator;
import com.garsadex.vpn.client.service.auth.EmmAuth;
import com.garsadex.vpn.client.service.auth.HidAuth;
import com.garsadex.vpn.client.service.auth.PasswordAuth;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.tablet.resource.BaseAuthActivity;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The authentication screen, started by the connect screen with the gateway's login options. It shows the dialog of
 * each kind of authentication the gateway asks for (NextAuth) until the login is complete, then opens the resources.
 * So far the password login with its captcha, the certificate, the USB key, the SMS code, the RADIUS challenge, the
 * token and the hardware ID; the other kinds come with the rest of the log-in issue.
 */
public class AuthActivity extends BaseAuthActivity {
	private static final String TAG = "AuthActivity";
	/**
	 * These codes are passed to Authenticator.createForType and compared with getNextAuthType and
	 * getCurAuthType, so they must match the values the Authenticator side uses.
	 */
	static final int AUTH_CERT = 0;
	static final int AUTH_PASSWORD = 1;
	static final int AUTH_HID = 4;
	static final int AUTH_DKEY = 5;
	static final int AUTH_SMS = 2;
	static final int AUTH_RADIUS = 6;
	static final int AUTH_TOKEN = 7;
	static final int AUTH_EMM = 10;
	static final int AUTH_DINGTALK = 11;
	private static final int REQUEST_BIND_TOKEN = 1;

	Handler handler;
	boolean mGraphicChecksumEnabled;
	boolean mSmsStillValid;
	/**
	 * RegetSmsTimerTask counts this down on the UI thread. When it reaches zero or less, the
	 * resend button is enabled again.
	 */
	int mSmsIntervalTime;
	long mLastSmsGeneration;
	private AlertDialog mSmsDialog;
	/**
	 * Holds the last non-null challenge text from the gateway, which showChallengeDialog displays.
	 */
	private String mChallengeMsg = "";
	private int mCurrentTab = AUTH_PASSWORD;
	private Bundle loginOptions;
	/**
	 * Set by each AuthTask's onPreExecute and dismissed in onAuthenticated. A newer task
	 * overwrites the reference.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new AuthActivityClosure(this);
		// This returns before loginOptions is assigned, so in the offline path loginOptions stays
		// null. Code that reaches savePasswordAllowed must not run there.
		if (SettingCache.getInstance().isOfflineLogin()) {
			offlineLogin();
			return;
		}
		// A missing extras Bundle becomes an empty one, so every later getBoolean falls back to
		// its default.
		loginOptions = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		mGraphicChecksumEnabled = loginOptions.getBoolean("RndImg", false);
		setContentView(R.layout.password_auth);
		// The two arrays pair up by index: tabs[i] opens authentication type types[i].
		int[] tabs = {R.id.tab_password, R.id.tab_cert, R.id.tab_dkey};
		final int[] types = {AUTH_PASSWORD, AUTH_CERT, AUTH_DKEY};
		for (int i = 0; i < tabs.length; i++) {
			// A per-iteration final copy, so each listener keeps its own type rather than the loop
			// index.
			final int type = types[i];
			findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateLayout(type);
					showAuthInterface(type, 0);
				}
			});
		}
		updateLayout(AUTH_PASSWORD);
		// The branches are tried in order: DingTalk code, link user, saved auto-login, then the
		// dialog.
		if (AutologinActivity.AutoBoot && AutologinActivity.dingtalkAuth && AutologinActivity.code != null) {
			// a DingTalk link: its code logs in
			AutologinActivity.AutoBoot = false;
			authenticate(AUTH_DINGTALK, "code", AutologinActivity.code);
		} else if (AutologinActivity.AutoBoot && AutologinActivity.usrname != null) {
			// a login link with user and password
			AutologinActivity.AutoBoot = false;
			doPasswordAuth(AutologinActivity.usrname, AutologinActivity.password == null ? "" : AutologinActivity.password, "");
		} else if (loginOptions.getBoolean("enableautologin", false) && savedPassword() != null
				&& (Boolean) SettingCache.getInstance().getSettingOrDefault("settings.autoLogin", false)) {
			// auto-login chosen in the settings: the saved account logs in without the dialog
			doPasswordAuth((String) SettingCache.getInstance().getSetting("settings.userName"), savedPassword(), "");
		} else {
			showAuthInterface(AUTH_PASSWORD, 0);
		}
	}

	/** The login tabs: password, certificate, USB key; the one chosen is marked. */
	final void updateLayout(int tabId) {
		// Kept for getCurrentTabId. It starts as AUTH_PASSWORD before any tab is chosen.
		mCurrentTab = tabId;
		findViewById(R.id.tab_password).setSelected(tabId == AUTH_PASSWORD);
		findViewById(R.id.tab_cert).setSelected(tabId == AUTH_CERT);
		findViewById(R.id.tab_dkey).setSelected(tabId == AUTH_DKEY);
	}

	final int getCurrentTabId() {
		return mCurrentTab;
	}

	final void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Shows the dialog of the given kind of authentication: stage 0 asks afresh, stage 2 after a failed try. */
	final void showAuthInterface(int authType, int stage) {
		switch (authType) {
			case AUTH_PASSWORD:
				showPasswordDialog();
				break;
			case AUTH_CERT:
				showCertDialog();
				break;
			case AUTH_DKEY:
				showDKeyDialog();
				break;
			case AUTH_SMS:
				// A retry after failure (stage 2) does not request a new code. For example, stage
				// 2 with mSmsStillValid false passes true, so no resend is triggered.
				showSmsAuthDialog(mSmsStillValid || stage == 2);
				break;
			case AUTH_HID:
				new AuthTask(new HidAuth(this, false), new Bundle()).execute();
				break;
			case AUTH_RADIUS:
				showChallengeDialog();
				break;
			case AUTH_TOKEN:
				showTokenDialog();
				break;
			case AUTH_EMM:
				new AuthTask(new EmmAuth(), new Bundle()).execute();
				break;
			// AUTH_DINGTALK and any code not listed above both end here.
			default:
				showMessageBox(getString(R.string.confirm_dlg_title), getString(R.string.auth_type_unsupported),
						android.R.drawable.ic_dialog_alert, new AuthActivityClosure13(this));
				break;
		}
	}

	/** Whether the gateway lets the client keep the password (auto-login needs it kept). */
	private boolean savePasswordAllowed() {
		// Either option is enough. For example, enablesavepwd false and enableautologin true gives
		// true.
		return loginOptions.getBoolean("enablesavepwd", false) || loginOptions.getBoolean("enableautologin", false);
	}

	/** The password kept at the last login, when the user chose to save it in the login settings. */
	private String savedPassword() {
		SettingCache cache = SettingCache.getInstance();
		String saved = (String) cache.getSetting("settings.password");
		// A password is returned only when all of these hold: it is stored, a user name is stored,
		// the gateway allows saving, and the user turned pwdSave on. Otherwise the result is null.
		if (saved == null || cache.getSetting("settings.userName") == null || !savePasswordAllowed()
				|| !(Boolean) cache.getSettingOrDefault("settings.pwdSave", false)) {
			return null;
		}
		// The stored value is encrypted by gotoResourceList with the same default key.
		return AppUtils.decryptWithDefaultKey(saved);
	}

	final void showPasswordDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.passauth_dialog, null);
		EditText user = (EditText) view.findViewById(R.id.edt_username);
		EditText password = (EditText) view.findViewById(R.id.edt_password);
		String lastUser = (String) SettingCache.getInstance().getSetting("settings.userName");
		if (lastUser != null) {
			user.setText(lastUser);
		}
		// savedPassword runs its checks and decryption on each call, here twice.
		if (savedPassword() != null) {
			password.setText(savedPassword());
		}
		new AlertDialog.Builder(this).setTitle(R.string.password_auth_title).setView(view)
				.setPositiveButton(R.string.dialog_ok, new AuthActivityClosure18(this, view, user, password))
				.setNegativeButton(R.string.dialog_cancel, new AuthActivityClosure17(this, view))
				.setOnCancelListener(new AuthActivityClosure16(this, view)).show();
	}

	final void showChecksumDialog(String userName, String password, boolean refresh) {
		View view = LayoutInflater.from(this).inflate(R.layout.checksum_dialog, null);
		ImageView image = (ImageView) view.findViewById(R.id.img_checksum);
		View progBar = view.findViewById(R.id.prog_checksum);
		EditText code = (EditText) view.findViewById(R.id.edt_checksum);
		// A tag of 0 means no captcha has been loaded into this image yet. RefreshTask replaces it
		// with the load time.
		image.setTag(Long.valueOf(0));
		image.setOnClickListener(new AuthActivityClosure19(this, image, view, progBar));
		if (refresh) {
			RefreshTask task = new RefreshTask(view);
			// A non-null tag on the progress bar marks a refresh in flight, until
			// RefreshTask.onPostExecute clears it.
			progBar.setTag(task);
			task.execute();
		}
		new AlertDialog.Builder(this).setTitle(R.string.checksum_title).setView(view)
				.setPositiveButton(R.string.dialog_ok, new AuthActivityClosure22(this, view, progBar, code, userName, password))
				.setNegativeButton(R.string.dialog_cancel, new AuthActivityClosure21(this, view, progBar))
				.setOnCancelListener(new AuthActivityClosure20(this, view, progBar)).show();
	}

	/** The SMS code dialog; a new code is requested at once unless the last one is still valid. */
	final void showSmsAuthDialog(boolean stillValid) {
		View view = LayoutInflater.from(this).inflate(R.layout.smsauth_dialog, null);
		EditText code = (EditText) view.findViewById(R.id.edt_sms);
		Button reget = (Button) view.findViewById(R.id.btn_reget);
		TextView phone = (TextView) view.findViewById(R.id.txt_sms_phone);
		phone.setText(String.valueOf(SettingCache.getInstance().getSettingOrDefault("settings.sms.phone.num", "")));
		Timer timer = new Timer();
		reget.setOnClickListener(new AuthActivityClosure30(this, reget, timer));
		mSmsDialog = new AlertDialog.Builder(this).setTitle(R.string.sms_auth_title).setView(view)
				.setPositiveButton(R.string.dialog_ok, new AuthActivityClosure33(this, view, code, timer))
				.setNegativeButton(R.string.dialog_cancel, new AuthActivityClosure32(this, view, timer))
				.setOnCancelListener(new AuthActivityClosure31(this, view, timer)).show();
		// The click comes after the dialog is shown and mSmsDialog is assigned, so the resend runs
		// with the dialog already in place.
		if (!stillValid) {
			reget.performClick();
		}
	}

	final void hideSmsAuthDialog() {
		// mSmsDialog is null until the SMS dialog has been shown once.
		if (mSmsDialog != null && mSmsDialog.isShowing()) {
			mSmsDialog.dismiss();
		}
	}

	final void doSmsAuth(String code) {
		authenticate(AUTH_SMS, "smsCode", code);
	}

	/** The certificates imported into the app (CertManageActivity, ImportCertActivity), to pick one. */
	final void showCertDialog() {
		// File.listFiles returns null when the directory cannot be read, and that case is treated
		// like an empty list.
		File[] files = getFilesDir().listFiles(new AuthActivityClosure23(this));
		if (files == null || files.length == 0) {
			showMessageBox(getString(R.string.confirm_dlg_title), getString(R.string.no_certificate),
					android.R.drawable.ic_dialog_info, null);
			return;
		}
		// names is built in the same order as files, so the chosen index picks both the label and
		// its file.
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}
		new AlertDialog.Builder(this).setTitle(R.string.cert_auth_title)
				.setItems(names, new AuthActivityClosure26(this, files, names))
				.setNegativeButton(R.string.dialog_cancel, new AuthActivityClosure24(this))
				.setOnCancelListener(new AuthActivityClosure25(this)).show();
	}

	final void doCertAuth(File file, String name) {
		Log.info(TAG, "certificate login with " + name);
		// Only the absolute path is sent. The name is used for the log.
		authenticate(AUTH_CERT, "fileName", file.getAbsolutePath());
	}

	/** The USB key's PIN. */
	final void showDKeyDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.chalauth_dialog, null);
		((TextView) view.findViewById(R.id.txt_code_message)).setText(R.string.dkey_pin_hint);
		EditText pin = (EditText) view.findViewById(R.id.edt_code);
		new AlertDialog.Builder(this).setTitle(R.string.dkey_auth_title).setView(view)
				.setPositiveButton(R.string.dialog_ok, new AuthActivityClosure29(this, view, pin))
				.setNegativeButton(R.string.dialog_cancel, new AuthActivityClosure28(this, view))
				.setOnCancelListener(new AuthActivityClosure27(this, view)).show();
	}

	final void doDKeyAuth(String pin) {
		Bundle bundle = new Bundle();
		// Two inputs are needed here, so the Bundle is built directly instead of through
		// authenticate, which takes one key.
		bundle.putString("fileName", "usbkey");
		bundle.putString("password", pin);
		new AuthTask(Authenticator.createForType(AUTH_DKEY), bundle).execute();
	}

	/** The RADIUS challenge: the gateway's question, and the answer typed. */
	final void showChallengeDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.chalauth_dialog, null);
		((TextView) view.findViewById(R.id.txt_code_message)).setText(mChallengeMsg);
		EditText code = (EditText) view.findViewById(R.id.edt_code);
		new AlertDialog.Builder(this).setTitle(R.string.challenge_auth_title).setView(view)
				.setPositiveButton(R.string.dialog_ok, new AuthActivityClosure36(this, view, code))
				.setNegativeButton(R.string.dialog_cancel, new AuthActivityClosure38(this, view))
				.setOnCancelListener(new AuthActivityClosure37(this, view)).show();
	}

	final void doChallengeAuth(String code) {
		authenticate(AUTH_RADIUS, "challenge", code);
	}

	/**
	 * The dynamic token: the code the token (or the authenticator app) shows now. A TOTP token the gateway has not
	 * bound yet is bound first, through BindTokenActivity, with the secret the gateway issued.
	 */
	final void showTokenDialog() {
		SettingCache cache = SettingCache.getInstance();
		// equalsIgnoreCase on the literal makes a missing status (null) count as bound, so the
		// code dialog opens.
		if ("Unbind".equalsIgnoreCase((String) cache.getSetting("settings.token.totp.status"))) {
			Intent bind = new Intent(this, BindTokenActivity.class);
			bind.putExtra(BindTokenActivity.USER, (String) cache.getSetting("settings.token.totp.user"));
			bind.putExtra(BindTokenActivity.SECRET, (String) cache.getSetting("settings.token.totp.secret"));
			bind.putExtra(BindTokenActivity.ALGORITHM, (String) cache.getSetting("settings.token.totp.algorithm"));
			bind.putExtra(BindTokenActivity.DIGITS, (String) cache.getSetting("settings.token.totp.digits"));
			bind.putExtra(BindTokenActivity.PERIOD, (String) cache.getSetting("settings.token.totp.period"));
			bind.putExtra(BindTokenActivity.ISSUER, (String) cache.getSetting("settings.token.totp.issuer"));
			// The result comes back in onActivityResult under REQUEST_BIND_TOKEN.
			startActivityForResult(bind, REQUEST_BIND_TOKEN);
			return;
		}
		showTokenCodeDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests are left to the superclass alone.
		if (requestCode != REQUEST_BIND_TOKEN) {
			return;
		}
		if (resultCode == RESULT_OK) {
			showTokenCodeDialog();
		} else {
			// Any result other than RESULT_OK, including backing out, cancels the whole login.
			doCancelAuth();
		}
	}

	private void showTokenCodeDialog() {
		// These are final so the anonymous OK listener can read them.
		final View view = LayoutInflater.from(this).inflate(R.layout.chalauth_dialog, null);
		((TextView) view.findViewById(R.id.txt_code_message)).setText(R.string.token_auth_hint);
		final EditText code = (EditText) view.findViewById(R.id.edt_code);
		new AlertDialog.Builder(this).setTitle(R.string.token_auth_title).setView(view)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hideKeyboard(view);
						doTokenAuth(code.getText().toString());
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new AuthActivityClosure35(this, view))
				.setOnCancelListener(new AuthActivityClosure34(this, view)).show();
	}

	final void doTokenAuth(String token) {
		authenticate(AUTH_TOKEN, "token", token);
	}

	final void showMessageBox(String title, String message, int icon, DialogInterface.OnClickListener listener) {
		// The box cannot be cancelled, so OK is the only way out. OK runs the listener, or just
		// dismisses the box when the listener is null.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(icon).setCancelable(false)
				.setPositiveButton(R.string.dialog_ok, listener).show();
	}

	final void doPasswordAuth(String userName, String password, String code) {
		Bundle bundle = new Bundle();
		bundle.putString("userName", userName);
		bundle.putString("password", password);
		bundle.putString("graphicChecksum", code);
		// These are stored before the task runs. gotoResourceList later reads user_password to
		// save it, and showPasswordDialog prefills settings.userName.
		SettingCache.getInstance().putSetting("settings.userName", userName);
		SettingCache.getInstance().putGlobal("last_username", userName);
		SettingCache.getInstance().putGlobal("user_password", password);
		new AuthTask(Authenticator.createForType(AUTH_PASSWORD), bundle).execute();
	}

	/** Runs the login of the given kind with its one input in the background. */
	private void authenticate(int authType, String key, String value) {
		Bundle bundle = new Bundle();
		// The one input goes under the key the chosen Authenticator reads, for example "smsCode"
		// or "token".
		bundle.putString(key, value);
		new AuthTask(Authenticator.createForType(authType), bundle).execute();
	}

	/** Acts on the gateway's answer: the next kind of authentication, the end of the login, or its message. */
	private void onAuthenticated(Authenticator auth, int result) {
		if (progress != null) {
			progress.dismiss();
		}
		// These are updated before the next dialog opens, so the SMS and challenge dialogs reflect
		// the gateway's latest answer.
		mSmsStillValid = auth.isSmsStillValid();
		if (auth.getChallengeMsg() != null) {
			mChallengeMsg = auth.getChallengeMsg();
		}
		// Result 1 with next type -1 posts message 2. Result 1 with another next type opens that
		// type at stage 0; for example, next 2 opens the SMS dialog.
		if (result == 1 && auth.getNextAuthType() == -1) {
			handler.sendEmptyMessage(2);
		} else if (result == 1) {
			showAuthInterface(auth.getNextAuthType(), 0);
		} else if (result == 100) {
			showMessageBox(getString(R.string.confirm_dlg_title), getString(R.string.dkey_pin_error),
					android.R.drawable.ic_dialog_alert, new AuthActivityClosure12(this, AUTH_DKEY));
		} else {
			// If the gateway gave no note (null or empty), the generic failure text is shown
			// instead.
			String note = auth.getNote();
			showMessageBox(getString(R.string.confirm_dlg_title),
					note == null || note.length() == 0 ? getString(R.string.auth_failed) : note,
					android.R.drawable.ic_dialog_alert, new AuthActivityClosure12(this, auth.getCurAuthType()));
		}
	}

	final void checkAllowMDMRegister() {
		Log.info(TAG, "gateway supports MDM: " + MdmConfig.getProperty("supportMDM"));
		// Any value other than "yes", including null, skips enrolment and posts message 4 at once.
		if (!"yes".equals(MdmConfig.getProperty(MdmConfig.SUPPORT_MDM))) {
			handler.sendEmptyMessage(4);
			return;
		}
		// enrolment (or, once enrolled, the MDM service's start) runs beside the way to the resource list
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!MdmOperation.register(getApplicationContext())) {
					Log.error(TAG, "MDM registration failed");
				}
				// Message 4 is posted whether or not registration succeeded.
				handler.sendEmptyMessage(4);
			}
		}, "MdmRegister").start();
	}

	final void gotoResourceList() {
		SettingCache cache = SettingCache.getInstance();
		String host = (String) cache.getGlobal("global_host");
		// The TWFID cookie for the current host is saved along with the logout flag, so the
		// session can be stored by saveTwfid.
		cache.putSetting("twfid.twfid", new HttpConnect().getCookie(host, "TWFID"));
		cache.putSetting("twfid.logout", false);
		cache.saveTwfid();
		// logged in (the logout clears it): shares and MDM notices are taken from now on
		SettingCache.offlineFlag = true;
		String password = (String) cache.getGlobal("user_password");
		// The password is kept only when the gateway allows it and doPasswordAuth stored one.
		// Other login kinds leave the saved password as it was.
		if (savePasswordAllowed() && password != null) {
			cache.putSetting("settings.password", AppUtils.encryptWithDefaultKey(password));
		}
		// This comes after the password is put, so the encrypted password is written too.
		cache.saveSettings();
		cache.putGlobal("from_menu", false);
		startActivity(new Intent(this, RcNavActivity.class));
		// finish removes this screen, so going back does not return to the login.
		finish();
	}

	/** Without the gateway: the configuration the client ships stands in for the gateway's, and no session runs. */
	private void offlineLogin() {
		SystemConfiguration config = SystemConfiguration.getInstance();
		// Each raw resource is read through raw(), which gives null if reading fails.
		config.loadConfigMap(1, raw(R.raw.module));
		config.loadConfigMap(2, raw(R.raw.login_auth));
		config.loadConfigMap(3, raw(R.raw.conf));
		RcSettings.getInstance().load(raw(R.raw.rclist));
		SettingCache cache = SettingCache.getInstance();
		// No TWFID cookie is set in this path; only the logout flag is cleared and saved.
		cache.putSetting("twfid.logout", false);
		cache.saveTwfid();
		startActivity(new Intent(this, RcNavActivity.class));
		finish();
	}

	private String raw(int id) {
		// try-with-resources closes the stream, whether reading succeeds or throws.
		try (InputStream in = getResources().openRawResource(id)) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "read offline configuration failed", e);
			// The caller receives null and passes it on as the configuration text.
			return null;
		}
	}

	/** Ends the login at the gateway and goes back to the connect screen. */
	final void doCancelAuth() {
		final Authenticator auth = Authenticator.createForType(AUTH_PASSWORD);
		// The logout runs on its own thread, and the screen finishes without waiting for it.
		new Thread(new Runnable() {
			public void run() {
				auth.logout();
			}
		}).start();
		// The listener is called directly with a null dialog, so its onClick must not use the
		// dialog argument.
		new AuthActivityClosure10(this).onClick(null, 0);
		finish();
	}

	private class AuthTask extends AsyncTask<Void, Void, Integer> {
		private final Authenticator auth;
		private final Bundle bundle;

		AuthTask(Authenticator auth, Bundle bundle) {
			this.auth = auth;
			this.bundle = bundle;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cannot be cancelled, so the user waits until
			// onAuthenticated dismisses it.
			progress = ProgressDialog.show(AuthActivity.this, null, getString(R.string.authenticating), true, false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// This runs off the UI thread. The Integer is unboxed when onPostExecute passes it to
			// onAuthenticated.
			return auth.authenticate(bundle);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// This runs on the UI thread, where onAuthenticated may open dialogs.
			onAuthenticated(auth, result);
		}
	}

	/** Counts down on the resend button until another SMS code may be asked for. */
	class RegetSmsTimerTask extends TimerTask {
		private final Button button;

		RegetSmsTimerTask(Button btnReget) {
			button = btnReget;
		}

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					mSmsIntervalTime--;
					// The field is decremented first. For example, from 3 the button shows (2),
					// then (1), and at 0 it resets.
					if (mSmsIntervalTime > 0) {
						button.setText(getString(R.string.resms) + "(" + mSmsIntervalTime + ")");
						return;
					}
					// A Runnable has no cancel method, so this call stops the enclosing TimerTask.
					cancel();
					button.setText(R.string.resms);
					button.setEnabled(true);
				}
			});
		}
	}

	/** Reloads the captcha image into the checksum dialog; the image's tag keeps when it was loaded. */
	class RefreshTask extends AsyncTask<Void, Void, Drawable> {
		private final View view;

		RefreshTask(View dialogView) {
			view = dialogView;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			return ((PasswordAuth) Authenticator.createForType(AUTH_PASSWORD)).getCaptchaImage();
		}

		@Override
		protected void onPostExecute(Drawable image) {
			ImageView imageView = (ImageView) view.findViewById(R.id.img_checksum);
			imageView.setImageDrawable(image);
			// The load time replaces the 0 tag that showChecksumDialog set.
			imageView.setTag(Long.valueOf(System.currentTimeMillis()));
			// Clearing the tag marks that no refresh is in flight any more.
			view.findViewById(R.id.prog_checksum).setTag(null);
		}
	}
}
