package com.garsadex.vpn.client.tablet.easyfile;

import static com.garsadex.vpn.client.tablet.resource.ResourceScreenTest.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.widget.ListView;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.tablet.ConnectTest;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.gateway.Gateway;
import stubs.host.Services;

@RunWith(RobolectricTestRunner.class)
public class EasyFileTest {
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		gateway = ConnectTest.readyToConnect();
		// the user let the client manage the device's files (Android 11+ asks in the system settings)
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.addExternalDir("sdcard");
		shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Binder.getCallingUid(), app.getPackageName());
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				android.os.Binder.getCallingUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
	}

	@After
	public void tearDown() {
		gateway.stop();
		Services.stopAll();
	}

	private static List<String> names(EsBaseFileFragment page) {
		List<String> names = new ArrayList<String>();
		for (ESFile file : page.mAdapter.getListItems()) {
			names.add(file.getName());
		}
		return names;
	}

	/** Opens EasyFile on the resource screen and the row of its list (0 recent, 1 local, 2 personal, 3 shared). */
	private static EsBaseFileFragment open(RcNavActivity screen, int row) throws InterruptedException {
		// Android gives the shown window's first focusable view the focus; Robolectric leaves it to the test
		shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.url_edit));
		screen.findViewById(R.id.es_title).performClick();
		ListView places = screen.findViewById(R.id.file_mgr_listview);
		pumpUntil(() -> places.getAdapter().getCount() == 4);
		places.performItemClick(places.getAdapter().getView(row, null, places), row, row);
		pumpUntil(() -> screen.getFragmentManager().findFragmentById(R.id.details) instanceof EsBaseFileFragment);
		return (EsBaseFileFragment) screen.getFragmentManager().findFragmentById(R.id.details);
	}

	@Test
	public void thePersonalFolderListsTheUsersFilesOnTheGateway() throws Exception {
		EsBaseFileFragment personal = open(ResourceScreenTest.loggedIn(gateway), 2);
		pumpUntil(() -> names(personal).contains("Plan.txt"));
		assertEquals("[Plan.txt]", names(personal).toString());
	}
}
