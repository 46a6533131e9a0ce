package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.AutologinActivity;
import com.garsadex.vpn.client.tablet.WelcomeActivity;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host: plays Android's part in starting the app. Robolectric creates SFApplication from the manifest; this
 * starts the launcher activity, runs the main looper in real time, follows each startActivity and prints every
 * window it shows (activity, dialogs, popups) with its visible views. Run it with
 * mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.seconds=N] [-Dlaunch.uri=LINK]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		// the permissions the manifest asks for, granted at install as the package installer does
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// a tablet's memory class, which Robolectric leaves at 0 (the remote sessions allowed follow it)
		shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
		// the tablet is on Wi-Fi
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// the tablet's storage, which ImportCertActivity browses for certificates to import
		new java.io.File("/sdcard").mkdirs();
		// -Dlaunch.uri=LINK: the host delivers a link (easyconnect://…) to the activity that takes it
		String uri = System.getProperty("launch.uri");
		ActivityController<? extends Activity> controller = uri == null
				? Robolectric.buildActivity(WelcomeActivity.class).setup()
				: Robolectric.buildActivity(AutologinActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
		Activity current = controller.get();
		String shown = describe(current);
		System.out.println(shown);
		long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 5);
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Services.startRequested();
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				if (cls == RcNavActivity.class) {
					Services.bindTimeQuery();
				}
				if (current.isFinishing()) {
					controller.pause().stop().destroy();
				}
				controller = Robolectric.buildActivity(cls, next).setup();
				current = controller.get();
				continue;
			}
			String screen = describe(current);
			if (!screen.equals(shown)) {
				System.out.println(screen);
				shown = screen;
			}
		}
	}

	private static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder("=== screen: " + activity.getClass().getSimpleName() + "\n");
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View root = windows.getRootView(name);
			if (root != null && root.getVisibility() == View.VISIBLE) {
				sb.append("--- window ").append(name).append('\n');
				describe(root, sb, 1);
			}
		}
		return sb.toString();
	}

	private static void describe(View view, StringBuilder sb, int depth) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = null;
		if (view instanceof EditText) {
			line = "edit field \"" + ((EditText) view).getText() + "\" hint \"" + ((EditText) view).getHint() + "\"";
		} else if (view instanceof Button) {
			line = "button \"" + ((Button) view).getText() + "\"";
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line = "text \"" + ((TextView) view).getText() + "\"";
		} else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
			line = view.getClass().getSimpleName();
		}
		if (line != null) {
			for (int i = 0; i < depth; i++) {
				sb.append("  ");
			}
			sb.append(line).append(idName(view)).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), sb, depth + 1);
			}
		}
	}

	private static String idName(View view) {
		try {
			return view.getId() == View.NO_ID ? "" : " [" + view.getResources().getResourceEntryName(view.getId()) + "]";
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}
}
