package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.vpn.client.service.timeqry.TimeQryService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part in running the app's services: Android creates a service once, hands a bound one's binder to
 * the activity that binds it and delivers each start to it, and ends it once it is stopped (stopService,
 * stopSelf) and no screen binds it; Robolectric only records the requests.
 */
public class Services {
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/** The services started and not stopped since, and the service each screen's connection binds. */
	private static final Set<String> started = new HashSet<>();
	private static final Map<ServiceConnection, String> bound = new HashMap<>();
	private static Application app;

	/** The app's process is new (the next test's): its services start afresh. */
	private static void sameProcess() {
		if (app != RuntimeEnvironment.getApplication()) {
			app = RuntimeEnvironment.getApplication();
			started.clear();
			bound.clear();
		}
	}

	/** The class name of the service the intent names. */
	static String name(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		android.content.pm.ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		return service == null ? null : service.serviceInfo.name;
	}

	static synchronized void bound(ServiceConnection connection, Intent intent) {
		sameProcess();
		String name = name(intent);
		if (name != null) {
			bound.put(connection, name);
		}
	}

	static synchronized void unbound(ServiceConnection connection) {
		sameProcess();
		endIfUnused(bound.remove(connection));
	}

	static synchronized void stopped(String name) {
		sameProcess();
		started.remove(name);
		endIfUnused(name);
	}

	/** Ends the service on the main thread, as Android does, if by then it is neither started nor bound. */
	private static void endIfUnused(String name) {
		if (name == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			ServiceController<? extends Service> controller;
			synchronized (Services.class) {
				controller = running.get(name);
				if (controller == null || started.contains(name) || bound.containsValue(name)
						|| controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
					return;
				}
				running.remove(name);
			}
			controller.destroy();
		});
	}

	private static synchronized ServiceController<? extends Service> running(Class<? extends Service> cls, Intent intent) {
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
			String name = name(intent);
			synchronized (Services.class) {
				sameProcess();
				started.add(name);
			}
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
	public static synchronized void stopAll() {
		started.clear();
		bound.clear();
		// a destroy runs the main looper, where an earlier stop may end a service of the map
		for (ServiceController<? extends Service> controller : new java.util.ArrayList<>(running.values())) {
			if (running.values().remove(controller) && controller.get().getApplication() == RuntimeEnvironment.getApplication()) {
				controller.destroy();
			}
		}
		running.clear();
	}
}
