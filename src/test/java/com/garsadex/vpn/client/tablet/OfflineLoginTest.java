/*
 * Checks the offline login path with no gateway at all: a fresh start is prepared and its gateway
 * stopped at once, then the connect screen's offline action leads through the authentication
 * screen to the resource screen. The test follows each started activity by building it from the
 * intent the previous screen started, then waits for the group list to load in the background.
 */
package com.garsadex.vpn.client.tablet;

import static com.garsadex.vpn.client.tablet.resource.ResourceScreenTest.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineLoginTest {
	/** The app's process ends with the test: the background tasks it started finish, its windows close. */
	@After
	public void tearDown() throws InterruptedException {
		ConnectTest.tasksFinished();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}

	@Test
	public void theOfflineLoginOpensTheResourceScreenWithTheShippedConfigurationAndNoSession() throws Exception {
		// readyToConnect gives the fresh start with the disclaimer agreed; stopping its gateway
		// right away leaves nothing to answer, so only the offline path can reach the resource
		// screen.
		ConnectTest.readyToConnect().stop();
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		// what the "Offline login" button of the connect screen's failure dialogs does
		connect.doOfflineClick();
		Intent next = shadowOf(connect).getNextStartedActivity();
		// The authentication screen itself starts the resource screen during setup, with no dialog
		// or input.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
		Intent resources = shadowOf(auth).getNextStartedActivity();
		assertEquals(RcNavActivity.class.getName(), resources.getComponent().getClassName());
		RcNavActivity screen = Robolectric.buildActivity(RcNavActivity.class, resources).setup().get();
		// The group list is filled by a background task, so the adapter is polled for instead of
		// being read at once.
		pumpUntil(() -> ((ListView) screen.findViewById(R.id.grp_listview)).getAdapter() != null);
		assertEquals(2, ((ListView) screen.findViewById(R.id.grp_listview)).getCount());
		assertTrue(SettingCache.getInstance().isOfflineLogin());
		// no session: no service status, no keep-alive
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_status));
		assertNull(screen.mTimeQueryservice);
	}
}
