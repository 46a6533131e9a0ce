package com.garsadex.vpn.client.tablet.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garsadex.vpn.client.service.setting.SsoSetting;
import com.garsadex.vpn.client.service.setting.SsoSetting$SsoItem;
import com.garsadex.vpn.client.tablet.ConnectTest;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		gateway = ConnectTest.readyToConnect();
	}

	@After
	public void tearDown() {
		gateway.stop();
		Services.stopAll();
	}

	private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Opens the settings from the resource screen's menu and picks a row of the list. */
	private static SettingNavActivity settings(RcNavActivity screen, int row) {
		shadowOf(screen).clickMenuItem(R.id.menu_settings);
		Intent next = shadowOf(screen).getNextStartedActivity();
		SettingNavActivity settings = Robolectric.buildActivity(SettingNavActivity.class, next).setup().get();
		ListView list = settings.findViewById(R.id.setting_listview);
		assertEquals(7, list.getCount());
		list.performItemClick(null, row, row);
		return settings;
	}

	private static AlertDialog changePassword(String old, String next) throws InterruptedException {
		pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.old_psw_edit) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.old_psw_edit)).setText(old);
		((EditText) dialog.findViewById(R.id.new_psw_edit)).setText(next);
		((EditText) dialog.findViewById(R.id.confirm_psw_edit)).setText(next);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(() -> ShadowToast.getLatestToast() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aPasswordChangedInTheSettingsIsTheOneTheNextLoginTakes() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		settings(screen, 1);
		AlertDialog wrong = changePassword("not-it", "newsecret");
		assertEquals("The old password is wrong", shadowOf(wrong).getMessage().toString());
		wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		settings(screen, 1);
		changePassword("secret", "newsecret");
		assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
		assertTrue(ResourceScreenTest.loggedIn(gateway, "newsecret") != null);
		assertTrue(gateway.log().stream().filter(line -> line.startsWith("POST /por/login_psw.csp")).count() == 2);
	}

	@Test
	public void anSsoAccountChangedInTheSettingsIsWhatTheGatewayThenReturns() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		SettingNavActivity settings = settings(screen, 3);
		pumpUntil(() -> settings.findViewById(R.id.listview) != null && ((ListView) settings.findViewById(R.id.listview)).getCount() == 2);
		ListView accounts = settings.findViewById(R.id.listview);
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
		pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_user_name) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_user_name)).setText("alice.new");
		((EditText) dialog.findViewById(R.id.dialog_password)).setText("pw");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(() -> gateway.log().stream().anyMatch(line -> line.startsWith("POST /por/chgSsoInfo.csp")));
		SsoSetting sso = SsoSetting.getInstance();
		sso.loadItems();
		assertEquals("alice.new", ((SsoSetting$SsoItem) sso.getItems().get(0)).account);
		assertEquals("alice.w", ((SsoSetting$SsoItem) sso.getItems().get(1)).account);
	}
}
