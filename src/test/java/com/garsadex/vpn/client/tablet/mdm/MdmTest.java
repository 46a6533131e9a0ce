/*
 * Robolectric tests that drive the client's device management from login to the device's answers.
 * Each test logs in through enrolled(), which waits for the device-administrator request the
 * enrolment raises. It then names a command for the Gateway to push with mdmPush and reads the
 * device's plist reply through replyTo. After that it checks the reply's Status and the effect on
 * DevicePolicyManager, the notifications, the screens or the window list. Tests that need
 * administrator rights grant them with setActiveAdmin before the push. tearDown ends the service
 * and both MDM HandlerThreads before the Gateway stops, so nothing carries over into the next
 * test.
 */
package com.garsadex.vpn.client.tablet.mdm;

import static com.garsadex.vpn.client.tablet.resource.ResourceScreenTest.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.mdm.NetworkThread;
import com.garsadex.vpn.client.service.mdm.WorkerThread;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.operation.AppPolicy;
import com.garsadex.vpn.client.service.mdm.operation.MdmDb;
import com.garsadex.vpn.client.service.mdm.operation.MdmNotifyLaunchActivity;
import com.garsadex.vpn.client.service.mdm.register.AdminReceiver;
import com.garsadex.vpn.client.tablet.ConnectTest;
import com.garsadex.vpn.client.tablet.MdmNotificationActivity;
import com.garsadex.vpn.client.tablet.MdmNotificationDetailActivity;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;
import com.garsadex.vpn.client.tablet.setting.SettingNavActivity;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import stubs.gateway.Gateway;
import stubs.host.Services;

@RunWith(RobolectricTestRunner.class)
public class MdmTest {
	/**
	 * Built in setUp for each test and stopped in tearDown; the lost-device test also stops it
	 * early so the server is out of reach.
	 */
	private Gateway gateway;
	private Application app;
	/**
	 * The shadowed manager through which tests grant rights (setActiveAdmin) and read back what a
	 * policy set, such as password quality or the wipe count.
	 */
	private DevicePolicyManager policies;
	/**
	 * The component the enrolment's ACTION_ADD_DEVICE_ADMIN request must name, as enrolled()
	 * asserts.
	 */
	private ComponentName admin;

	@Before
	public void setUp() throws Exception {
		ConnectTest.freshStart();
		app = RuntimeEnvironment.getApplication();
		// The disclaimer flag is stored as agreed before any screen starts.
		ProcessUtils.putAgreeDisclaimerValue(app, ProcessUtils.DISCLAIMER_KEY, true);
		Properties mdm = new Properties();
		mdm.put("mdm", "1");
		// With mdm set to "1", a login on this gateway leads the device to enrol, which enrolled()
		// and the first test check.
		gateway = new Gateway(0, mdm);
		policies = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		admin = new ComponentName(app, AdminReceiver.class);
		// The app's own task starts on top of the task list; the blacklist test later moves
		// another package above it.
		topTask(app.getPackageName());
	}

	@After
	public void tearDown() throws InterruptedException {
		ConnectTest.tasksFinished();
		// The MDM service and its threads end before the gateway stops.
		processEnded();
		gateway.stop();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}

