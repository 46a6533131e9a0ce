/*
 * onCreate wires the URL field, its go button and the details area to their listeners, and
 * registers the shared network-change receiver, which onDestroy unregisters. While the screen is
 * resumed a timer ticks every second. Each time the menu is prepared, its sessions item is shown
 * only if RdpSessionManager counts a running session. Back first goes to the registered EasyFile
 * fragment; otherwise, like the logout item, it asks to confirm logout. The dialogs are managed
 * ones, built by id in onCreateDialog.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.tablet.ProgramListDialog;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.AboutDialog;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.ServiceStatusDialog;
import com.garsadex.vpn.client.tablet.easyfile.EsBaseFileFragment;
import com.garsadex.vpn.client.tablet.easyfile.data.NetWorkChangeBroadReciver;
import com.garsadex.vpn.client.tablet.setting.SettingNavActivity;

import java.util.Timer;

/**
 * The screen after login: the group pane (RcGrpFragment) on the left, the resource list or the EasyFile pages in
 * "details", a URL bar, and the menu with the running sessions, service status, about and logout.
 */
public class RcNavActivity extends BaseActivity {

	static final String TAG = RcNavActivity.class.getSimpleName();

	/**
	 * InitVpnConfigTask and SvpnServiceHandler use 4 as a literal, so these ids must stay in step
	 * with them.
	 */
	private static final int DIALOG_SYSTEM_VPN = 3;
	private static final int DIALOG_L3VPN_STARTING = 4;
	private static final int DIALOG_LOGOUT = 5;
	private static final int DIALOG_AWORK_UNINSTALLED = 6;
	private static final int DIALOG_COMPONENT_CHANGED = 7;

	private String mDirctory = null;
	private String mSearchStr = null;
	private String mSearchSrcPath = null;
	private EsBaseFileFragment mHandleListener = null;
	private ProgramListDialog mProgramsDialog = null;
	private Timer mTimer = null;
	private NetWorkChangeBroadReciver mNetworkReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With no modules the saved state is dropped, so no fragments are restored from it.
		super.onCreate(SystemConfiguration.getInstance().isNoModules() ? null : savedInstanceState);
		// On this early return mNetworkReceiver stays null, so onDestroy skips the unregister.
		if (isNeedRestartEC) {
			return;
		}
		// The session manager is pointed at this activity here and again on every resume.
		RdpSessionManager.getInstance().setContext(this);
		RdpSessionManager.getInstance().registerWorkListener(getApplicationContext());
		setContentView(R.layout.rc_nav);

		EditText urlEditText = (EditText) findViewById(R.id.url_edit);
		urlEditText.setOnEditorActionListener(new RcNavActivityClosure7(this, urlEditText));
		findViewById(R.id.url_go).setOnClickListener(new RcNavActivityClosure8(this, urlEditText));
		findViewById(R.id.details).setOnClickListener(new RcNavActivityClosure6(this, urlEditText));
		// EasyFile's transfers pause, and the user is asked, when the network turns to a mobile one
		mNetworkReceiver = NetWorkChangeBroadReciver.getInstance();
		registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		if (mNetworkReceiver != null) {
			unregisterReceiver(mNetworkReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		RdpSessionManager.getInstance().setContext(this);
		// A new Timer each resume, because a cancelled Timer cannot be scheduled again.
		mTimer = new Timer();
		// First tick after 1000 ms, then every 1000 ms, until onPause cancels it.
		mTimer.schedule(new RcNavActivityClosure5(this), 1000, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onBackPressed() {
		// The EasyFile fragment consumes Back only when it is visible and handleBack returns true.
		if (mHandleListener != null && mHandleListener.isVisible() && mHandleListener.handleBack()) {
			return;
		}
		showDialog(DIALOG_LOGOUT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// An offline login gets its own menu, so items looked up later may be absent.
		inflater.inflate(isOfflineLogin ? R.menu.offline_service_menu : R.menu.service_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sessions = menu.findItem(R.id.menu_sessions);
		// Null when the inflated menu has no sessions item.
		if (sessions != null) {
			sessions.setVisible(RdpSessionManager.getInstance().countSessions() > 0);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sessions:
			mProgramsDialog = new ProgramListDialog(this);
			// Kept so hideProgramList can dismiss it later.
			mProgramsDialog.show(getFragmentManager(), "program list dialog");
			return true;
		case R.id.menu_status:
			new ServiceStatusDialog().show(getFragmentManager(), "service_status_dialog");
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingNavActivity.class));
			return true;
		case R.id.menu_about:
			new AboutDialog().show(getFragmentManager(), "about_dialog");
			return true;
		case R.id.menu_logout:
			showDialog(DIALOG_LOGOUT);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused by showDialog until removeDialog drops
		// them.
		switch (id) {
		case DIALOG_SYSTEM_VPN:
			return new AlertDialog.Builder(this).setTitle(R.string.dialog_msg)
					.setMessage(R.string.rc_need_system_vpn)
					.setPositiveButton(R.string.ok_text, null).create();
		case DIALOG_L3VPN_STARTING:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.l3vpn_starting));
			// Not cancelable: it goes only when removeDialog(4) is called.
			progress.setCancelable(false);
			return progress;
		case DIALOG_LOGOUT:
			return new AlertDialog.Builder(this).setTitle(R.string.dialog_msg)
					.setMessage(R.string.logout_confirm)
					.setPositiveButton(R.string.ok_text, new RcNavActivityClosure9(this))
					.setNegativeButton(R.string.cancel, null).create();
		case DIALOG_AWORK_UNINSTALLED:
			// These two warnings cannot be dismissed with Back, and they share the logout dialog's
			// OK listener.
			return new AlertDialog.Builder(this).setTitle(R.string.warning)
					.setMessage(R.string.awork_uninstalled_warning).setCancelable(false)
					.setPositiveButton(R.string.ok_text, new RcNavActivityClosure9(this)).create();
		case DIALOG_COMPONENT_CHANGED:
			return new AlertDialog.Builder(this).setTitle(R.string.warning)
					.setMessage(R.string.component_changed_warning).setCancelable(false)
					.setPositiveButton(R.string.ok_text, new RcNavActivityClosure9(this)).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	public void hideProgramList() {
		if (mProgramsDialog != null) {
			// Allowing state loss lets this run even after the activity's state was saved.
			mProgramsDialog.dismissAllowingStateLoss();
			mProgramsDialog = null;
		}
	}

	public void showAWorkUninstalledDialog() {
		showDialog(DIALOG_AWORK_UNINSTALLED);
	}

	public void showComponentChangedDialog() {
		showDialog(DIALOG_COMPONENT_CHANGED);
	}

	/** The session has no keep-alive here (offline login): stop the time query service. */
	public void stopTimeQry() {
		Log.d(TAG, "stop time query service.");
		Intent intent = new Intent("com.garsadex.vpn.client.service.timeqry.TimeQryService");
		// Android rejects implicit service intents; setting the package makes this one explicit.
		intent.setPackage(getPackageName());
		stopService(intent);
	}

	public String getDirctory() {
		return mDirctory;
	}

	public void setDirctory(String dirctory) {
		mDirctory = dirctory;
	}

	public void setSearchStr(String searchStr) {
		mSearchStr = searchStr;
	}

	public void setSearchSrcPath(String searchSrcPath) {
		mSearchSrcPath = searchSrcPath;
	}

	public void setHandleListener(EsBaseFileFragment listener) {
		// onBackPressed consults this fragment first.
		mHandleListener = listener;
	}
}
