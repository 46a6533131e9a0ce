/*
 * Checks that the log file gets only lines at or above the current level, and that a level sent by
 * broadcast takes effect once the main looper has run.
 */
package com.garsadex.vpn.client.service.utils.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
	@Test
	public void linesBelowTheLevelAreNotWrittenUntilTheLevelBroadcastLowersIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Log.init(app);
		// At level 2 the d call is dropped, while the c call is written as an INFO line.
		Log.setLevel(app, 2);
		Log.d("test", "debug at info level");
		Log.c("test", "info at info level");

		Log.sendLevelUpdate(app, 1);
		// The new level arrives as a broadcast, so the main looper must run before the next d call
		// sees level 1.
		shadowOf(Looper.getMainLooper()).idle();
		Log.d("test", "debug at debug level");
		// Flushing before the file is read, so buffered lines reach it.
		Log.flushLog();

		File file = new File(app.getExternalFilesDir(null), "garsadex/process/" + app.getPackageName() + ".log");
		String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertFalse(log.contains("debug at info level"));
		assertTrue(log.contains("[INFO ] [test]"));
		assertTrue(log.contains("debug at debug level"));
	}
}
