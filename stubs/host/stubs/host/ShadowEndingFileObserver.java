package stubs.host;

import android.os.FileObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowFileObserver;

/**
 * A file observer ends with the app's process, as on Android; Robolectric's goes on watching in a thread of its own
 * after the test's app has ended, and hands that app the removal of its folders.
 */
@Implements(FileObserver.class)
public class ShadowEndingFileObserver extends ShadowFileObserver {
	private static final Set<FileObserver> watching = new HashSet<>();
	@RealObject
	private FileObserver observer;

	@Implementation
	protected synchronized void startWatching() throws IOException {
		super.startWatching();
		synchronized (watching) {
			watching.add(observer);
		}
	}

	@Implementation
	protected void stopWatching() {
		super.stopWatching();
		synchronized (watching) {
			watching.remove(observer);
		}
	}

	/** The app's process ends: its observers stop. */
	static void processEnded() {
		ArrayList<FileObserver> observers;
		synchronized (watching) {
			observers = new ArrayList<>(watching);
		}
		for (FileObserver each : observers) {
			each.stopWatching();
		}
	}
}
