package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.garsadex.vpn.client.service.timeqry.TimeQryService;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part in running the app's services: Android creates a service once, hands a bound one's binder to
 * the activity that binds it and delivers each start to it; Robolectric only records the requests.
 */
public class Services {
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

	private static ServiceController<? extends Service> running(Class<? extends Service> cls, Intent intent) {
		ServiceController<? extends Service> controller = running.get(cls.getName());
		if (controller == null || controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
			controller = Robolectric.buildService(cls, intent).create();
			running.put(cls.getName(), controller);
		}
		return controller;
	}

	/** Creates the keep-alive service, as Android does when the resource screen binds it after login. */
	public static TimeQryService bindTimeQuery() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.garsadex.vpn.client.service.timeqry.TimeQryService").setPackage(app.getPackageName());
		TimeQryService service = (TimeQryService) running(TimeQryService.class, intent).get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, TimeQryService.class), service.onBind(intent));
		return service;
	}

	/** Delivers the service starts the app asked for since the last call. */
	public static void startRequested() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			running(Class.forName(name).asSubclass(Service.class), intent).startCommand(0, 1);
		}
	}

	/** Hands the running service's binder to the screens that bind it, as Android does. */
	public static void bindable(Class<? extends Service> cls) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
				running(cls, intent).get().onBind(intent));
	}

	/** The app's running service of that class, or null. */
	public static <T extends Service> T running(Class<T> cls) {
		ServiceController<? extends Service> controller = running.get(cls.getName());
		return controller == null || controller.get().getApplication() != RuntimeEnvironment.getApplication() ? null
				: cls.cast(controller.get());
	}

	/** Stops the app's services, as Android does when the app's process ends. */
	public static void stopAll() {
		for (ServiceController<? extends Service> controller : running.values()) {
			if (controller.get().getApplication() == RuntimeEnvironment.getApplication()) {
				controller.destroy();
			}
		}
		running.clear();
	}
}
