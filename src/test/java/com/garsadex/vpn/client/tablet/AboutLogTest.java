/*
 * Drives the About dialog from the connect screen's menu into its log dialog, then exports the log
 * to a file, shows it, and sends it twice to a stub gateway's bug-report address. Dialogs are read
 * through Robolectric's latest-dialog record. Each background step is awaited by pumping the main
 * looper until the dialog in front changes and is no progress dialog. The sent zip is read back
 * from the gateway to prove that a line with form-special characters arrived unchanged.
 */
package com.garsadex.vpn.client.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class AboutLogTest {
	/** The app's process ends with the test: the background tasks it started finish, its windows close. */
	@After
	public void tearDown() throws InterruptedException {
		ConnectTest.tasksFinished();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}

	@Test
	public void theMenuOpensAboutWhoseLogDialogExportsTheLogs() throws Exception {
		ConnectTest.freshStart();
		// Set before the activity is built, since setup runs its create and resume steps at once.
		ProcessUtils.putAgreeDisclaimerValue(RuntimeEnvironment.getApplication(), ProcessUtils.DISCLAIMER_KEY, true);
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		connect.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Version 7.6.9.2103", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

		about.findViewById(R.id.log_info).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
		// with debug logging on, a line whose bytes a form would misread goes into the log, and the export's own
		((android.widget.CheckBox) log.findViewById(R.id.dialog_log_check_btn)).setChecked(true);
		com.garsadex.vpn.client.service.utils.logger.Log.c("AboutLogTest", "100%zz & a=b");
		log.findViewById(R.id.dialog_log_export_button).performClick();
		// Polls up to 100 times, about 5 seconds, while the log dialog or a progress dialog is
		// still in front; the sleep lets the export thread run, and idleFor advances the looper
		// clock by the same 50 ms.
		for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == log || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		AlertDialog exported = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(exported).getMessage().toString();
		assertTrue(message, message.startsWith("The log was exported to "));
		// The rest of the message after the fixed prefix is the export path, and that file must
		// not be empty.
		assertTrue(new File(message.substring("The log was exported to ".length())).length() > 0);
		exported.dismiss();
		// one tap shows the log the app writes
		log.findViewById(R.id.dialog_log_last_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog viewer = ShadowDialog.getLatestDialog();
		String shown = ((TextView) viewer.findViewById(R.id.log_content)).getText().toString();
		// The export wrote its own start line to the log, so that line is in what the viewer
		// shows.
		assertTrue(shown, shown.contains("begin to export log."));
		viewer.dismiss();

		// sending goes to the BugReport address of the gateway's module list
		Gateway gateway = new Gateway(0);
		try {
			// Only the Android Tablet module carries a BugReport address, pointing at the stub
			// gateway; the Phone module has none, so a send that reaches the gateway shows the
			// tablet module's entry was used.
			SystemConfiguration.getInstance().loadConfigMap(1, "<Modules><Module><ModuleName>Android Tablet</ModuleName>"
					+ "<BugReport>https://127.0.0.1:" + gateway.port() + "/com/bugreport.php</BugReport></Module>"
					+ "<Module><ModuleName>Android Phone</ModuleName></Module></Modules>");
			log.findViewById(R.id.dialog_log_send_button).performClick();
			// Waits as above, now while the viewer dismissed earlier or a progress dialog is the
			// latest dialog.
			for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == viewer || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			// The bracketed number is 1 for this first send and 2 for the second one below,
			// matching the report number read from the gateway.
			assertEquals("The log was sent (1).", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
			// the gateway holds the zip as it was sent, the line in its process log
			String sent = "";
			// The text of every zip entry is joined, so the check does not depend on which file
			// holds the line.
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(gateway.report(1)))) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					sent += new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			assertTrue(sent.contains("100%zz & a=b"));
			// the log viewer's own send button sends it as well
			log.findViewById(R.id.dialog_log_last_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			android.app.Dialog shownAgain = ShadowDialog.getLatestDialog();
			shownAgain.findViewById(R.id.sendLogButton).performClick();
			for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == shownAgain || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			assertEquals("The log was sent (2).", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		} finally {
			// Stopped in finally so that a failed assertion still shuts the gateway down.
			gateway.stop();
		}
	}
}
