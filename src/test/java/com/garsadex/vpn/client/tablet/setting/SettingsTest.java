/*
 * Robolectric tests that open the settings from the resource screen's menu and check what each
 * settings row changes: the requests logged by the test gateway, SettingCache, saved preferences,
 * and what a later login shows. The gateway field is shared: setUp starts one, tests needing other
 * server data stop it and start a Gateway built from their own Properties, and tearDown stops
 * whichever one is current. A restart is played as Services.stopAll followed by
 * ConnectTest.readyToConnect().stop(), which keeps the test's gateway and logs in again. UI work
 * finishes asynchronously, so every helper waits with pumpUntil before it reads or clicks.
 */
package com.garsadex.vpn.client.tablet.setting;

import static com.garsadex.vpn.client.tablet.resource.ResourceScreenTest.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SsoSetting;
import com.garsadex.vpn.client.service.setting.SsoSetting$SsoItem;
import com.garsadex.vpn.client.tablet.AuthActivity;
import com.garsadex.vpn.client.tablet.ConnectTest;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;

import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.gateway.Gateway;
import stubs.host.Services;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Replaced by tests that need different gateway data, so tearDown always stops the one
	 * currently serving.
	 */
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		gateway = ConnectTest.readyToConnect();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Pending tasks are awaited first. Then the gateway, the host services and any remote
		// desktop windows are shut down, so the next test starts from nothing.
		ConnectTest.tasksFinished();
		gateway.stop();
		Services.stopAll();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}


	/** Opens the settings from the resource screen's menu and picks a row of the list. */
	public static SettingNavActivity settings(RcNavActivity screen, int row) {
		// Robolectric only records the intent the menu click starts, so the settings activity is
		// built from that recorded intent.
		shadowOf(screen).clickMenuItem(R.id.menu_settings);
		Intent next = shadowOf(screen).getNextStartedActivity();
		SettingNavActivity settings = Robolectric.buildActivity(SettingNavActivity.class, next).setup().get();
		ListView list = settings.findViewById(R.id.setting_listview);
		// Fixes the row count, so the row indexes the tests pass in stay valid: 0 login options, 1
		// password change, 2 remote desktop options, 3 SSO accounts, 4 EasyFile, 5 login history.
		assertEquals(7, list.getCount());
		list.performItemClick(null, row, row);
		return settings;
	}

	/** Ticks a row of the login options: save password, auto-login. */
	private static void loginOptions(RcNavActivity screen, int row) throws InterruptedException {
		SettingNavActivity settings = settings(screen, 0);
		// getChildAt sees only laid-out children, so this waits until both option rows exist
		// before one is clicked.
		pumpUntil(() -> settings.findViewById(R.id.setting_list) != null && ((ListView) settings.findViewById(R.id.setting_list)).getChildCount() == 2);
		ListView options = settings.findViewById(R.id.setting_list);
		options.performItemClick(options.getChildAt(row), row, row);
	}

	@Test
	public void theSavedPasswordFillsTheNextLoginAndAutoLoginNeedsNoDialog() throws Exception {
		// The default gateway is stopped because this test needs one that offers auto-login.
		gateway.stop();
		Properties autoLogin = new Properties();
		autoLogin.setProperty("auth.enableautologin", "1");
		gateway = new Gateway(0, autoLogin);
		// Row 0 ticks the save-password option during the first login.
		loginOptions(ResourceScreenTest.loggedIn(gateway), 0);

		// the next start: the password is filled in
		Services.stopAll();
		// Only the side effect is wanted. The fresh gateway it returns is stopped at once, so the
		// test's auto-login gateway keeps serving the next login.
		ConnectTest.readyToConnect().stop();
		AuthActivity auth = ResourceScreenTest.connected(gateway);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The saved password from the first login must already fill the login dialog.
		assertEquals("secret", ((EditText) dialog.findViewById(R.id.edt_password)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(() -> shadowOf(auth).peekNextStartedActivity() != null);
		Services.bindTimeQuery();
		RcNavActivity screen = Robolectric.buildActivity(RcNavActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
		// Waits for the groups list to be filled before the settings are opened again from this
		// screen.
		pumpUntil(() -> ((ListView) screen.findViewById(R.id.grp_listview)).getAdapter() != null);

		// with auto-login chosen, the next start logs in without asking
		loginOptions(screen, 1);
		Services.stopAll();
		ConnectTest.readyToConnect().stop();
		AuthActivity automatic = ResourceScreenTest.connected(gateway);
		// No dialog is clicked here. The auth activity must move on to the next screen by itself.
		pumpUntil(() -> shadowOf(automatic).peekNextStartedActivity() != null);
		assertEquals(RcNavActivity.class.getName(), shadowOf(automatic).getNextStartedActivity().getComponent().getClassName());
		// Three password logins in all: the first login, the one using the saved password, and the
		// automatic one. A count of 3 shows that auto-login still posts the password.
		assertEquals(3, gateway.log().stream().filter(line -> line.startsWith("POST /por/login_psw.csp")).count());
	}

	/**
	 * Fills the password change dialog with the same new password twice and confirms it. Returns
	 * the latest alert dialog, which the callers read only when a refusal is expected.
	 */
	private static AlertDialog changePassword(String old, String next) throws InterruptedException {
		pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.old_psw_edit) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.old_psw_edit)).setText(old);
		((EditText) dialog.findViewById(R.id.new_psw_edit)).setText(next);
		((EditText) dialog.findViewById(R.id.confirm_psw_edit)).setText(next);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Since && binds tighter than ||, this waits for either a toast or a new alert that is
		// showing, is not the change dialog itself, and is not a progress dialog.
		pumpUntil(() -> ShadowToast.getLatestToast() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aPasswordChangedInTheSettingsIsTheOneTheNextLoginTakes() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		settings(screen, 1);
		// A 3-character new password must be refused, and the refusal's message must mention 6.
		AlertDialog shortOne = changePassword("secret", "abc");
		assertTrue(shadowOf(shortOne).getMessage().toString(), shadowOf(shortOne).getMessage().toString().contains("6"));
		shortOne.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The settings are reopened before each attempt because the refusal closes the flow.
		settings(screen, 1);
		AlertDialog wrong = changePassword("not-it", "newsecret");
		assertEquals("The old password is wrong", shadowOf(wrong).getMessage().toString());
		wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		settings(screen, 1);
		changePassword("secret", "newsecret");
		assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
		// A login with the new password must succeed.
		assertTrue(ResourceScreenTest.loggedIn(gateway, "newsecret") != null);
		// Two logins are counted: the first one and the one with "newsecret". So the password
		// change itself does not post to the login page.
		assertTrue(gateway.log().stream().filter(line -> line.startsWith("POST /por/login_psw.csp")).count() == 2);
	}

	@Test
	public void anSsoAccountChangedInTheSettingsIsWhatTheGatewayThenReturns() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		SettingNavActivity settings = settings(screen, 3);
		// Waits for the SSO account list to load both accounts from the gateway.
		pumpUntil(() -> settings.findViewById(R.id.listview) != null && ((ListView) settings.findViewById(R.id.listview)).getCount() == 2);
		ListView accounts = settings.findViewById(R.id.listview);
		// A fresh row view is built and passed as the clicked view, because the list is never laid
		// out.
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
		pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_user_name) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_user_name)).setText("alice.new");
		((EditText) dialog.findViewById(R.id.dialog_password)).setText("pw");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the app has the gateway's answer and its list shows the new account
		SsoSetting sso = SsoSetting.getInstance();
		// The first item changes only after the gateway has answered the change request, so the
		// wait comes before the log is checked.
		pumpUntil(() -> "alice.new".equals(((SsoSetting$SsoItem) sso.getItems().get(0)).account));
		assertTrue(gateway.log().stream().anyMatch(line -> line.startsWith("POST /por/chgSsoInfo.csp")));
		// Reloading must still give the new first account and leave the second one unchanged.
		sso.loadItems();
		assertEquals("alice.new", ((SsoSetting$SsoItem) sso.getItems().get(0)).account);
		assertEquals("alice.w", ((SsoSetting$SsoItem) sso.getItems().get(1)).account);
	}

	/** Opens the account dialog of the row's desktop resource, fills it with this address and saves it. */
	private static AlertDialog editAccount(ListView resources, int row, String address) throws InterruptedException {
		// Builds the row's view and clicks its config button, which opens the account dialog while
		// the resource has no account yet.
		resources.getAdapter().getView(row, null, resources).findViewById(R.id.config_button).performClick();
		return fillAccount(address);
	}

	private static AlertDialog fillAccount(String address) throws InterruptedException {
		// Fills the dialog with port 3389 and user alice.
		return fillAccount(address, "3389", "alice", "desk-pw");
	}

	/** Fills the desktop account dialog that is showing and saves it. */
	public static AlertDialog fillAccount(String address, String port, String user, String password) throws InterruptedException {
		// Also requires that the dialog is showing, so a dialog dismissed earlier that is still
		// the latest one is not picked up.
		pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.rdp_rc_conf_host_name_edittext) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.rdp_rc_conf_host_name_edittext)).setText("Build box");
		((EditText) dialog.findViewById(R.id.address_edittext)).setText(address);
		((EditText) dialog.findViewById(R.id.rdp_rc_conf_addr_port_edittext)).setText(port);
		((EditText) dialog.findViewById(R.id.rdp_rc_conf_user_name_edittext)).setText(user);
		((EditText) dialog.findViewById(R.id.rdp_rc_conf_passwd_edittext)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog closes even when the address is refused, which is why the caller reads the
		// refusal as the next latest dialog.
		pumpUntil(() -> !dialog.isShowing());
		return dialog;
	}

	@Test
	public void aRemoteDesktopAccountAddedForAResourceIsListedAfterARestart() throws Exception {
		gateway.stop();
		Properties desktop = new Properties();
		// Resource id 51 is the key that getDesktopMap("51") uses at the end of the test.
		desktop.setProperty("rc.51", "Office desktop;1;Terminal Service;10.0.0.5~10.0.0.9;3389;2");
		gateway = new Gateway(0, desktop);
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		ListView groups = screen.findViewById(R.id.grp_listview);
		// Group row 3 holds three resources once this desktop is added.
		groups.performItemClick(null, 3, 3);
		pumpUntil(() -> ((ListView) screen.findViewById(R.id.list)).getCount() == 3);
		ListView resources = screen.findViewById(R.id.list);
		int row = 0;
		// The row is found by its name rather than assumed. If the name is missing, getView runs
		// past the end instead of stopping the loop.
		while (!"Office desktop".contentEquals(((TextView) resources.getAdapter().getView(row, null, resources).findViewById(R.id.item_name)).getText())) {
			row++;
		}
		final int desktopRow = row;
		// "nowhere" is neither an IP address nor a known host, so a refusal dialog replaces the
		// account dialog.
		editAccount(resources, desktopRow, "nowhere");
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The address is neither an IP address nor a known host name.", shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This address passes, and the account is saved to the app's files.
		editAccount(resources, desktopRow, "10.0.0.7");

		// the app starts again and alice logs in: the account comes back from the app's files
		Services.stopAll();
		ConnectTest.readyToConnect().stop();
		RcNavActivity again = ResourceScreenTest.loggedIn(gateway);
		((ListView) again.findViewById(R.id.grp_listview)).performItemClick(null, 3, 3);
		pumpUntil(() -> ((ListView) again.findViewById(R.id.list)).getCount() == 3);
		ListView list = again.findViewById(R.id.list);
		// With an account now saved, the same button opens the account list fragment instead of
		// the dialog.
		list.getAdapter().getView(desktopRow, null, list).findViewById(R.id.config_button).performClick();
		pumpUntil(() -> again.getFragmentManager().findFragmentById(R.id.rc_list_fragment) instanceof RdpRcConfListFragment);
		ListView accounts = again.getFragmentManager().findFragmentById(R.id.rc_list_fragment).getView().findViewById(R.id.cell_groups);
		assertEquals(1, accounts.getCount());
		View account = accounts.getAdapter().getView(0, null, accounts);
		// The desktop_ip view shows the name typed into the dialog, and the title view shows the
		// address.
		assertEquals("Build box", ((TextView) account.findViewById(R.id.desktop_ip)).getText().toString());
		assertEquals("10.0.0.7", ((TextView) account.findViewById(R.id.rdp_conf_item_title)).getText().toString());

		// the account's menu: modify it, then delete it
		account.findViewById(R.id.icon).performClick();
		// Menu item 0 modifies the account and reopens the account dialog for fillAccount.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		fillAccount("10.0.0.8");
		assertEquals("10.0.0.8", ((TextView) accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.rdp_conf_item_title)).getText().toString());
		accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.icon).performClick();
		// Menu item 1 deletes the account. Both the list and the cached desktop map for resource
		// 51 must end up empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(0, accounts.getAdapter().getCount());
		assertEquals(0, SettingCache.getInstance().getDesktopMap("51").length());
	}

	/**
	 * Joins each row as "name: description" on its own line, so tests can search the visible
	 * history as one string.
	 */
	private static String historyText(ListView history) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < history.getCount(); i++) {
			View row = history.getAdapter().getView(i, null, history);
			shown.append(((TextView) row.findViewById(R.id.sec_info_name)).getText()).append(": ")
					.append(((TextView) row.findViewById(R.id.sec_info_desc)).getText()).append('\n');
		}
		return shown.toString();
	}

	@Test
	public void theLoginHistoryShowsTheGatewaysRecordOfTheLastLogin() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		SettingNavActivity settings = settings(screen, 5);
		// Waits until the loopback address, the client address the local gateway recorded, appears
		// in the history.
		pumpUntil(() -> settings.findViewById(R.id.sec_info_list) != null
				&& historyText(settings.findViewById(R.id.sec_info_list)).contains("127.0.0.1"));
		String shown = historyText(settings.findViewById(R.id.sec_info_list));
		assertTrue(shown, shown.contains("127.0.0.1"));
	}

	@Test
	public void theEasyFileOptionsAreKept() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		SettingNavActivity settings = settings(screen, 4);
		pumpUntil(() -> settings.findViewById(R.id.listview) != null);
		ListView options = settings.findViewById(R.id.listview);
		// check_wifi reads as 1 (with 1 given as the default) before the row is touched.
		assertEquals(1, EsUtil.getConfig(settings, "check_wifi", 1));
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		// One click stores 0, and a freshly built row then shows the box unchecked.
		assertEquals(0, EsUtil.getConfig(settings, "check_wifi", 1));
		assertEquals(false, ((android.widget.CheckBox) options.getAdapter().getView(0, null, options).findViewById(R.id.check_box)).isChecked());
	}

	/** The remote desktop options' reconnect row (tag 3), ticked when asked: whether its box is checked. */
	public static boolean reconnectShown(SettingNavActivity settings, boolean click) throws InterruptedException {
		View item = option(settings, 3, click);
		return ((android.widget.CheckBox) item.findViewById(R.id.ivCheckBox)).isChecked();
	}

	/** The remote desktop options' row of this tag, ticked when asked. */
	private static View option(SettingNavActivity settings, int tag, boolean click) throws InterruptedException {
		// Waits until the options list exists and has its adapter, because the settings page fills
		// it later.
		pumpUntil(() -> settings.findViewById(R.id.ivConfig) != null && ((ListView) settings.findViewById(R.id.ivConfig)).getAdapter() != null);
		ListView options = settings.findViewById(R.id.ivConfig);
		int row = 0;
		// Rows are found by their item map's "tag" value, not by position, so a change in row
		// order does not break the tests. A missing tag runs past the end.
		while (!Integer.valueOf(tag).equals(((java.util.Map<?, ?>) options.getAdapter().getItem(row)).get("tag"))) {
			row++;
		}
		View item = options.getAdapter().getView(row, null, options);
		if (click) {
			// The freshly built view is passed as the clicked view, and the same view is returned
			// so the caller can read its checkbox afterwards.
			options.performItemClick(item, row, row);
		}
		return item;
	}

	@Test
	public void theRecordOptionAsksForTheMicrophoneAndStaysOffWhenRefused() throws Exception {
		SettingNavActivity settings = settings(ResourceScreenTest.loggedIn(gateway), 2);
		// Tag 13 is the row this test treats as the sound-record option.
		View item = option(settings, 13, true);
		// the system asks the user for the microphone; the user refuses
		org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Arrays.asList(android.Manifest.permission.RECORD_AUDIO),
				Arrays.asList(ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
		// Nothing is saved while the permission question is still unanswered.
		assertEquals(false, SettingCache.getInstance().getBoolean("settings.rdpSndRecord", false));
		// Answers as the system would, with names and results in matching array positions, here a
		// single denial.
		shadowOf(settings).receiveResult(ask.intent, android.app.Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {android.Manifest.permission.RECORD_AUDIO})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {android.content.pm.PackageManager.PERMISSION_DENIED}));
		assertEquals(false, ((android.widget.CheckBox) item.findViewById(R.id.ivCheckBox)).isChecked());
		assertEquals(false, SettingCache.getInstance().getBoolean("settings.rdpSndRecord", false));
	}

	@Test
	public void aRemoteDesktopOptionChangedIsKeptForTheNextLogin() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		// The reconnect option starts off. Clicking it on a second opening turns it on.
		assertEquals(false, reconnectShown(settings(screen, 2), false));
		assertEquals(true, reconnectShown(settings(screen, 2), true));

		// the app starts again and alice logs in
		Services.stopAll();
		ConnectTest.readyToConnect().stop();
		// After the restart the option still shows as on, and the cache holds it as well.
		assertEquals(true, reconnectShown(settings(ResourceScreenTest.loggedIn(gateway), 2), false));
		assertEquals(true, SettingCache.getInstance().getBoolean("settings.rdpReconnect", false));
	}

	@Test
	public void theRemoteDesktopCompressionListsSaveTheChoiceTheyShow() throws Exception {
		gateway.stop();
		Properties srap = new Properties();
		// The gateway sends lossy compression and stream merging, each with type 1.
		srap.setProperty("conf.RemoteApp.SRAPOption",
				"<LossCompressor><type>1</type><quality>50</quality></LossCompressor><StreamMerge><type>1</type></StreamMerge>");
		gateway = new Gateway(0, srap);
		SettingNavActivity settings = settings(ResourceScreenTest.loggedIn(gateway), 2);
		// the gateway's merge type 1 is forced merging; the user turns it off, and lossy compression too
		assertEquals("Forced", pick(settings, 6, null));
		pick(settings, 6, "Off");
		// Picking "Off" stores type 0 in the cached JSON object.
		assertEquals(0, ((org.json.JSONObject) SettingCache.getInstance().getSetting("settings.streamMerge")).getInt("type"));
		pick(settings, 5, "Off");
		assertEquals(0, ((org.json.JSONObject) SettingCache.getInstance().getSetting("settings.lossCompressor")).getInt("type"));
	}

	/** Opens the choice list of a remote desktop option; picks the item of that text and saves: the item ticked before. */
	private static String pick(SettingNavActivity settings, int tag, String text) throws InterruptedException {
		// Clicking the option row opens its choice dialog.
		option(settings, tag, true);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		// The ticked item is read before anything changes, so the return value is the choice that
		// was shown when the dialog opened.
		String ticked = String.valueOf(items.getAdapter().getItem(items.getCheckedItemPosition()));
		// A null text skips the loop, so the dialog is only read and then dismissed.
		for (int i = 0; text != null && i < items.getCount(); i++) {
			if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// Runs the work the positive button posted to the main looper, so the choice is
				// saved before the caller reads SettingCache.
				shadowOf(android.os.Looper.getMainLooper()).idle();
			}
		}
		dialog.dismiss();
		return ticked;
	}
}
