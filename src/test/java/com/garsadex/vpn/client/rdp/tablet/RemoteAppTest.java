package com.garsadex.vpn.client.rdp.tablet;

import static com.garsadex.vpn.client.tablet.resource.ResourceScreenTest.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.tablet.ConnectTest;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.appstore.AppStoreTest;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;
import com.garsadex.vpn.client.tablet.setting.SettingsTest;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.gateway.Gateway;
import stubs.host.Services;

@RunWith(RobolectricTestRunner.class)
public class RemoteAppTest {
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		gateway = ConnectTest.readyToConnect();
		AppStoreTest.fileManagementAllowed();
	}

	@After
	public void tearDown() {
		gateway.stop();
		Services.stopAll();
	}

	/** Logs in and taps the Accounts RemoteApp resource; the session screen the connection opens. */
	static RdpViewActivity session(Gateway gateway, RcNavActivity screen) throws Exception {
		openApplication(screen);
		pumpUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(RdpViewActivity.class.getName(), started.getComponent().getClassName());
		return pastHelp(Robolectric.buildActivity(RdpViewActivity.class, started).setup().get());
	}

	/** The first session screen of the day opens with the help pages: the user pages through them. */
	private static RdpViewActivity pastHelp(RdpViewActivity view) {
		for (int page = 0; page < 10 && view.isHelpOverlayShown(); page++) {
			view.findViewById(R.id.help_next).performClick();
		}
		assertTrue(!view.isHelpOverlayShown());
		return view;
	}

	/** Taps the resource of the Applications group. */
	private static void openApplication(RcNavActivity screen) throws Exception {
		ListView groups = screen.findViewById(R.id.grp_listview);
		groups.performItemClick(null, 4, 4);
		pumpUntil(() -> "Applications".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		ListView resources = screen.findViewById(R.id.list);
		resources.performItemClick(resources.getAdapter().getView(0, null, resources), 0, 0);
	}

	@Test
	public void aRemoteAppOpensItsSessionListsTheProgramTakesKeysAndClosesBackToTheResources() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		RdpViewActivity view = session(gateway, screen);
		pumpUntil(() -> gateway.log().contains("rdp start C:\\Apps\\Accounts.exe"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp start C:\\Apps\\Accounts.exe"));
		// the host drew the program's window into the session
		android.graphics.Bitmap screenImage = view.curSession.getConnection().getConn().getBitmap();
		pumpUntil(() -> screenImage.getPixel(50, 50) == 0xFFFFFFFF);
		assertEquals(0xFFFFFFFF, screenImage.getPixel(50, 50));

		view.showProgramList();
		pumpUntil(() -> view.getFragmentManager().findFragmentByTag("program list dialog") != null);
		ListView programs = (ListView) ((ViewGroup) ((DialogFragment) view.getFragmentManager()
				.findFragmentByTag("program list dialog")).getDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, programs.getCount());
		android.view.View program = programs.getAdapter().getView(0, null, programs);
		assertEquals("Accounts.exe", ((TextView) program.findViewById(R.id.textProgName)).getText().toString());

		((EditText) view.findViewById(R.id.keyboardedit)).append("q");
		pumpUntil(() -> gateway.log().contains("rdp char q"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp char q"));

		program.findViewById(R.id.imageProgClose).performClick();
		pumpUntil(() -> view.isFinishing() && gateway.log().contains("rdp logoff"));
		assertTrue(view.isFinishing());
		assertTrue(gateway.log().contains("rdp logoff"));
		assertTrue(RdpSessionManager.getInstance().getSessionMap().isEmpty());
	}

	/** The Office desktop resource with an account (address 127.0.0.1 and the host's port) saved from its row. */
	private static void desktopWithAccount(Gateway gateway, RcNavActivity screen, String password) throws Exception {
		((ListView) screen.findViewById(R.id.grp_listview)).performItemClick(null, 3, 3);
		pumpUntil(() -> "Engineering".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		ListView resources = screen.findViewById(R.id.list);
		resources.getAdapter().getView(2, null, resources).findViewById(R.id.config_button).performClick();
		pumpUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.rdp_rc_conf_defaulthost_checkbox) != null);
		((android.widget.CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.rdp_rc_conf_defaulthost_checkbox)).setChecked(true);
		SettingsTest.fillAccount("127.0.0.1", String.valueOf(gateway.rdpHostPort()), "appsvc", password);
		resources.performItemClick(resources.getAdapter().getView(2, null, resources), 2, 2);
	}

	private Gateway withDesktop() throws Exception {
		gateway.stop();
		Properties desktop = new Properties();
		// the desktop is on this machine: the stand-in host, at the port its account names
		desktop.setProperty("rc.51", "Office desktop;1;Terminal Service;127.0.0.1;1~65535;2");
		return gateway = new Gateway(0, desktop);
	}

	@Test
	public void aDesktopLogsOnToItsHostWhichDrawsTheScreenAndTakesKeys() throws Exception {
		RdpViewActivity view = desktop(ResourceScreenTest.loggedIn(withDesktop()));
		assertTrue(gateway.log().contains("rdp logon appsvc ok"));
		android.graphics.Bitmap desk = view.curSession.getConnection().getConn().getBitmap();
		assertEquals(0xFF3A6EA5, desk.getPixel(5, 5));

		((EditText) view.findViewById(R.id.keyboardedit)).append("q");
		pumpUntil(() -> gateway.log().contains("rdp key 5 113 up"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp key 5 113 down"));
		assertTrue(gateway.log().contains("rdp key 5 113 up"));
	}

	@Test
	public void aRemoteAppTheGatewayHasNoServerForShowsItsErrorAndReportsItBack() throws Exception {
		gateway.stop();
		Properties payroll = new Properties();
		payroll.setProperty("rc.41", "Payroll;1;REMOTEAPP;apps.example;3389;3");
		payroll.setProperty("rapp.41", "");
		gateway = new Gateway(0, payroll);
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		openApplication(screen);
		pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null && gateway.log().contains("RAPP error reported 4"));
		assertEquals("No remote application server is available (gateway code 4).", ShadowToast.getTextOfLatestToast());
		assertTrue(gateway.log().contains("RAPP error reported 4"));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	/** Opens the Office desktop and waits for its session screen. */
	private RdpViewActivity desktop(RcNavActivity screen) throws Exception {
		desktopWithAccount(gateway, screen, "Rdp-host-7");
		pumpUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return pastHelp(Robolectric.buildActivity(RdpViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get());
	}

	@Test
	public void withReconnectOnALostLinkIsConnectedAgain() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(withDesktop());
		assertTrue(SettingsTest.reconnectShown(SettingsTest.settings(screen, 2), true));
		RdpViewActivity view = desktop(screen);
		gateway.breakRdpLinks();
		pumpUntil(() -> gateway.log().stream().filter("rdp logon appsvc ok"::equals).count() == 2
				&& (view.curSession.getConnStatus() & 0x10000000) != 0);
		assertEquals(2, gateway.log().stream().filter("rdp logon appsvc ok"::equals).count());
		assertTrue(Integer.toHexString(view.curSession.getConnStatus()), (view.curSession.getConnStatus() & 0x10000000) != 0);
		assertTrue(!view.isFinishing());
	}

	@Test
	public void withoutReconnectALostLinkAsksToCloseTheSession() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(withDesktop());
		RdpViewActivity view = desktop(screen);
		gateway.breakRdpLinks();
		pumpUntil(() -> view.hintDialog != null);
		assertEquals(view.getString(R.string.rdp_close_session_title), shadowOf(view.hintDialog).getTitle().toString());
		view.hintDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(view::isFinishing);
		assertTrue(view.isFinishing());
		assertEquals(1, gateway.log().stream().filter("rdp logon appsvc ok"::equals).count());
	}
}
