package stubs.host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/** A service that stops itself tells the host (Services), which ends it once no screen binds it, as Android does. */
@Implements(Service.class)
public class ShadowStoppingService extends ShadowService {
	@RealObject
	private Service service;

	@Implementation
	protected void stopSelf() {
		super.stopSelf();
		Services.stopped(service.getClass().getName());
	}

	@Implementation
	protected boolean stopSelfResult(int startId) {
		super.stopSelfResult(startId);
		Services.stopped(service.getClass().getName());
		return true;
	}
}
