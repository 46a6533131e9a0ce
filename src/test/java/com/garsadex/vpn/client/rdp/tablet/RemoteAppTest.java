/*
 * Drives the tablet client end to end under Robolectric against a Gateway object whose log records
 * what the gateway and its RDP host receive. Each test logs in through ResourceScreenTest and
 * opens a RemoteApp or desktop resource. It then asserts on the host's log lines, the session
 * bitmap, the shown dialogs or the started activities. Asynchronous work is awaited with
 * pumpUntil, and tearDown waits for the RDP threads and dismisses dialogs so that nothing carries
 * into the next test. Tests that need other gateway settings stop the default gateway and put a
 * new one in the field.
 */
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
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.ConnectTest;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.appstore.AppStoreTest;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;
import com.garsadex.vpn.client.tablet.setting.RdpRcConfListFragment;
import com.garsadex.vpn.client.tablet.setting.SettingsTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.gateway.Gateway;
import stubs.host.Services;

@RunWith(RobolectricTestRunner.class)
public class RemoteAppTest {
	/**
	 * Replaced by tests that need other gateway properties; tearDown stops whichever one is
	 * current.
	 */
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		// readyToConnect prepares the app for login and returns the gateway it will reach.
		gateway = ConnectTest.readyToConnect();
		AppStoreTest.fileManagementAllowed();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Sessions are shut down while the gateway still runs, and leftover dialogs are dismissed
		// after all services stop.
		ConnectTest.tasksFinished();
		sessionsClosed();
		gateway.stop();
		Services.stopAll();
		windowsClosed();
	}

	/**
	 * The app's process ends with the test: its dialogs' windows go, their removal run on the main looper (a window
	 * left would be measured in the next test's set-up, where Robolectric has no ActivityThread yet).
	 */
	public static void windowsClosed() {
		// Dismissing only queues each window's removal; the idle below carries it out.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * The user logs out: the remote sessions close, each on its own threads; the test ends once they have (a close
	 * still running when Robolectric resets the loopers for the next test would wait forever), and with the session
	 * screens' dialogs gone (the program list's rows refresh themselves on timers that outlive the test).
	 */
	public static void sessionsClosed() throws InterruptedException {
		windowsClosed();
		RdpSessionManager.getInstance().shutdown();
		// Polls up to 200 times with 50 ms sleeps, about ten seconds; if matching threads remain
		// after that, it returns without failing.
		for (int i = 0; i < 200; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// Connection threads, sound threads and the render thread are matched by name; once
			// none is left, every session has closed.
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("RDP ")
					|| thread.getName().startsWith("rdpsnd") || thread.getName().equals("Render Thread"))) {
				return;
			}
			Thread.sleep(50);
		}
	}

	/** Logs in and taps the Accounts RemoteApp resource; the session screen the connection opens. */
	static RdpViewActivity session(Gateway gateway, RcNavActivity screen) throws Exception {
		// Accounts is the default RemoteApp that the tests open.
		return session(screen, "Accounts");
	}

	/** Taps a RemoteApp resource of the Applications group; the session screen the connection opens. */
	private static RdpViewActivity session(RcNavActivity screen, String name) throws Exception {
		openApplication(screen, name);
		// The resource tap starts the session screen by intent; Robolectric only records it, so
		// the test builds the activity from that intent itself.
		pumpUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(RdpViewActivity.class.getName(), started.getComponent().getClassName());
		// setup takes the activity through create, start and resume before the help pages are
		// cleared.
		return pastHelp(Robolectric.buildActivity(RdpViewActivity.class, started).setup().get());
	}

	/** The first session screen of the day opens with the help pages: the user pages through them. */
	private static RdpViewActivity pastHelp(RdpViewActivity view) {
		// At most ten pages are turned; the assertion after the loop fails if the help still
		// shows.
		for (int page = 0; page < 10 && view.isHelpOverlayShown(); page++) {
			assertTrue(view.findViewById(R.id.help_next).isShown());
			view.findViewById(R.id.help_next).performClick();
		}
		assertTrue(!view.isHelpOverlayShown());
		return view;
	}

	/** Taps a resource of the Applications group. */
	private static void openApplication(RcNavActivity screen, String name) throws Exception {
		ListView groups = screen.findViewById(R.id.grp_listview);
		// Row 4 of the group list is expected to be Applications, and waiting on the topic text
		// confirms it.
		groups.performItemClick(null, 4, 4);
		pumpUntil(() -> "Applications".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		ListView resources = screen.findViewById(R.id.list);
		int row = 0;
		// Walks the rows until one's name matches, so the name must be in the list.
		while (!name.contentEquals(((TextView) resources.getAdapter().getView(row, null, resources).findViewById(R.id.item_name)).getText())) {
			row++;
		}
		resources.performItemClick(resources.getAdapter().getView(row, null, resources), row, row);
	}

	/** The program list the toolbar's button shows. */
	private static ListView programList(RdpViewActivity view) throws InterruptedException {
		view.findViewById(R.id.ktIbProgramList_RdpView_Tablet).performClick();
		// The dialog fragment is added asynchronously, so the test waits for its tag before
		// reaching into its view.
		pumpUntil(() -> view.getFragmentManager().findFragmentByTag("program list dialog") != null);
		// The list is the first child of the dialog's content frame.
		return (ListView) ((ViewGroup) ((DialogFragment) view.getFragmentManager()
				.findFragmentByTag("program list dialog")).getDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String programName(ListView programs, int row) {
		return ((TextView) programs.getAdapter().getView(row, null, programs).findViewById(R.id.textProgName)).getText().toString();
	}

	@Test
	public void aRemoteAppOpensItsSessionListsTheProgramTakesKeysAndClosesBackToTheResources() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		RdpViewActivity view = session(gateway, screen);
		// The gateway logs the program path that the host was asked to start.
		pumpUntil(() -> gateway.log().contains("rdp start C:\\Apps\\Accounts.exe"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp start C:\\Apps\\Accounts.exe"));
		// the host drew the program's window into the session
		android.graphics.Bitmap screenImage = view.curSession.getConnection().getConn().getBitmap();
		// Drawing is asynchronous; the test waits until pixel (50, 50) turns opaque white.
		pumpUntil(() -> screenImage.getPixel(50, 50) == 0xFFFFFFFF);
		assertEquals(0xFFFFFFFF, screenImage.getPixel(50, 50));

		ListView programs = programList(view);
		assertEquals(1, programs.getCount());
		// Exactly one program is listed, named after the started executable.
		assertEquals("Accounts.exe", programName(programs, 0));
		android.view.View program = programs.getAdapter().getView(0, null, programs);

		((EditText) view.findViewById(R.id.keyboardedit)).append("q");
		// The typed q reaches the host as its scan code 16; the key-up comes last, so waiting on
		// it means the key-down is logged too.
		pumpUntil(() -> gateway.log().contains("rdp key 4 16 up"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp key 4 16 down"));

		// Closing the only program ends the session: the screen finishes, the host logs off and
		// the manager holds no session.
		program.findViewById(R.id.imageProgClose).performClick();
		pumpUntil(() -> view.isFinishing() && gateway.log().contains("rdp logoff"));
		assertTrue(view.isFinishing());
		assertTrue(gateway.log().contains("rdp logoff"));
		assertTrue(RdpSessionManager.getInstance().getSessionMap().isEmpty());
	}

	/**
	 * The Office desktop resource with an account (address 127.0.0.1 and the host's port) saved from its row; tapped,
	 * the resource lists its accounts and the account is launched.
	 */
	private static void desktopWithAccount(Gateway gateway, RcNavActivity screen, String password) throws Exception {
		// Size item 0, the automatic size.
		desktopWithAccount(gateway, screen, password, 0);
	}

	/** The same, the account's screen size the item of its list (0 automatic, 2 800 x 600). */
	private static void desktopWithAccount(Gateway gateway, RcNavActivity screen, String password, int size) throws Exception {
		ListView resources = engineering(screen);
		// Row 2's config button opens the account dialog, whose size spinner is set before
		// fillAccount enters the address, port, user and password.
		resources.getAdapter().getView(2, null, resources).findViewById(R.id.config_button).performClick();
		pumpUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.screen_depth_spinner) != null);
		((android.widget.Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.screen_depth_spinner)).setSelection(size);
		// The port is the one the gateway's host listens on, so the account's connection lands
		// there.
		SettingsTest.fillAccount("127.0.0.1", String.valueOf(gateway.rdpHostPort()), "appsvc", password);
		resources.performItemClick(resources.getAdapter().getView(2, null, resources), 2, 2);
		// Tapping a resource with saved accounts swaps the account list into rc_list_fragment;
		// tapping its first row launches that account.
		pumpUntil(() -> screen.getFragmentManager().findFragmentById(R.id.rc_list_fragment) instanceof RdpRcConfListFragment);
		// The accounts list is cell_groups, inside that fragment's view.
		ListView accounts = screen.getFragmentManager().findFragmentById(R.id.rc_list_fragment).getView().findViewById(R.id.cell_groups);
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
	}

	/** The resource list of the Engineering group, where the Office desktop is the third row. */
	private static ListView engineering(RcNavActivity screen) throws InterruptedException {
		((ListView) screen.findViewById(R.id.grp_listview)).performItemClick(null, 3, 3);
		pumpUntil(() -> "Engineering".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		return screen.findViewById(R.id.list);
	}

	private Gateway withDesktop() throws Exception {
		// the desktop is on this machine: the stand-in host, at the port its account names
		return withDesktop("1~65535");
	}

	/** A gateway whose Office desktop is at these ports of this machine. */
	private Gateway withDesktop(String ports) throws Exception {
		// The default gateway is stopped first, then replaced in the field so that tearDown stops
		// the new one.
		gateway.stop();
		Properties desktop = new Properties();
		// The ports text is spliced into the desktop's resource definition under the key rc.51.
		desktop.setProperty("rc.51", "Office desktop;1;Terminal Service;127.0.0.1;" + ports + ";2");
		return gateway = new Gateway(0, desktop);
	}

	@Test
	public void aDesktopLogsOnToItsHostWhichDrawsTheScreenAndTakesKeys() throws Exception {
		RdpViewActivity view = desktop(ResourceScreenTest.loggedIn(withDesktop()));
		// Checked without waiting: by the time desktop returns, the logon is expected to have
		// completed.
		assertTrue(gateway.log().contains("rdp logon appsvc ok"));
		android.graphics.Bitmap desk = view.curSession.getConnection().getConn().getBitmap();
		// The colour the host paints at (5, 5) shows that its screen reached the bitmap.
		assertEquals(0xFF3A6EA5, desk.getPixel(5, 5));

		// a digit and a space reach the host as their keys' scan codes (0x08, 0x39)
		((EditText) view.findViewById(R.id.keyboardedit)).append("7 ");
		// The space's key-up is the last of the four events, so once it is logged the others are
		// checked directly.
		pumpUntil(() -> gateway.log().contains("rdp key 4 57 up"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp key 4 8 down"));
		assertTrue(gateway.log().contains("rdp key 4 8 up"));
		assertTrue(gateway.log().contains("rdp key 4 57 down"));
	}

	@Test
	public void aDesktopWithoutAnAccountAsksForOneAndStillAsksAfterTheScreenIsRestored() throws Exception {
		// Port 3389 and no saved account, so tapping the resource asks for credentials in the
		// userConfig dialog.
		org.robolectric.android.controller.ActivityController<RcNavActivity> controller = ResourceScreenTest.loggedInScreen(withDesktop("3389"), "secret");
		ListView resources = engineering(controller.get());
		resources.performItemClick(resources.getAdapter().getView(2, null, resources), 2, 2);
		pumpUntil(() -> controller.get().getFragmentManager().findFragmentByTag("userConfig") != null);
		// the system ends the screen behind the user's back and restores it
		controller.recreate();
		// recreate destroyed and rebuilt the activity, and its FragmentManager restored the
		// userConfig fragment; idling lets that fragment's dialog show again.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Read from the restored fragment, so this checks the dialog rebuilt after recreate, not
		// the first one.
		AlertDialog asked = (AlertDialog) ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("userConfig")).getDialog();
		assertTrue(asked.isShowing());
		assertTrue(asked.findViewById(R.id.username_edit) != null);
	}

	@Test
	public void aRemoteAppTheGatewayHasNoServerForShowsItsErrorAndReportsItBack() throws Exception {
		gateway.stop();
		Properties payroll = new Properties();
		// An empty rapp.42 entry leaves the Payroll resource with no server on the gateway.
		payroll.setProperty("rapp.42", "");
		gateway = new Gateway(0, payroll);
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		openApplication(screen, "Payroll");
		// Waits for both the toast and the gateway's record of the reported code, since they
		// arrive independently.
		pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null && gateway.log().contains("RAPP error reported 4"));
		assertEquals("No remote application server is available (gateway code 4).", ShadowToast.getTextOfLatestToast());
		assertTrue(gateway.log().contains("RAPP error reported 4"));
		// No session screen is started when the query fails.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	/** Opens the Office desktop and waits for its session screen. */
	private RdpViewActivity desktop(RcNavActivity screen) throws Exception {
		return desktop(screen, 0);
	}

	private RdpViewActivity desktop(RcNavActivity screen, int size) throws Exception {
		desktopWithAccount(gateway, screen, "Rdp-host-7", size);
		pumpUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return pastHelp(Robolectric.buildActivity(RdpViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get());
	}

	@Test
	public void withReconnectOnALostLinkIsConnectedAgain() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(withDesktop());
		// Settings page 2 is checked for the reconnect option before the desktop opens.
		assertTrue(SettingsTest.reconnectShown(SettingsTest.settings(screen, 2), true));
		RdpViewActivity view = desktop(screen);
		gateway.breakRdpLinks();
		// A second successful logon together with status bit 0x10000000 marks the reconnect; the
		// screen stays open.
		pumpUntil(() -> gateway.log().stream().filter("rdp logon appsvc ok"::equals).count() == 2
				&& (view.curSession.getConnStatus() & 0x10000000) != 0);
		assertEquals(2, gateway.log().stream().filter("rdp logon appsvc ok"::equals).count());
		// The hex status in the failure message shows which bits were set.
		assertTrue(Integer.toHexString(view.curSession.getConnStatus()), (view.curSession.getConnStatus() & 0x10000000) != 0);
		assertTrue(!view.isFinishing());
	}

	@Test
	public void withoutReconnectALostLinkAsksToCloseTheSession() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(withDesktop());
		RdpViewActivity view = desktop(screen);
		gateway.breakRdpLinks();
		// hintDialog is set on the screen once the link is lost; its positive button closes the
		// session.
		pumpUntil(() -> view.hintDialog != null);
		assertEquals(view.getString(R.string.rdp_close_session_title), shadowOf(view.hintDialog).getTitle().toString());
		// Confirming finishes the session screen.
		view.hintDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(view::isFinishing);
		assertTrue(view.isFinishing());
		// One logon only: without the option nothing reconnects.
		assertEquals(1, gateway.log().stream().filter("rdp logon appsvc ok"::equals).count());
	}

	@Test
	public void theTabletLosingItsNetworkDisconnectsTheOpenDesktop() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(withDesktop());
		RdpViewActivity view = desktop(screen);
		android.net.ConnectivityManager network = (android.net.ConnectivityManager) screen
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Both network types are marked disconnected before the broadcast, so the client finds no
		// network at all.
		for (int type : new int[] {android.net.ConnectivityManager.TYPE_MOBILE, android.net.ConnectivityManager.TYPE_WIFI}) {
			shadowOf(network).setNetworkInfo(type, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					android.net.NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, android.net.NetworkInfo.State.DISCONNECTED));
		}
		// The broadcast makes the client look at the network state again.
		screen.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		pumpUntil(view::isFinishing);
		// Status bit 0x10000000 is clear once the screen finishes.
		assertTrue(Integer.toHexString(view.curSession.getConnStatus()), (view.curSession.getConnStatus() & 0x10000000) == 0);
		assertTrue(view.isFinishing());
	}

	/** A finger's tap on the session view at (x, y), with the pause after it that tells it from a double tap. */
	private static void tap(com.garsadex.vpn.client.rdp.session.RdpView session, float x, float y) throws InterruptedException {
		long now = android.os.SystemClock.uptimeMillis();
		// Down and up share one position, 50 ms apart.
		session.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		session.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		// idleFor moves the simulated clock on by 500 ms and runs the main-looper tasks due in
		// that span.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	/** What the host logged under this heading ("rdp mouse ", "rdp key ", ...), the heading taken off. */
	private List<String> hostLog(String heading) {
		List<String> lines = new ArrayList<String>();
		for (String line : gateway.log()) {
			if (line.startsWith(heading)) {
				// The heading is cut off, so the tests compare only the fields after it.
				lines.add(line.substring(heading.length()));
			}
		}
		return lines;
	}

	@Test
	public void aTapClicksWhereTheFingerIsAndInMouseModeWhereThePointerIs() throws Exception {
		RdpViewActivity view = desktop(ResourceScreenTest.loggedIn(withDesktop()));
		com.garsadex.vpn.client.rdp.session.RdpView session = view.curSession.getConnection();
		// Mode 0: taps click where the finger is.
		assertEquals(0, session.getCursorMode());
		tap(session, 100, 120);
		pumpUntil(() -> hostLog("rdp mouse ").size() == 2);
		// left button down (0x9000), then up (0x1000), at the finger (in the remote screen's coordinates)
		String finger = (int) session.toRemoteX(100) + " " + (int) session.toRemoteY(120);
		// The expected point goes through the view's own mapping, so the assertion holds at any
		// scale.
		assertEquals(java.util.Arrays.asList("36864 " + finger, "4096 " + finger), hostLog("rdp mouse "));

		// the toolbar's mouse button: a pointer shown where the host's shape sits, and taps click there
		view.findViewById(R.id.ktIbMouse_RdpActivity_Tablet).performClick();
		// The mouse button switches the view to mode 1.
		assertEquals(1, session.getCursorMode());
		// The cursor object is read live; its x and y are where the pointer stands when the tap
		// arrives.
		com.garsadex.vpn.rdp.proto.CursorInfo pointer = view.curSession.getConnection().getConn().cursor;
		tap(session, 300, 200);
		pumpUntil(() -> hostLog("rdp mouse ").size() == 4);
		// In mouse mode the click lands at the cursor's x and y, which differ from the finger's
		// point.
		String at = (int) session.toRemoteX(pointer.x) + " " + (int) session.toRemoteY(pointer.y);
		assertTrue(!at.equals(finger));
		assertEquals(java.util.Arrays.asList("36864 " + at, "4096 " + at), hostLog("rdp mouse ").subList(2, 4));

		// the multi-finger button: the pointer with the magnifier around it, on the session screen
		view.findViewById(R.id.ktIbMultiFinger_RdpActivity_Tablet).performClick();
		// The multi-finger button switches the view to mode 2.
		assertEquals(2, session.getCursorMode());
		// In mode 2 the current view is attached and holds the magnifier.
		android.view.View layer = view.curSession.getCurrentView();
		assertTrue(layer.getParent() != null && layer.findViewById(R.id.magnifier) != null);
	}

	@Test
	public void aProgramTheHostReportsBusyAsksWhatToDoAndEndingItClosesIt() throws Exception {
		RdpViewActivity view = session(gateway, ResourceScreenTest.loggedIn(gateway));
		pumpUntil(() -> gateway.log().contains("rdp start C:\\Apps\\Accounts.exe"));
		ListView programs = programList(view);
		// rdpHang makes the host report the program as busy, and the list row's status text turns
		// to Busy.
		gateway.rdpHang();
		pumpUntil(() -> "Busy".contentEquals(((TextView) programs.getAdapter().getView(0, null, programs).findViewById(R.id.textProgStatus)).getText()));
		// Tapping a busy row opens the kill program dialog; its positive button ends the program.
		programs.performItemClick(programs.getAdapter().getView(0, null, programs), 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The dialog is fetched through its fragment tag after the looper has run the click.
		AlertDialog busy = (AlertDialog) ((DialogFragment) view.getFragmentManager().findFragmentByTag("kill program dialog")).getDialog();
		assertEquals("Busy", shadowOf(busy).getTitle().toString());
		busy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(() -> gateway.log().contains("rdp logoff"));
		// After waiting on the logoff, the close request for program 100 is expected to be in the
		// log already.
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp close 100"));
	}

	/** Opens Accounts, then Payroll; the program list of Payroll's screen, where Accounts.exe is picked. */
	private ListView bothProgramsThenAccountsPicked(RdpViewActivity[] views) throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		views[0] = session(screen, "Accounts");
		pumpUntil(() -> gateway.log().contains("rdp start C:\\Apps\\Accounts.exe"));
		views[1] = session(screen, "Payroll");
		// Waits until the manager lists two session infos before opening the list.
		pumpUntil(() -> RdpSessionManager.getInstance().getSessionInfos(false).size() == 2);
		ListView programs = programList(views[1]);
		assertEquals(2, programs.getCount());
		// Row order isn't fixed, so the row holding Accounts.exe is found and the other one must
		// be Payroll.exe.
		int row = "Accounts.exe".equals(programName(programs, 0)) ? 0 : 1;
		assertEquals("Payroll.exe", programName(programs, 1 - row));
		// The tap is made on Payroll's screen, which asks to bring Accounts forward.
		programs.performItemClick(programs.getAdapter().getView(row, null, programs), row, row);
		return programs;
	}

	@Test
	public void aSecondAppStartsInTheSameSessionAndTheProgramListBringsEitherToTheFront() throws Exception {
		RdpViewActivity[] views = new RdpViewActivity[2];
		bothProgramsThenAccountsPicked(views);
		// With reuse, both screens share one session object that holds both programs.
		assertTrue(views[0].curSession == views[1].curSession);
		assertEquals(2, views[1].curSession.getConnection().getConn().getProgramCount());
		// Bringing Accounts forward makes the host activate its window.
		pumpUntil(() -> gateway.log().contains("rdp activate 100"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp activate 100"));
	}

	@Test
	public void withoutReuseEachAppHasItsSessionAndTheProgramListSwitchesBetweenThem() throws Exception {
		gateway.stop();
		Properties noReuse = new Properties();
		// Setting rapp_resuse to 0 turns reuse off on the gateway.
		noReuse.setProperty("conf.RemoteApp.rapp_resuse", "0");
		gateway = new Gateway(0, noReuse);
		RdpViewActivity[] views = new RdpViewActivity[2];
		bothProgramsThenAccountsPicked(views);
		assertEquals(2, RdpSessionManager.getInstance().getSessionMap().size());
		// Picking Accounts.exe switched Payroll's screen to Accounts' session, even though the
		// manager holds two sessions.
		assertTrue(views[1].curSession == views[0].curSession);
		// a photo the host then asks for is handed on to the session shown
		gateway.rdpAskPhoto();
		// The host has asked for a picture, and the gallery request is answered with a file URI.
		org.robolectric.shadows.ShadowActivity.IntentForResult gallery = galleryAsked(views[1]);
		shadowOf(views[1]).receiveResult(gallery.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(new java.io.File(views[1].getCacheDir(), "receipt.png"))));
		// The preview intent carries the shown session's lastActivity as sessionID, so the photo
		// goes to that session.
		assertEquals(views[1].curSession.lastActivity, shadowOf(views[1]).getNextStartedActivity().getLongExtra("sessionID", 0));
	}

	@Test
	public void textCopiedOnTheTabletReachesTheHostAndTheHostsCopyReachesTheTablet() throws Exception {
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) org.robolectric.RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		// Set before the session opens, so the text is sent once the session starts.
		clipboard.setText("Invoice 42");
		session(gateway, ResourceScreenTest.loggedIn(gateway));
		pumpUntil(() -> gateway.log().contains("rdp clipboard Invoice 42"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp clipboard Invoice 42"));

		gateway.rdpCopy("Paid in full");
		// String.valueOf turns a null clipboard into "null" rather than throwing while the test
		// waits.
		pumpUntil(() -> "Paid in full".equals(String.valueOf(clipboard.getText())));
		assertEquals("Paid in full", String.valueOf(clipboard.getText()));
	}

	@Test
	public void withTheRecordOptionOnTheHostHearsTheTabletsMicrophone() throws Exception {
		// A ramp pattern of 4410 bytes, easy to find whole among the zeros that follow it.
		byte[] voice = new byte[4410];
		for (int i = 0; i < voice.length; i++) {
			voice[i] = (byte) (i * 5 + 1);
		}
		// the tablet's microphone: the voice, then silence, in real time
		org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
			private int at;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				try {
					// Each read sleeps 20 ms to pace delivery; an interrupt ends the read with 0
					// bytes.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				java.util.Arrays.fill(buffer, offset, offset + size, (byte) 0);
				// Copies what is left of the voice and zeros the rest; the full size is reported
				// on every read, so recording never sees an end of input.
				int n = Math.max(0, Math.min(size, voice.length - at));
				System.arraycopy(voice, at, buffer, offset, n);
				at += n;
				return size;
			}
		});
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		// Recording needs the microphone permission and the rdpSndRecord setting switched on
		// before the session opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		SettingCache.getInstance().putSetting("settings.rdpSndRecord", true);
		session(gateway, screen);
		// The host's recording must contain the voice whole and in order.
		pumpUntil(() -> contains(gateway.rdpHeard(), voice));
		assertTrue(contains(gateway.rdpHeard(), voice));
	}

	/** Whether part stands whole, in order, in all. */
	private static boolean contains(byte[] all, byte[] part) {
		// Tries every offset; an empty part matches at once, and a part longer than all never
		// matches.
		for (int at = 0; at + part.length <= all.length; at++) {
			if (java.util.Arrays.equals(part, java.util.Arrays.copyOfRange(all, at, at + part.length))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void soundTheHostPlaysIsPlayedOnTheTablet() throws Exception {
		java.io.ByteArrayOutputStream played = new java.io.ByteArrayOutputStream();
		// Collects every buffer that any AudioTrack writes; the lock keeps the audio thread from
		// writing while the test reads.
		org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(speaker);
		try {
			session(gateway, ResourceScreenTest.loggedIn(gateway));
			byte[] chime = new byte[4410];
			for (int i = 0; i < chime.length; i++) {
				chime[i] = (byte) (i * 7);
			}
			// Up to three rounds: 3.5 s of simulated time lets the player time out, then the chime
			// is played and polled for up to 5 s.
			for (int attempt = 0; attempt < 3 && !heard(played, chime); attempt++) {
				// the host plays after a quiet while, in which the player stops (its timeout runs on the fake clock)
				org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(3500));
				// The real sleep gives the audio threads time to act on the advanced clock.
				Thread.sleep(500);
				gateway.rdpPlay(chime);
				// Fifty polls of 100 ms, idling the main looper each time.
				for (int i = 0; i < 50 && !heard(played, chime); i++) {
					Thread.sleep(100);
					shadowOf(android.os.Looper.getMainLooper()).idle();
				}
			}
			assertTrue(heard(played, chime));
		} finally {
			// Removed in finally because the listener is registered through a static method and
			// would outlive the test.
			org.robolectric.shadows.ShadowAudioTrack.removeAudioDataListener(speaker);
		}
	}

	@Test
	public void anUpdateTooLargeForTheTabletsMemoryClosesTheSessionsWithANotice() throws Exception {
		RdpViewActivity view = session(gateway, ResourceScreenTest.loggedIn(gateway));
		// rdpOversize sends an update too large for memory; the screen must finish with the
		// out-of-memory toast and leave no session.
		gateway.rdpOversize();
		pumpUntil(view::isFinishing);
		assertTrue(view.isFinishing());
		assertEquals(view.getString(R.string.rdp_error_oom), ShadowToast.getTextOfLatestToast());
		assertTrue(RdpSessionManager.getInstance().getSessionMap().isEmpty());
	}

	private static boolean heard(java.io.ByteArrayOutputStream played, byte[] sound) {
		synchronized (played) {
			return contains(played.toByteArray(), sound);
		}
	}

	@Test
	public void theProgramsTrayIconIsDrawnAtTheBottomAndATapOnItReachesTheHost() throws Exception {
		RdpViewActivity view = session(gateway, ResourceScreenTest.loggedIn(gateway));
		com.garsadex.vpn.rdp.proto.RdpConn conn = view.curSession.getConnection().getConn();
		// The tray icon arrives asynchronously; exactly one icon is expected.
		pumpUntil(() -> conn.getTrayCount() == 1);
		assertEquals(1, conn.getTrayCount());
		// the first icon sits 10 pixels from the right edge, in the bottom 22 rows of the remote screen
		com.garsadex.vpn.client.rdp.session.RdpView session = view.curSession.getConnection();
		// Remote units per view pixel, taken as equal on both axes since it also scales y.
		float scale = session.toRemoteX(1) - session.toRemoteX(0);
		// Inverts the mapping: the remote point (width - 20, height - 10) lies inside the first
		// icon, whose box spans x from width - 29 to width - 13 and y from height - 19 to height -
		// 3.
		tap(session, (conn.options.width - 20 - session.toRemoteX(0)) / scale,
				(conn.options.height - 10 - session.toRemoteY(0)) / scale);
		pumpUntil(() -> gateway.log().contains("rdp tray 1 513"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp tray 1 513"));
	}

	@Test
	public void turningTheScreenReconnectsTheDesktopAtTheTurnedSize() throws Exception {
		RdpViewActivity view = desktop(ResourceScreenTest.loggedIn(withDesktop()), 2);
		// The first logged size reads WxH; after turning, the next must read HxW, so 800x600
		// becomes 600x800.
		String[] size = hostLog("rdp screen ").get(0).split("x");
		view.findViewById(R.id.ktIbScrOrientation_RdpActivity_Tablet).performClick();
		// Waits for the second screen size and for the status bit, so the reconnect has finished.
		pumpUntil(() -> hostLog("rdp screen ").size() == 2 && (view.curSession.getConnStatus() & 0x10000000) != 0);
		assertEquals(size[1] + "x" + size[0], hostLog("rdp screen ").get(1));
		assertTrue((view.curSession.getConnStatus() & 0x10000000) != 0);
	}

	/** The gallery the session screen asks for a picture (the activities started before it are passed over). */
	private static org.robolectric.shadows.ShadowActivity.IntentForResult galleryAsked(RdpViewActivity view) throws InterruptedException {
		pumpUntil(() -> {
			// Skips other started-for-result activities until the GET_CONTENT request is at the
			// head of the queue.
			while (shadowOf(view).peekNextStartedActivityForResult() != null
					&& !Intent.ACTION_GET_CONTENT.equals(shadowOf(view).peekNextStartedActivityForResult().intent.getAction())) {
				shadowOf(view).getNextStartedActivityForResult();
			}
			return shadowOf(view).peekNextStartedActivityForResult() != null;
		});
		// Takes the gallery request off the queue, so later peeks start past it.
		return shadowOf(view).getNextStartedActivityForResult();
	}

	@Test
	public void aPhotoTheRemoteAppAsksForIsPickedPreviewedAndSent() throws Exception {
		RdpViewActivity view = session(gateway, ResourceScreenTest.loggedIn(gateway));
		java.io.File photo = new java.io.File(view.getCacheDir(), "receipt.png");
		// A real 40 x 30 PNG is written so that the upload has bytes to compare.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
		List<byte[]> received = gateway.rdpAskPhoto();
		org.robolectric.shadows.ShadowActivity.IntentForResult gallery = galleryAsked(view);
		assertEquals("image/*", gallery.intent.getType());
		shadowOf(view).receiveResult(gallery.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(photo)));
		// The chosen photo opens the preview screen, built here from its intent; its upload button
		// sends the photo.
		Intent preview = shadowOf(view).getNextStartedActivity();
		com.garsadex.vpn.client.tablet.easyfile.EIMPreviewActivity previewing = Robolectric.buildActivity(
				com.garsadex.vpn.client.tablet.easyfile.EIMPreviewActivity.class, preview).setup().get();
		previewing.findViewById(R.id.preview_upload).performClick();
		pumpUntil(() -> received.size() == 1);
		// The bytes the host received must equal the file byte for byte.
		assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()), received.get(0)));
		pumpUntil(previewing::isFinishing);
		assertTrue(previewing.isFinishing());
	}

	@Test
	public void theFunctionKeyBarSendsKeyCombinationsAndHeldModifiers() throws Exception {
		RdpViewActivity view = desktop(ResourceScreenTest.loggedIn(withDesktop()));
		// The toolbar button shows the function-key bar that the next clicks use.
		view.findViewById(R.id.ktIbToolbar_RdpActivity_Tablet).performClick();
		// copy: Ctrl down, C down, C up, Ctrl up (scan codes 29, 46)
		view.findViewById(R.id.kb_copy).performClick();
		pumpUntil(() -> hostLog("rdp key ").size() == 4);
		assertEquals(java.util.Arrays.asList("4 29 down", "4 46 down", "4 46 up", "4 29 up"), hostLog("rdp key "));
		// Alt held on the bar for the next key, F4, and let go after it
		view.findViewById(R.id.kb_alt).performClick();
		// Alt stays held until the next key, so the log shows Alt (56) pressed around F4 (62).
		view.findViewById(R.id.kb_f4).performClick();
		pumpUntil(() -> hostLog("rdp key ").size() == 8);
		// Entries 4 to 8 hold only the Alt+F4 events.
		assertEquals(java.util.Arrays.asList("4 56 down", "4 62 down", "4 62 up", "4 56 up"), hostLog("rdp key ").subList(4, 8));
	}

	@Test
	public void aSharedDesktopOpensWithItsShellStartedOnTheHost() throws Exception {
		RdpViewActivity view = session(ResourceScreenTest.loggedIn(gateway), "Shared desktop");
		pumpUntil(() -> gateway.log().contains("rdp start C:\\Windows\\explorer.exe"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp start C:\\Windows\\explorer.exe"));
		// The shared desktop is expected to open with resource type 3 and explorer as its program.
		assertEquals(3, view.curSession.getOptions().rcType);
	}

	@Test
	public void aVirtualDesktopTheGatewayHasRunningOpensOnItsHost() throws Exception {
		RdpViewActivity view = session(ResourceScreenTest.loggedIn(gateway), "Virtual desktop");
		// The gateway logs virtual desktop 43 as running, and the host logs the account's logon.
		assertTrue(gateway.log().toString(), gateway.log().contains("VDI 43 running"));
		assertTrue(gateway.log().contains("rdp logon appsvc ok"));
		assertEquals(4, view.curSession.getOptions().rcType);
		assertTrue((view.curSession.getConnStatus() & 0x10000000) != 0);
	}
}
