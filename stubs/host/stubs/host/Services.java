package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.garsadex.vpn.client.service.timeqry.TimeQryService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in binding the app's services: Android creates a bound service and hands its binder to the
 * activity that binds it; Robolectric hands over what is registered here.
 */
public class Services {
	/** Creates the keep-alive service, as Android does when the resource screen binds it after login. */
	public static TimeQryService bindTimeQuery() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.garsadex.vpn.client.service.timeqry.TimeQryService").setPackage(app.getPackageName());
		TimeQryService service = Robolectric.buildService(TimeQryService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, TimeQryService.class), service.onBind(intent));
		return service;
	}
}
