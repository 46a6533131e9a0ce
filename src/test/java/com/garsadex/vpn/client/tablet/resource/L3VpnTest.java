package com.garsadex.vpn.client.tablet.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowDialog;

import stubs.gateway.Gateway;
import stubs.host.Services;
import stubs.natives.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class L3VpnTest {
	private Gateway gateway;

	@After
	public void tearDown() {
		gateway.stop();
		Services.stopAll();
	}

	@Test
	public void anL3ResourceStartsTheTunnelWithTheGatewaysAddressAndItsRoutesAndLogoutStopsIt() throws Exception {
		ConnectTest.readyToConnect().stop();
		Properties l3 = new Properties();
		// two L3VPN-only ranges that touch: one route block each after the merge
		l3.setProperty("rc.31", "Office LAN;2;IP;10.0.0.0~10.0.0.255;1~65535;1;1");
		l3.setProperty("rc.32", "Lab;2;IP;10.0.1.0~10.0.1.127;1~65535;1;1");
		gateway = new Gateway(0, l3);
		ShadowVpnServiceBuilder.reset();
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		// the system asks the user whether the app may set up a VPN; the user agrees
		for (int i = 0; i < 100 && shadowOf(screen).peekNextStartedActivityForResult() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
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
		assertTrue(SvpnServiceManager.getInstance().isServiceRun());
		// the tunnel reported its start: "Starting the L3VPN service…" is gone
		ResourceScreenTest.pumpUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));

		shadowOf(screen).clickMenuItem(R.id.menu_logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && gateway.log().stream().noneMatch(line -> line.startsWith("POST /por/logout.csp")); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertFalse(SvpnServiceManager.getInstance().isServiceRun());
	}
}
