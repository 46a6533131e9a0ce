package com.garsadex.vpn.client.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garsadex.vpn.client.service.appstore.AppManager2;
import com.garsadex.vpn.client.service.auth.DeviceIdManager;
import com.garsadex.vpn.client.service.auth.DeviceIdStorageManager;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private Gateway gateway;

	/** A running stand-in gateway, and a client past its first start (disclaimer agreed, permissions granted). */
	public static Gateway readyToConnect() throws Exception {
		freshStart();
		ProcessUtils.putAgreeDisclaimerValue(RuntimeEnvironment.getApplication(), ProcessUtils.DISCLAIMER_KEY, true);
		return new Gateway(0);
	}

	/** The background tasks of the app's current start: they run in order on a thread of their own. */
	private static ThreadPoolExecutor tasks;

	/** The app as the user starts it, its permissions granted. */
	public static void freshStart() throws Exception {
		// the earlier start's background tasks end first, as they would with its process: else they go on loading
		// into what this start releases, and the app's crash handler ends the run
		tasksFinished();
		tasks = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// each test is a fresh start of the app: no resource list or login state is left from an earlier one
		RcSettings.release();
		SettingCache.release();
		// nor an app store list whose loading an earlier test's background thread never finished
		AppManager2.clearInstance();
		// nor the file provider's roots, which name an earlier test's folders
		java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		// nor the device ID an earlier start read: a start reads it again, from where the app keeps it
		java.lang.reflect.Field inited = DeviceIdManager.class.getDeclaredField("inited");
		inited.setAccessible(true);
		inited.set(DeviceIdManager.getInstance(), false);
		java.lang.reflect.Field storage = DeviceIdStorageManager.class.getDeclaredField("context");
		storage.setAccessible(true);
		storage.set(DeviceIdStorageManager.getInstance(), null);
		java.lang.reflect.Field ids = DeviceIdStorageManager.class.getDeclaredField("cache");
		ids.setAccessible(true);
		((java.util.Map<?, ?>) ids.get(DeviceIdStorageManager.getInstance())).clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// nor remote sessions an earlier test left open (the logout's shutdown closes them)
		com.garsadex.vpn.client.rdp.RdpSessionManager.getInstance().shutdown();
		// a tablet's memory class, which Robolectric leaves at 0 (the remote sessions allowed follow it)
		shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryClass(256);
	}

	/** Lets the background tasks started so far finish and their results reach the screens (which may start more). */
	public static void tasksFinished() throws InterruptedException {
		for (int round = 0; tasks != null && round < 10; round++) {
			Future<?> queued = tasks.submit(() -> { });
			ResourceScreenTest.pumpUntil(queued::isDone);
			long started = tasks.getTaskCount();
			shadowOf(Looper.getMainLooper()).idle();
			if (tasks.getTaskCount() == started) {
				return;
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		gateway = readyToConnect();
	}

	@After
	public void tearDown() throws InterruptedException {
		tasksFinished();
		gateway.stop();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}

	private ConnectActivity connectTo(String address) {
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		((EditText) connect.findViewById(R.id.vpn_address_edit)).setText(address);
		connect.findViewById(R.id.btnWelcomeOK).performClick();
		return connect;
	}

	private static Intent waitForActivity(ConnectActivity connect) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(connect).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void theGatewayAddressLeadsToTheAuthenticationScreen() throws Exception {
		String address = "127.0.0.1:" + gateway.port();
		Intent next = waitForActivity(connectTo(address));

		assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getExtras().containsKey("enablesavepwd"));
		List<String> requests = gateway.log();
		assertEquals("GET /", requests.get(0));
		assertTrue(requests.get(1).startsWith("POST /com/module.xml?"));
		assertTrue(requests.get(2).startsWith("GET /por/login_auth.csp?") && requests.get(2).contains("mobileid="));
		String line = "https://127.0.0.1:" + gateway.port();
		assertEquals(line, SettingCache.getInstance().getSetting("twfid.realLine"));
		assertNotNull(new HttpConnect().getCookie(line, "TWFID"));
	}

	/** The device ID the gateway's login check was last sent. */
	private String mobileIdSent() {
		String check = gateway.log().stream().filter(line -> line.startsWith("GET /por/login_auth.csp?")).reduce((a, b) -> b).get();
		return check.replaceAll(".*mobileid=([^& ]*).*", "$1");
	}

	@Test
	public void theDeviceIdTheGatewayKnowsStaysWhenTheSystemsIdChanges() throws Exception {
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b");
		waitForActivity(connectTo("127.0.0.1:" + gateway.port()));
		String first = mobileIdSent();
		// the app starts again, the system's ID now another
		freshStart();
		android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "9f8e7d6c5b4a3f2e");
		waitForActivity(connectTo("127.0.0.1:" + gateway.port()));
		assertEquals(first, mobileIdSent());
	}

	@Test
	public void anAddressWhereNothingListensGetsTheRetryDialog() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		ConnectActivity connect = connectTo("127.0.0.1:" + closed);
		for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(connect.getString(R.string.connect_empty_reply), shadowOf(dialog).getMessage().toString());
		assertEquals(connect.getString(R.string.retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
