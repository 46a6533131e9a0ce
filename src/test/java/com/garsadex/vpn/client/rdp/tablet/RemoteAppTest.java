package com.garsadex.vpn.client.rdp.tablet;

import static com.garsadex.vpn.client.tablet.resource.ResourceScreenTest.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		ListView groups = screen.findViewById(R.id.grp_listview);
		groups.performItemClick(null, 4, 4);
		pumpUntil(() -> "Applications".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		ListView resources = screen.findViewById(R.id.list);
		resources.performItemClick(resources.getAdapter().getView(0, null, resources), 0, 0);
		pumpUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(RdpViewActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(RdpViewActivity.class, started).setup().get();
	}

	@Test
	public void aRemoteAppOpensItsSessionListsTheProgramTakesKeysAndClosesBackToTheResources() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		RdpViewActivity view = session(gateway, screen);
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp start C:\\Apps\\Accounts.exe"));

		view.showProgramList();
		pumpUntil(() -> view.getFragmentManager().findFragmentByTag("program list dialog") != null);
		ListView programs = (ListView) ((ViewGroup) ((DialogFragment) view.getFragmentManager()
				.findFragmentByTag("program list dialog")).getDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, programs.getCount());
		android.view.View program = programs.getAdapter().getView(0, null, programs);
		assertEquals("Accounts.exe", ((TextView) program.findViewById(R.id.textProgName)).getText().toString());

		((EditText) view.findViewById(R.id.keyboardedit)).append("q");
		pumpUntil(() -> gateway.log().stream().anyMatch(line -> line.startsWith("rdp char q") || line.startsWith("rdp key")));
		assertTrue(gateway.log().toString(), gateway.log().stream().anyMatch(line -> line.startsWith("rdp char q") || line.startsWith("rdp key")));

		program.findViewById(R.id.imageProgClose).performClick();
		pumpUntil(view::isFinishing);
		assertTrue(view.isFinishing());
		assertTrue(gateway.log().contains("rdp logoff"));
		assertTrue(RdpSessionManager.getInstance().getSessionMap().isEmpty());
	}
}
