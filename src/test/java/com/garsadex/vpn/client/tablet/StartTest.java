/*
 * Covers the first screens of a fresh start without a gateway: the welcome screen leads to the
 * connect screen, the disclaimer popup shows until it is agreed, connected addresses are kept as a
 * history with a delete button, and a blank address is refused. setUp only resets the app, so the
 * disclaimer is not agreed unless a test stores it; the connects started toward the unused
 * addresses are left to finish in tearDown.
 */
package com.garsadex.vpn.client.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		// Unlike readyToConnect, freshStart leaves the disclaimer not agreed, which the first test
		// relies on.
		ConnectTest.freshStart();
	}

	/** The connects a test started end (refused) and report on this test's screen, not on the next test's. */
	@After
	public void tearDown() throws InterruptedException {
		ConnectTest.tasksFinished();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}

	private ConnectActivity startConnectScreen() {
		// WelcomeActivity's setup starts the connect screen, which is built from that same intent.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, next).setup().get();
		// Running the posted main-looper work lets the screen show what it posts after setup, such
		// as the disclaimer popup checked below.
		shadowOf(Looper.getMainLooper()).idle();
		return connect;
	}

	@Test
	public void firstStartAsksForTheDisclaimerThenTheConnectScreenWorks() {
		ConnectActivity connect = startConnectScreen();
		assertNotNull(connect.findViewById(R.id.vpn_address_edit));
		assertNotNull(connect.findViewById(R.id.btnWelcomeOK));
		assertTrue(connect.mDisclaimerTabletPopup.isShowing());

		// Agreeing stores the value and drops the popup field, and a second connect screen then
		// shows no popup.
		connect.mDisclaimerTabletPopup.getContentView().findViewById(R.id.disclaimer_agree).performClick();
		assertTrue(ProcessUtils.getAgreeDisclaimerValue());
		assertNull(connect.mDisclaimerTabletPopup);

		assertNull(startConnectScreen().mDisclaimerTabletPopup);
	}

	@Test
	public void connectedAddressesFormTheHistoryAndOneCanBeDeleted() {
		ProcessUtils.putAgreeDisclaimerValue(RuntimeEnvironment.getApplication(), ProcessUtils.DISCLAIMER_KEY, true);
		ConnectActivity connect = startConnectScreen();
		EditText address = (EditText) connect.findViewById(R.id.vpn_address_edit);
		// Each click stores the typed address in the history before its connect runs; nothing
		// listens on port 9, so these connects are refused later.
		for (String typed : new String[] {"127.0.0.1:9", "127.0.0.2:9"}) {
			address.setText(typed);
			connect.findViewById(R.id.btnWelcomeOK).performClick();
		}
		assertEquals(2, SettingCache.getInstance().getSortedUserNames().size());

		connect.findViewById(R.id.vpn_address_dropdown).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = null;
		// Searches every shown dialog's views and keeps the first ListView found, which is the
		// dropdown's list.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			list = list != null ? list : findList(dialog.getWindow().getDecorView());
		}
		assertEquals(2, list.getAdapter().getCount());
		// A row built through the adapter carries the delete button; clicking it in row 0 deletes
		// the address that getItem(0) returns.
		View row = list.getAdapter().getView(0, null, list);
		String deleted = (String) list.getAdapter().getItem(0);
		row.findViewById(R.id.vpn_address_delete).performClick();

		assertEquals(1, SettingCache.getInstance().getSortedUserNames().size());
		assertFalse(SettingCache.getInstance().getSortedUserNames().contains(deleted));
	}

	@Test
	public void anEmptyAddressIsRefused() {
		ProcessUtils.putAgreeDisclaimerValue(RuntimeEnvironment.getApplication(), ProcessUtils.DISCLAIMER_KEY, true);
		ConnectActivity connect = startConnectScreen();
		((EditText) connect.findViewById(R.id.vpn_address_edit)).setText("  ");
		connect.findViewById(R.id.btnWelcomeOK).performClick();
		assertEquals(connect.getString(R.string.vpnclient_setting_address_empty_hint), ShadowToast.getTextOfLatestToast());
		// A setting count of zero shows that the refused address was not stored.
		assertEquals(0, SettingCache.getInstance().getSettingCount());
	}

	/**
	 * Depth-first search that returns the first ListView in tree order, or null when the tree
	 * holds none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
