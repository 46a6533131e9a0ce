/*
 * Opens the app through easyconnect links the way another app would, following each started screen
 * until the resource screen or the login screen is reached, and checks the requests the stub
 * gateway logged. A password link logs in directly. A dingtalk link's code works once, and a
 * second use leaves the login screen in place.
 */
package com.garsadex.vpn.client.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.gateway.Gateway;
import stubs.host.Services;

@RunWith(RobolectricTestRunner.class)
public class AutologinTest {
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		gateway = ConnectTest.readyToConnect();
	}

	@After
	public void tearDown() throws InterruptedException {
		ConnectTest.tasksFinished();
		gateway.stop();
		Services.stopAll();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
		// These static flags are cleared so that a link handled in one test does not carry over to
		// the next.
		AutologinActivity.AutoBoot = false;
		AutologinActivity.dingtalkAuth = false;
	}

	/** Follows the screens the link opens, as the host does, until a screen of the class asked for or a time out. */
	private Activity follow(String link, Class<? extends Activity> until) throws Exception {
		AutologinActivity autologin = Robolectric.buildActivity(AutologinActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
		// nextActivity starts the first screen; the loop below picks up each screen it leads to.
		autologin.nextActivity();
		Activity current = autologin;
		// At most 300 rounds of 50 ms, about 15 seconds, before the last screen reached is
		// returned.
		for (int i = 0; i < 300 && !until.isInstance(current); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null) {
				// Binds the stub time query service before the resource screen is built.
				if (next.getComponent().getClassName().equals(RcNavActivity.class.getName())) {
					Services.bindTimeQuery();
				}
				current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
			}
		}
		return current;
	}

	@Test
	public void aLinkWithServerUserAndPasswordLogsInWithoutTyping() throws Exception {
		Activity reached = follow("easyconnect://login/https://127.0.0.1:" + gateway.port() + "/alice/secret", RcNavActivity.class);
		assertTrue(reached instanceof RcNavActivity);
		assertTrue(gateway.log().stream().anyMatch(line -> line.startsWith("POST /por/login_psw.csp?")));
	}

	@Test
	public void aDingtalkLinkLogsInWithItsCodeOnce() throws Exception {
		String link = "easyconnect://dingtalk/auth?vpn=https://127.0.0.1:" + gateway.port() + "&code=dt-code-1";
		assertTrue(follow(link, RcNavActivity.class) instanceof RcNavActivity);
		// the code again: the gateway refuses it, and the login screen stays
		Activity auth = follow(link, AuthActivity.class);
		// Waits until the gateway has seen two dingtalk logins, the second being the reused code.
		ResourceScreenTest.pumpUntil(() -> gateway.log().stream().filter(line -> line.contains("/por/login_dingtalk.csp")).count() == 2);
		// About one more second of pumping, so that any screen the refusal starts would be
		// recorded.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(null, shadowOf(auth).peekNextStartedActivity());
	}
}
