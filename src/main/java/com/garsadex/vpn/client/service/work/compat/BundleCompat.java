/*
 * Reads an int or String from a Bundle with a fallback default: above Honeycomb it uses the Bundle
 * getters that take a default, and on older releases it fetches the value and replaces a missing
 * result itself.
 */
package com.garsadex.vpn.client.service.work.compat;

import android.os.Build;
import android.os.Bundle;

public final class BundleCompat {
	public static int getIntCompat(Bundle bundle, String key, int def) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			return bundle.getInt(key, def);
		} else {
			int i = bundle.getInt(key);
			// A missing key and a stored 0 both come back as 0 here, so an explicit 0 also yields
			// def on these releases.
			return i == 0 ? def : i;
		}
	}

	public static String getStringCompat(Bundle bundle, String key, String def) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			return bundle.getString(key, def);
		} else {
			String s = bundle.getString(key);
			return s == null ? def : s;
		}
	}
}
