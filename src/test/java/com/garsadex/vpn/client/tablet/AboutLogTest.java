package com.garsadex.vpn.client.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutLogTest {
	@Test
	public void theMenuOpensAboutWhoseLogDialogExportsTheLogs() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ProcessUtils.putAgreeDisclaimerValue(RuntimeEnvironment.getApplication(), ProcessUtils.DISCLAIMER_KEY, true);
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		connect.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Version 7.6.9.2103", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

		about.findViewById(R.id.log_info).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
		log.findViewById(R.id.dialog_log_export_button).performClick();
		for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == log || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("The log was exported to "));
		assertTrue(new File(message.substring("The log was exported to ".length())).length() > 0);
	}
}
