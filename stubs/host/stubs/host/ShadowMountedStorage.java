package stubs.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The tablet's shared storage, mounted when the app starts, as on a device; Robolectric creates the application
 * while its storage reads as removed.
 */
@Implements(Environment.class)
public class ShadowMountedStorage extends ShadowEnvironment {
	@Implementation
	protected static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}
}
