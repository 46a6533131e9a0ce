/*
 * Creates bitmaps through a native constructor on API levels ECLAIR through GINGERBREAD_MR1, and
 * through Bitmap.createBitmap on all other levels. The static block loads the native library under
 * the same version test, so nativeCreate is only reached once that library is loaded.
 */
package com.garsadex.vpn.rdp.util;

import android.graphics.Bitmap;
import android.os.Build;

public class HackBitmap {
	/**
	 * Any config not listed here, null included, gets the same value as RGB_565.
	 */
	private static int toNativeFormat(Bitmap.Config config) {
		if (config == Bitmap.Config.ALPHA_8)
			return 2;
		else if (config == Bitmap.Config.RGB_565)
			return 4;
		else if (config == Bitmap.Config.ARGB_4444)
			return 5;
		else if (config == Bitmap.Config.ARGB_8888)
			return 6;
		else
			return 4;
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			Bitmap bitmap = HackBitmap.nativeCreate(null, 0, width, width, height, HackBitmap.toNativeFormat(config), true);
			// The native call gets no source colors, so every pixel is set to 0 before the bitmap
			// is returned.
			bitmap.eraseColor(0);
			return bitmap;
		} else {
			return Bitmap.createBitmap(width, height, config);
		}
	}

	private static native Bitmap nativeCreate(int[] colors, int offset, int stride, int width, int height, int nativeConfig, boolean isMutable);

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			System.loadLibrary("bmphack");
		}
	}
}
