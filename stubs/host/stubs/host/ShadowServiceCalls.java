package stubs.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The app's calls on its services reach the host (Services), which ends a service once it is stopped and no
 * screen binds it, as Android does; Robolectric only records them.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceCalls extends ShadowContextImpl {
	@Implementation
	protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
		Services.bound(connection, service);
		return super.bindService(service, connection, flags);
	}

	@Implementation
	protected void unbindService(ServiceConnection connection) {
		super.unbindService(connection);
		Services.unbound(connection);
	}

	@Implementation
	protected boolean stopService(Intent service) {
		Services.stopped(Services.name(service));
		return super.stopService(service);
	}
}
