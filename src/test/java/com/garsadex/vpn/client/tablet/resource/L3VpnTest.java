/*
 * Robolectric tests of layer-3 resources. The first test logs in to a Gateway with two IP ranges
 * and grants the VPN consent. It then runs the services until the shadowed VpnService builder
 * reports an established tunnel, checks its addresses, routes and DNS servers, and checks that
 * logging out stops the service. The other two tests use plantGroup to log in to a gateway older
 * than 5.8 with the PPTP group policy and open the Plant group. They then tap resources through
 * tap(), which returns the system-VPN message only when it is the dialog showing. Each test makes
 * its own Gateway, and tearDown stops it with the services.
 */
package com.garsadex.vpn.client.tablet.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.ConnectTest;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.gateway.Gateway;
import stubs.host.Services;
import stubs.natives.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class L3VpnTest {
	/**
	 * Set inside each test, not in a setUp, because every test needs its own resource properties.
	 */
	private Gateway gateway;

	@After
	public void tearDown() throws InterruptedException {
		ConnectTest.tasksFinished();
		gateway.stop();
		Services.stopAll();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}

	@Test
	public void anL3ResourceStartsTheTunnelWithTheGatewaysAddressAndItsRoutesAndLogoutStopsIt() throws Exception {
		// readyToConnect brings back a running gateway, which is stopped at once because this test
		// builds its own with L3 resources.
		ConnectTest.readyToConnect().stop();
		Properties l3 = new Properties();
		// two L3VPN-only ranges that touch: one route block each after the merge
		l3.setProperty("rc.31", "Office LAN;2;IP;10.0.0.0~10.0.0.255;1~65535;1;1");
		l3.setProperty("rc.32", "Lab;2;IP;10.0.1.0~10.0.1.127;1~65535;1;1");
		gateway = new Gateway(0, l3);
		// Clears what an earlier test left, so established() can only report this test's tunnel.
		ShadowVpnServiceBuilder.reset();
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		// the system asks the user whether the app may set up a VPN; the user agrees
		for (int i = 0; i < 100 && shadowOf(screen).peekNextStartedActivityForResult() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// The consent screen's intent is answered with RESULT_OK, the same result the system gives
		// when the user agrees.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Services.startRequested runs on every round because the tunnel service is only asked to
		// start after the consent result; this gives up after 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && ShadowVpnServiceBuilder.established() == null; i++) {
			Services.startRequested();
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.established();
		assertEquals(Arrays.asList("10.8.0.2/32"), tunnel.addresses);
		assertTrue(tunnel.routes.toString(), tunnel.routes.containsAll(Arrays.asList("10.0.0.0/24", "10.0.1.0/25")));
		// the DNS servers of the gateway's resource list (gateway.properties dns.dnsserver)
		assertEquals(Arrays.asList("10.0.0.53", "10.0.0.54"), tunnel.dnsServers);
		// True while the tunnel runs; the check after logout expects false.
		assertTrue(SvpnServiceManager.getInstance().isServiceRun());
		// the tunnel reported its start: "Starting the L3VPN service…" is gone
		ResourceScreenTest.pumpUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// Asserted again because pumpUntil returns silently when its time runs out.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));

		shadowOf(screen).clickMenuItem(R.id.menu_logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits up to 5 s for the logout request to show in the gateway's log before checking that
		// the tunnel service has stopped.
		for (int i = 0; i < 100 && gateway.log().stream().noneMatch(line -> line.startsWith("POST /por/logout.csp")); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertFalse(SvpnServiceManager.getInstance().isServiceRun());
	}

	/**
	 * A gateway older than 5.8 (the client's own tunnel not used) with the PPTP group policy, whose system VPN is
	 * detected at this address; alice's resource screen there, the Plant group open: an L3 resource and a web one.
	 */
	private RcNavActivity plantGroup(String detectionAddress) throws Exception {
		ConnectTest.readyToConnect().stop();
		Properties old = new Properties();
		// A version below 5.8, so the client's own tunnel is not used for L3 resources.
		old.setProperty("module.version", "5.6.0.0");
		old.setProperty("conf.Other.pptp_grpolicy", "1");
		old.setProperty("conf.Other.pptp_detaddr", detectionAddress);
		old.setProperty("group.5", "Plant");
		// Both resources carry group 5, so they appear in the Plant group.
		old.setProperty("rc.51", "Plant network;2;IP;10.30.0.0~10.30.0.255;1~65535;5");
		old.setProperty("rc.52", "Plant wiki;2;HTTP;10.30.0.10;80;5");
		gateway = new Gateway(0, old);
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		// the client's check whether the system VPN is up ends
		ResourceScreenTest.pumpUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getSimpleName().equals("PptpTestThread")));
		ListView groups = screen.findViewById(R.id.grp_listview);
		// Plant is the group list's last row.
		int plant = groups.getCount() - 1;
		groups.performItemClick(null, plant, plant);
		ResourceScreenTest.pumpUntil(() -> "Plant".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		return screen;
	}

	/** Taps the resource of this name; the system VPN message, once shown (null if it isn't). */
	private static AlertDialog tap(RcNavActivity screen, String name) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		ListView resources = screen.findViewById(R.id.list);
		int row = 0;
		// Linear search by name with no bound: a name that isn't listed makes getView run past the
		// end and fail.
		while (!name.contentEquals(((TextView) resources.getAdapter().getView(row, null, resources).findViewById(R.id.item_name)).getText())) {
			row++;
		}
		resources.performItemClick(resources.getAdapter().getView(row, null, resources), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Any other dialog, or one already dismissed, gives null.
		return shown != null && shown.isShowing() && screen.getString(R.string.rc_need_system_vpn)
				.equals(String.valueOf(shadowOf(shown).getMessage())) ? shown : null;
	}

	@Test
	public void onAnOldGatewayAnL3ResourceAsksForThePptpVpnOnceAndItsWebResourceThenOpens() throws Exception {
		RcNavActivity screen = plantGroup("127.0.0.2");
		assertEquals(null, tap(screen, "Plant network"));
		DialogFragment pptp = (DialogFragment) screen.getFragmentManager().findFragmentByTag("pptp");
		AlertDialog dialog = (AlertDialog) pptp.getDialog();
		assertEquals("Help", ((Button) dialog.findViewById(R.id.vpn_config_help)).getText().toString());
		assertEquals("Copy password", ((Button) dialog.findViewById(R.id.vpn_config_copy)).getText().toString());
		// Confirms the setup dialog, then the dialog it opens next.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// done: the system VPN is set up, the resource needs no dialog any more
		AlertDialog message = tap(screen, "Plant network");
		// After setup the same tap gives the system-VPN message and no setup dialog.
		assertTrue(message != null && screen.getFragmentManager().findFragmentByTag("pptp") == null);
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The web resource opens in the browser without the message.
		assertEquals(null, tap(screen, "Plant wiki"));
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().contains("10.30.0.10"));
	}

	@Test
	public void onAnOldGatewayWhoseSystemVpnAnswersAnL3ResourceNeedsNoDialog() throws Exception {
		RcNavActivity screen = plantGroup("127.0.0.1");
		assertTrue(tap(screen, "Plant network") != null);
		assertEquals(null, screen.getFragmentManager().findFragmentByTag("pptp"));
	}
}
