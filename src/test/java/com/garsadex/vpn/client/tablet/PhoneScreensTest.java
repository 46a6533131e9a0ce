package com.garsadex.vpn.client.tablet;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.gateway.Gateway;

/** The way in from the first start, by touch, on a phone: each control shown has a size, lies on its window and below the action bar, and takes the touch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreensTest {
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		ConnectTest.freshStart();
		gateway = new Gateway(0);
	}

	@After
	public void tearDown() throws InterruptedException {
		ConnectTest.tasksFinished();
		gateway.stop();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}

	@Test
	public void fromTheFirstStartToTheResourcesEachControlIsShownAndTakesATouch() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View popup = connect.mDisclaimerTabletPopup.getContentView();
		shown(popup.getRootView());
		shown(connect.getWindow().getDecorView());
		tap(popup.findViewById(R.id.disclaimer_agree));
		assertNull(connect.mDisclaimerTabletPopup);

		((EditText) connect.findViewById(R.id.vpn_address_edit)).setText("127.0.0.1:" + gateway.port());
		tap(connect.findViewById(R.id.btnWelcomeOK));
		ResourceScreenTest.pumpUntil(() -> shadowOf(connect).peekNextStartedActivity() != null);
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(connect).getNextStartedActivity()).setup().get();
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		shown(auth.getWindow().getDecorView());
		shown(login.getWindow().getDecorView());
		((EditText) login.findViewById(R.id.edt_username)).setText("alice");
		((EditText) login.findViewById(R.id.edt_password)).setText("secret");
		tap(login.getButton(AlertDialog.BUTTON_POSITIVE));
		ResourceScreenTest.pumpUntil(() -> shadowOf(auth).peekNextStartedActivity() != null);

		stubs.host.Services.bindTimeQuery();
		RcNavActivity screen = Robolectric.buildActivity(RcNavActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
		ResourceScreenTest.pumpUntil(() -> ((ViewGroup) screen.findViewById(R.id.grp_listview)).getChildCount() > 2);
		shown(screen.getWindow().getDecorView());
		tap(((ViewGroup) screen.findViewById(R.id.grp_listview)).getChildAt(2));
		ResourceScreenTest.pumpUntil(() -> screen.findViewById(R.id.topic) != null && "Office".equals(((TextView) screen.findViewById(R.id.topic)).getText().toString()));
		shown(screen.getWindow().getDecorView());
	}

	/** Each visible control or text of the window has a size, lies on the window and, in a screen, below its action bar. */
	private static void shown(View root) {
		shadowOf(Looper.getMainLooper()).idle();
		View bar = root.findViewById(root.getResources().getIdentifier("action_bar_container", "id", "android"));
		check(root, root, bar, bar == null || bar.getVisibility() != View.VISIBLE ? 0 : bar.getBottom());
	}

	private static void check(View root, View view, View bar, int top) {
		if (view.getVisibility() != View.VISIBLE || view == bar) {
			return;
		}
		if (view.isClickable() || (view instanceof TextView && ((TextView) view).getText().length() > 0)) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			String name = view.getClass().getSimpleName() + (view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId()));
			assertTrue(name + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
			assertTrue(name + " is off the window or under its bar", at[0] >= 0 && at[1] >= top
					&& at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				check(root, ((ViewGroup) view).getChildAt(i), bar, top);
			}
		}
	}

	/** A finger on the middle of the view, as the window dispatches it: what covers the view takes it instead. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
