/*
 * Reports display width and height. It prefers Display's getRawWidth and getRawHeight, found by
 * reflection, and falls back to the public getters when the lookup fails at construction or a call
 * throws. The constructor casts its context to Activity to reach the default display, so it needs
 * an Activity. It also turns 48 density-independent units into a pixel touch size.
 */
package com.garsadex.vpn.rdp.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.lang.reflect.Method;

public class HackDisplay {
	private static final String TAG = "HackDisplay";

	private Display display;
	private int minTouchSize;

	private Method rawWidthMethod;
	private Method rawHeightMethod;

	public HackDisplay(Context context) {
		this.display = null;
		this.minTouchSize = 0;

		this.rawWidthMethod = null;
		this.rawHeightMethod = null;

		Activity activity = (Activity) context;
		display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Rounds to the nearest pixel. At density 1.33, 63.84 + 0.5 truncates to 64.
		minTouchSize = (int) (48 * dm.density + 0.5f);

		try {
			rawWidthMethod = Display.class.getMethod("getRawWidth");
			rawHeightMethod = Display.class.getMethod("getRawHeight");
		} catch (Exception e) {
			Log.d(TAG, "Incompatible Display interface, fallback to default implementation.");
			// Both are cleared even if only one lookup failed, so a partial match falls back for
			// both dimensions.
			rawWidthMethod = null;
			rawHeightMethod = null;
		}
	}

	public int getWidth() {
		if (rawWidthMethod != null) {
			try {
				return (Integer) rawWidthMethod.invoke(display);
			} catch (Exception e) {
				Log.warn(TAG, "Failed invoking hiden method, fallback to default implementation.", e);
			}
		}

		return display.getWidth();
	}

	public int getHeight() {
		if (rawWidthMethod != null) {
			try {
				return (Integer) rawHeightMethod.invoke(display);
			} catch (Exception e) {
				Log.warn(TAG, "Failed invoking hiden method, fallback to default implementation.", e);
			}
		}

		return display.getHeight();
	}

}
