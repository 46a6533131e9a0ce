/*
 * Robolectric tests of the resource screen that a login leads to, together with the static helpers
 * the MDM and L3 tests reuse. The helpers follow the host's order. connected() enters the
 * gateway's address on the connect screen and builds the login screen from the intent it started.
 * loggedInScreen() then fills in alice's login dialog and builds RcNavActivity from the intent the
 * login screen started, returning once the group list has an adapter. pumpUntil is the shared
 * wait: it sleeps in real time so background threads get on, and it idles the main looper between
 * checks. setUp takes a running gateway from ConnectTest.readyToConnect, and tearDown stops it
 * along with the services.
 */
package com.garsadex.vpn.client.tablet.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.AuthActivity;
import com.garsadex.vpn.client.tablet.ConnectActivity;
import com.garsadex.vpn.client.tablet.ConnectTest;
import com.garsadex.vpn.client.tablet.R;

import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.gateway.Gateway;
import stubs.host.Services;

@RunWith(RobolectricTestRunner.class)
public class ResourceScreenTest {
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
	}

	/** Runs the main looper in real time until done, as the host does, for 15 s at most. */
	public static void pumpUntil(BooleanSupplier done) throws InterruptedException {
		// 300 rounds × 50 ms = 15 s; when done never holds it returns without failing, so callers
		// assert again.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Connects, logs in as alice and opens the resource screen the login leads to, as the host does. */
	public static RcNavActivity loggedIn(Gateway gateway) throws Exception {
		return loggedIn(gateway, "secret");
	}

	/** Connects to the gateway and opens the login screen the connect screen leads to. */
	public static AuthActivity connected(Gateway gateway) throws Exception {
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		((EditText) connect.findViewById(R.id.vpn_address_edit)).setText("127.0.0.1:" + gateway.port());
		connect.findViewById(R.id.btnWelcomeOK).performClick();
		pumpUntil(() -> shadowOf(connect).peekNextStartedActivity() != null);
		// Built from the started intent, so the login screen gets whatever the connect screen put
		// in it.
		return Robolectric.buildActivity(AuthActivity.class, shadowOf(connect).getNextStartedActivity()).setup().get();
	}

	public static RcNavActivity loggedIn(Gateway gateway, String password) throws Exception {
		return loggedInScreen(gateway, password).get();
	}

	/** The same, with the resource screen's controller, by which the host ends it. */
	public static ActivityController<RcNavActivity> loggedInScreen(Gateway gateway, String password) throws Exception {
		AuthActivity auth = connected(gateway);
		// The login dialog is the newest dialog the login screen showed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_username)).setText("alice");
		((EditText) dialog.findViewById(R.id.edt_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(() -> shadowOf(auth).peekNextStartedActivity() != null);
		// Prepared before the resource screen is built.
		Services.bindTimeQuery();
		// Setting up the screen through the controller lets callers such as the logout test take
		// it through pause, stop and destroy.
		ActivityController<RcNavActivity> controller = Robolectric.buildActivity(RcNavActivity.class, shadowOf(auth).getNextStartedActivity()).setup();
		RcNavActivity screen = controller.get();
		// The screen counts as ready once the group list has an adapter.
		pumpUntil(() -> ((ListView) screen.findViewById(R.id.grp_listview)).getAdapter() != null);
		return controller;
	}

	private static String rowText(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Resource rows hold an item_name view; rows without one are taken to be a TextView
		// themselves.
		TextView name = row.findViewById(R.id.item_name) != null ? row.findViewById(R.id.item_name) : (TextView) row;
		return name.getText().toString();
	}

	@Test
	public void afterLoginTheGatewaysGroupsAndResourcesShowAndAWebResourceOpensInTheBrowser() throws Exception {
		RcNavActivity screen = loggedIn(gateway);
		ListView groups = screen.findViewById(R.id.grp_listview);
		// Favourites and History come first, then the gateway's groups, so index 2 is Office and
		// index 3 is Engineering.
		assertEquals("Favourites History Office Engineering", rowText(groups, 0) + " " + rowText(groups, 1) + " "
				+ rowText(groups, 2) + " " + rowText(groups, 3));
		groups.performItemClick(null, 2, 2);
		pumpUntil(() -> "Office".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		ListView resources = screen.findViewById(R.id.list);
		assertEquals(2, resources.getCount());
		assertEquals("Intranet", rowText(resources, 0));
		resources.performItemClick(resources.getAdapter().getView(0, null, resources), 0, 0);
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser is sent through the gateway's own HTTPS address, with the resource's host
		// inside the URL.
		assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://127.0.0.1:" + gateway.port() + "/"));
		assertTrue(browser.getDataString().contains("intranet.example"));
	}

	/**
	 * Reads the state_value text of one status row: row 0 is the connection state, row 1 the user
	 * and row 2 the online time.
	 */
	private static String statusValue(ListView rows, int position) {
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.state_value)).getText().toString();
	}

	@Test
	public void theServiceStatusShowsTheUserAndAGrowingOnlineTime() throws Exception {
		RcNavActivity screen = loggedIn(gateway);
		// The status is opened only once the gateway has logged a TIMQ line that starts with "TIMQ
		// 3 ".
		pumpUntil(() -> gateway.log().stream().anyMatch(line -> line.startsWith("TIMQ 3 ")));
		shadowOf(screen).clickMenuItem(R.id.menu_status);
		pumpUntil(() -> screen.getFragmentManager().findFragmentByTag("service_status_dialog") != null);
		ListView rows = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("service_status_dialog"))
				.getDialog().findViewById(R.id.service_liststate);
		assertEquals("alice", statusValue(rows, 1));
		assertEquals("Connected", statusValue(rows, 0));
		String first = statusValue(rows, 2);
		// After 2.1 s the online time must change, and as a string it must sort after the first
		// value.
		Thread.sleep(2100);
		pumpUntil(() -> !statusValue(rows, 2).equals(first));
		assertTrue(first + " then " + statusValue(rows, 2), statusValue(rows, 2).compareTo(first) > 0);
	}

	@Test
	public void logoutTellsTheGatewayAndReturnsToTheConnectScreenAndTheNextLoginStays() throws Exception {
		// The controller is kept so the first screen can be ended as the host would end it.
		ActivityController<RcNavActivity> first = loggedInScreen(gateway, "secret");
		RcNavActivity screen = first.get();
		pumpUntil(() -> gateway.log().stream().anyMatch(line -> line.startsWith("TIMQ ")));
		shadowOf(screen).clickMenuItem(R.id.menu_logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(ConnectActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(gateway.log().stream().anyMatch(line -> line.startsWith("POST /por/logout.csp")));
		// the finished screen goes, as the host ends it; the user logs in again
		first.pause().stop().destroy();
		// and so does its listener for the permission notices
		assertTrue(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(registered -> registered.getBroadcastReceiver() instanceof NotifyReceiver));
		RcNavActivity again = loggedIn(gateway);
		// nor "Connecting…" nor "Starting the L3VPN service…" is left over the resources
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// the first session's keep-alive is gone with its screen: this session has its own, and stays
		String session = com.garsadex.vpn.client.service.setting.SystemConfiguration.getInstance().getTwfId();
		// Stops on either this session's keep-alive or an unexpected screen start, and the two
		// asserts then tell the two apart.
		pumpUntil(() -> gateway.log().stream().anyMatch(line -> line.startsWith("TIMQ ") && line.endsWith(session))
				|| shadowOf(again).peekNextStartedActivity() != null);
		assertTrue(gateway.log().toString(), gateway.log().stream().anyMatch(line -> line.startsWith("TIMQ ") && line.endsWith(session)));
		assertEquals(null, shadowOf(again).peekNextStartedActivity());
	}

	@Test
	public void aSessionTheGatewayEndsIsLoggedOut() throws Exception {
		RcNavActivity screen = loggedIn(gateway);
		// the open status dialog has the keep-alive ask every 5 s instead of 30
		shadowOf(screen).clickMenuItem(R.id.menu_status);
		// The gateway ends alice's session; the client must notice and go back to the connect
		// screen.
		gateway.endSession("alice");
		pumpUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(ConnectActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aStarredResourceIsAFavouriteAndAnOpenedOneIsInHistory() throws Exception {
		RcNavActivity screen = loggedIn(gateway);
		ListView groups = screen.findViewById(R.id.grp_listview);
		groups.performItemClick(null, 3, 3);
		pumpUntil(() -> "Engineering".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		// Edit mode shows the stars; the first row is starred, edit mode is closed, then the
		// second row is opened to put it in history.
		screen.findViewById(R.id.editor).performClick();
		ListView resources = screen.findViewById(R.id.list);
		resources.getAdapter().getView(0, null, resources).findViewById(R.id.favor_star).performClick();
		screen.findViewById(R.id.finish).performClick();
		resources.performItemClick(resources.getAdapter().getView(1, null, resources), 1, 1);
		groups.performItemClick(null, 0, 0);
		pumpUntil(() -> "Favourites".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		ListView favourites = screen.findViewById(R.id.list);
		assertEquals(1, favourites.getCount());
		assertEquals("Wiki", rowText(favourites, 0));
		groups.performItemClick(null, 1, 1);
		pumpUntil(() -> "History".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		ListView history = screen.findViewById(R.id.list);
		assertEquals(1, history.getCount());
		assertEquals("Builds", rowText(history, 0));
	}

	@Test
	public void anEmptyResourceListShowsTheNoResourceHint() throws Exception {
		gateway.stop();
		Properties none = new Properties();
		// Blanking these eight resource keys leaves no resources, so only Favourites and History
		// remain as groups.
		for (String rc : new String[] {"rc.11", "rc.12", "rc.21", "rc.22", "rc.41", "rc.42", "rc.43", "rc.44"}) {
			none.setProperty(rc, "");
		}
		gateway = new Gateway(0, none);
		RcNavActivity screen = loggedIn(gateway);
		assertEquals(2, ((ListView) screen.findViewById(R.id.grp_listview)).getCount());
		// With nothing to list, the history hint shows and the resource list is hidden.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.history).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.list).getVisibility());
	}
}