	/**
	 * The service's threads and push client end with the app's process: its threads finish what they were sending
	 * (a thread still busy would take the next test's wake-up) before the next start.
	 */
	private static void processEnded() throws InterruptedException {
		// Null when no test started the service, so the close is skipped.
		MdmService service = Services.running(MdmService.class);
		if (service != null) {
			service.closeService();
		}
		Services.stopAll();
		// and the threads a late message (a connection status broadcast) made after the service closed
		for (Class<?> singleton : new Class<?>[] {NetworkThread.class, WorkerThread.class}) {
			// Each class keeps its running instance in a static mInstance field; clearing it after
			// quitting the thread means the next test's call builds a new thread instead of
			// reusing a dead one.
			Object left = ReflectionHelpers.getStaticField(singleton, "mInstance");
			if (left != null) {
				((HandlerThread) ReflectionHelpers.getField(left, "mThread")).quit();
				ReflectionHelpers.setStaticField(singleton, "mInstance", null);
			}
		}
		// Waits up to 200 × 50 ms = 10 s for every thread named MDMNetworkThread or
		// MDMWorkerThread to end; after that it returns without failing.
		for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().startsWith("MDMNetworkThread") || t.getName().startsWith("MDMWorkerThread")); i++) {
			Thread.sleep(50);
		}
	}

	/** Logs in to a gateway with MDM: the device enrols, its service starts and asks to be device administrator. */
	private RcNavActivity enrolled() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		// Starts the services the app has asked for, which here includes the MDM service that
		// sends the administrator request.
		Services.startRequested();
		pumpUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Taking the request off the queue here means a later peekNextStartedActivity in a test
		// sees the next start, such as the password or lock screen.
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		return screen;
	}

	/**
	 * The text the Gateway's "message" push carries; the list row and the detail screen must both
	 * show it.
	 */
	private static final String MESSAGE = "The client is updated on Friday";

	/**
	 * Polls for up to 15 s through pumpUntil; if no reply of that type arrives it returns null,
	 * and the caller's objectForKey then fails with a NullPointerException.
	 */
	private NSDictionary replyTo(String type) throws InterruptedException {
		pumpUntil(() -> gateway.mdmReply(type) != null);
		return gateway.mdmReply(type);
	}

	@Test
	public void afterLoginTheDeviceEnrolsAndAnswersTheServersDeviceInformationCommand() throws Exception {
		enrolled();
		// The gateway logs the enrolment with the user it belongs to, here alice.
		assertTrue(gateway.log().stream().anyMatch(line -> line.startsWith("MDM enrolled ") && line.endsWith(" for alice")));
		// The enrolment's config file; the profile-removal test expects it to be deleted again.
		assertTrue(new File(app.getFilesDir(), "mdm.cfg").exists());
		gateway.mdmPush("info");
		NSDictionary reply = replyTo("DeviceInformation");
		assertEquals("Acknowledged", reply.objectForKey("Status").toString());
		assertEquals(Build.MODEL, ((NSDictionary) reply.objectForKey("QueryResponses")).objectForKey("DeviceName").toString());
	}

	@Test
	public void aPasswordPolicyReachesTheDevicePolicyManagerOnceTheAppIsDeviceAdministrator() throws Exception {
		enrolled();
		// Rights are granted before the push; the next test sends the same push without them and
		// expects "Error".
		shadowOf(policies).setActiveAdmin(admin);
		gateway.mdmPush("password");
		assertEquals("Acknowledged", replyTo("DevicePolicy").objectForKey("Status").toString());
		assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, policies.getPasswordQuality(admin));
		assertEquals(6, policies.getPasswordMinimumLength(admin));
		// 5 × 60 × 1000 = 300000 ms, the five-minute lock timeout the password policy sets.
		assertEquals(5 * 60 * 1000L, policies.getMaximumTimeToLock(admin));
		// the device's password does not meet it yet: the user is asked for a new one
		pumpUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("com.garsadex.vpn.client.service.mdm.operation.NewPasswordActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// the policy's root check is reported with it
		assertEquals("0", replyTo("root_type").objectForKey("root_type").toString());
	}

	@Test
	public void aPolicyTheDeviceCannotApplyWithoutAdministratorRightsIsAnsweredWithAnError() throws Exception {
		enrolled();
		gateway.mdmPush("password");
		// Same push as the test above but without setActiveAdmin, so the policy cannot be applied.
		assertEquals("Error", replyTo("DevicePolicy").objectForKey("Status").toString());
	}

	@Test
	public void removingTheProfileChecksOutAndClearsTheEnrolment() throws Exception {
		enrolled();
		shadowOf(policies).setActiveAdmin(admin);
		gateway.mdmPush("remove");
		// The check-out reaches the gateway's log before the RemoveProfile reply is checked.
		pumpUntil(() -> gateway.log().stream().anyMatch(line -> line.startsWith("MDM checked out ")));
		assertEquals("Acknowledged", replyTo("RemoveProfile").objectForKey("Status").toString());
		// The config is removed in the background, so the test waits for it before checking the
		// certificate file and the admin state.
		pumpUntil(() -> !new File(app.getFilesDir(), "mdm.cfg").exists());
		assertFalse(new File(app.getFilesDir(), "cert.p12").exists());
		assertFalse(policies.isAdminActive(admin));
	}

	@Test
	public void eraseDeviceWipesItWithTheAdministratorsRight() throws Exception {
		enrolled();
		shadowOf(policies).setActiveAdmin(admin);
		gateway.mdmPush("erase");
		assertEquals("Acknowledged", replyTo("EraseDevice").objectForKey("Status").toString());
		// Exactly one wipe call: the command is not carried out twice.
		assertEquals(1, shadowOf(policies).getWipeCalledTimes());
	}

	@Test
	public void theInstalledAppListIsReportedWithThisApp() throws Exception {
		enrolled();
		gateway.mdmPush("apps");
		NSDictionary reply = replyTo("InstalledApplicationList");
		assertEquals("Acknowledged", reply.objectForKey("Status").toString());
		boolean listed = false;
		// The loop variable is named app and hides the field, so the package name is read through
		// this.app.
		for (NSObject app : ((NSArray) reply.objectForKey("InstalledApplicationList")).getArray()) {
			// |= keeps listed true once any entry's Identifier matches.
			listed |= ((NSDictionary) app).objectForKey("Identifier").toString().equals(this.app.getPackageName());
		}
		assertTrue(listed);
	}

	@Test
	public void aPushMessageIsNotifiedListedAndOpensInItsDetail() throws Exception {
		enrolled();
		gateway.mdmPush("message");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		pumpUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("Acknowledged", replyTo("Message").objectForKey("Status").toString());
		// the user taps the notification: it leads to the message list
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// Built from the intent saved in the notification's contentIntent, which is what a tap
		// would send.
		Activity launch = Robolectric.buildActivity(MdmNotifyLaunchActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		// The service is made bindable before the list screen is built, since that screen reads
		// the stored messages through it.
		Services.bindable(MdmService.class);
		MdmNotificationActivity list = Robolectric.buildActivity(MdmNotificationActivity.class,
				shadowOf(launch).getNextStartedActivity()).setup().get();
		ListView messages = list.findViewById(R.id.msg_list);
		// The list fills after the screen starts, so the test waits for one row.
		pumpUntil(() -> messages.getAdapter() != null && messages.getCount() == 1);
		View row = messages.getAdapter().getView(0, null, messages);
		assertEquals(MESSAGE, ((TextView) row.findViewById(R.id.msg_text)).getText().toString());
		// The click starts the detail screen, which is built next from the intent the list screen
		// started.
		messages.performItemClick(row, 0, 0);
		Activity detail = Robolectric.buildActivity(MdmNotificationDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(MESSAGE, ((TextView) detail.findViewById(R.id.detail_message)).getText().toString());
		// Opening the detail marks the stored message as read (1).
		assertEquals(1, MdmDb.loadNotification(app).get(0).getRead());
	}

	@Test
	public void theDeviceManagementRowOfTheSettingsShowsThePolicyStatus() throws Exception {
		RcNavActivity screen = enrolled();
		shadowOf(policies).setActiveAdmin(admin);
		gateway.mdmPush("password");
		// The reply itself is not checked; the wait only makes sure the policy is applied before
		// the settings open.
		replyTo("DevicePolicy");
		Services.bindable(MdmService.class);
		shadowOf(screen).clickMenuItem(R.id.menu_settings);
		SettingNavActivity settings = Robolectric.buildActivity(SettingNavActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		ListView rows = settings.findViewById(R.id.setting_listview);
		// Eight setting rows with MDM on; the last one, index 7, opens the device-management
		// dialog.
		assertEquals(8, rows.getCount());
		rows.performItemClick(null, 7, 7);
		pumpUntil(() -> settings.getFragmentManager().findFragmentByTag("mdm_dialog") != null);
		DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("mdm_dialog");
		ListView status = dialog.getDialog().findViewById(R.id.mdm_info_list);
		// The status rows fill in the background, so the test waits until row 0 has text.
		pumpUntil(() -> value(status, 0).length() > 0);
		// the device's password does not meet the policy (letters and digits) yet
		assertEquals(settings.getString(R.string.vsg_setting_mdm_apply_status_invalid), value(status, 0));
		assertEquals(settings.getString(R.string.vsg_setting_mdm_passwordformat_title),
				((TextView) status.getAdapter().getView(2, null, status).findViewById(R.id.desc)).getText().toString());
		assertEquals(settings.getString(R.string.vsg_setting_mdm_passwordformat_ALPHANUMERIC), value(status, 2));
	}

	/**
	 * Builds a fresh row view for the position and returns the text of its R.id.text field.
	 */
	private static String value(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void anAppOnTheBlackListIsLockedAndFreedWhenThePolicyDropsIt() throws Exception {
		PackageInfo games = new PackageInfo();
		games.packageName = "com.example.games";
		games.applicationInfo = new ApplicationInfo();
		games.applicationInfo.packageName = games.packageName;
		games.applicationInfo.nonLocalizedLabel = "Fun Games";
		// The package is installed before enrolment so it is on the device when the blacklist
		// arrives.
		shadowOf(app.getPackageManager()).installPackage(games);
		enrolled();
		shadowOf(policies).setActiveAdmin(admin);
		gateway.mdmPush("blacklist");
		replyTo("DevicePolicy");
		// The blacklist policy is followed by an applist_status report with the value "1".
		assertEquals("1", replyTo("applist_status").objectForKey("applist_status").toString());
		// the user opens the forbidden app: the lock screen covers it
		topTask(games.packageName);
		pumpUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(AppLock.class.getName(), lock.getComponent().getClassName());
		// The lock screen's intent names the package it covers under AppPolicy's extra key.
		assertEquals("com.example.games", lock.getStringExtra(AppPolicy.EXTRAS_KEY_LOCK_PACKAGE));
		AppLock screen = Robolectric.buildActivity(AppLock.class, lock).setup().get();
		// With the app's own task above the blocked one, the lock stays up while it covers the
		// game.
		topTask(app.getPackageName(), games.packageName);
		// while the lock covers the app it stays; a policy without the app list frees it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(screen.isFinishing());
		// The password policy has no app list, so applying it frees the blocked app.
		gateway.mdmPush("password");
		pumpUntil(screen::isFinishing);
		// Asserted again because pumpUntil returns silently when its 15 s run out.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aDeviceOutOfTouchWithTheServerLongerThanTheLostPolicyAllowsIsLocked() throws Exception {
		enrolled();
		shadowOf(policies).setActiveAdmin(admin);
		gateway.mdmPush("lost");
		assertEquals("Acknowledged", replyTo("DevicePolicy").objectForKey("Status").toString());
		// the app's process ends; two days on the system restarts its service, the server out of reach since
		processEnded();
		// From here on the server cannot be reached.
		gateway.stop();
		// Writes the last-contact mark as yyyy-MM-dd HH:mm:ss text, 2 × 24 × 3600 × 1000 =
		// 172800000 ms before now, which is longer than the lost policy allows.
		MdmConfig.saveFile(new File(app.getFilesDir(), "lost.mark").getPath(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)));
		// The system-style restart: the service is started by intent, then Services.startRequested
		// runs it.
		app.startService(new Intent(app, MdmService.class));
		Services.startRequested();
		// The shadowed window manager lists every view added to it, where the lock overlay should
		// appear.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// the lock screen covers everything, above the app's windows
		pumpUntil(() -> windows.getViews().stream().anyMatch(MdmTest::isOverlay));
		assertTrue(windows.getViews().stream().anyMatch(MdmTest::isOverlay));
	}

	private static boolean isOverlay(View view) {
		// Casts to WindowManager.LayoutParams and matches only TYPE_SYSTEM_OVERLAY windows.
		return ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
	}

	/** The host's task list: the given apps' tasks, the first on top. */
	private void topTask(String... packageNames) {
		// Each call replaces the whole task list; each package gets one task whose top activity is
		// the package name plus ".Main", in the order given, so the first argument is the one on
		// top.
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String packageName : packageNames) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(packageName, packageName + ".Main");
			tasks.add(task);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}
}
