/*
 * Tests the app store shown on the resource screen after a login, with the apps listed by the
 * Gateway. The store's buttons follow the installed packages, which the test sets through the
 * shadow package manager, and its downloads follow the shadow network state and whether the
 * gateway still answers. A finished download reaches the system installer through the app's file
 * provider. A second test checks that the list manager reports a finished load to its listener
 * even after its singleton was cleared.
 */
package com.garsadex.vpn.client.tablet.appstore;

import static com.garsadex.vpn.client.tablet.resource.ResourceScreenTest.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.appstore.AppManager2;
import com.garsadex.vpn.client.tablet.ConnectTest;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.gateway.Gateway;
import stubs.host.Services;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		// readyToConnect resets the app before the Gateway starts; file management is allowed
		// before any test opens the store.
		gateway = ConnectTest.readyToConnect();
		fileManagementAllowed();
	}

	/** The user let the client manage the device's files (Android 11+ asks in the system settings). */
	public static void fileManagementAllowed() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// External storage must exist for the downloaded package to have somewhere to go.
		ShadowEnvironment.addExternalDir("sdcard");
		// The app ops mode is looked up by uid and package, so the calling uid must first map to
		// this package in the package manager.
		shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Binder.getCallingUid(), app.getPackageName());
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				android.os.Binder.getCallingUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
	}

	@After
	public void tearDown() throws InterruptedException {
		ConnectTest.tasksFinished();
		gateway.stop();
		Services.stopAll();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
		// what the resource screen does when it goes: the store fragment is one for the app's life
		AppStoreFragment.destroyInstance();
	}


	/** Whether the store lists the gateway's two apps. */
	private static boolean listed(RcNavActivity screen) {
		ListView apps = screen.findViewById(R.id.AppStore_ListView);
		return apps != null && apps.getAdapter() != null && apps.getAdapter().getCount() == 2;
	}

	private static String caption(ListView apps, int position) {
		// Each call builds a new row from the adapter, so it reads the current state of the list,
		// not an older view.
		return ((Button) apps.getAdapter().getView(position, null, apps).findViewById(R.id.btn_install)).getText().toString();
	}

	/**
	 * Installs a package whose metadata holds the given mark; the store compares it with the
	 * gateway's list, which decides between Update and Launch, as the assertions show.
	 */
	private static void install(String packageName, String mark) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("com.garsadex.easyapp.version", mark);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void theStoreListsTheGatewaysAppsOffersUpdatesAndInstallsADownload() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		// an older Team Notes is on the tablet
		install("com.example.notes", "mark_2");
		screen.findViewById(R.id.app_title).performClick();
		// The list loads in the background after the store tab is clicked.
		pumpUntil(() -> listed(screen));
		ListView apps = screen.findViewById(R.id.AppStore_ListView);
		// the update comes first
		assertEquals("Team Notes", ((TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.app_name)).getText());
		assertEquals("Update", caption(apps, 0));
		assertEquals("Expenses", ((TextView) apps.getAdapter().getView(1, null, apps).findViewById(R.id.app_name)).getText());
		assertEquals("Install", caption(apps, 1));

		// no network: nothing is downloaded
		ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the install click only shows a toast and sends no package request.
		shadowOf(network).setActiveNetworkInfo(null);
		apps.getAdapter().getView(0, null, apps).findViewById(R.id.btn_install).performClick();
		assertEquals("The network is not available.", ShadowToast.getTextOfLatestToast());
		assertTrue(gateway.log().stream().noneMatch(line -> line.endsWith(".pkg")));

		// on the mobile network the store asks before downloading; the package goes to the installer
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		apps.getAdapter().getView(1, null, apps).findViewById(R.id.btn_install).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The installer is started through the application, so its intent is read from the
		// application's shadow.
		pumpUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
		assertEquals("com.garsadex.vpn.client.tablet.fileProvider", installer.getData().getAuthority());
		// Reading the URI through the content resolver shows the provider serves the downloaded
		// file, an archive that starts with the manifest naming the package.
		try (InputStream in = screen.getContentResolver().openInputStream(installer.getData());
				ZipInputStream apk = new ZipInputStream(in)) {
			assertEquals("AndroidManifest.xml", apk.getNextEntry().getName());
			assertTrue(new String(apk.readAllBytes()).contains("com.example.expenses"));
		}
		// the package installer installs it: the system announces the new package
		install("com.example.expenses", "mark_7");
		// The store updates on the package-added broadcast, not on the install itself, so the
		// caption is polled until it reads Launch.
		screen.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.expenses")));
		pumpUntil(() -> caption(apps, 1).equals("Launch"));
		assertEquals("Launch", caption(apps, 1));

		// the gateway is gone: the update's download fails and the update is offered again
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// On Wi-Fi no confirmation is asked, so the click downloads at once; with the gateway
		// stopped that download fails.
		gateway.stop();
		apps.getAdapter().getView(0, null, apps).findViewById(R.id.btn_install).performClick();
		// The caption reads Downloading right after the click, before any background work runs.
		assertEquals("Downloading", caption(apps, 0));
		pumpUntil(() -> caption(apps, 0).equals("Update"));
		assertEquals("Update", caption(apps, 0));
		// No installer was started for the failed download.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void aListArrivingAfterTheResourceScreenWentStillReachesItsObserver() throws Exception {
		ResourceScreenTest.loggedIn(gateway);
		// The manager is taken before the singleton is cleared; the listener must still be told of
		// this instance.
		AppManager2 manager = AppManager2.getInstance();
		AppManager2[] told = new AppManager2[1];
		// The array lets the lambda store the reported manager for the test to read.
		manager.setListener(updated -> told[0] = updated);
		manager.refresh();
		// the resource screen goes while the list loads (its onDestroy clears the store's list manager)
		AppManager2.clearInstance();
		pumpUntil(() -> told[0] != null);
		// The listener receives the instance that was cleared, not a new one.
		assertEquals(manager, told[0]);
	}
}
