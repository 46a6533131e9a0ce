package stubs.host;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/** The test's app ends (Robolectric terminates its application): what ends with its process on Android ends. */
@Implements(Application.class)
public class ShadowEndingProcess extends ShadowApplication {
	@Implementation
	protected void onTerminate() {
		ShadowEndingFileObserver.processEnded();
	}
}
