/*
 * Copies a daemon binary from the app assets into the files directory and marks it executable. It
 * then passes its paths and a component name to the native MDMDaemon library, which is loaded when
 * the class initializes. The static flags set the order: init must succeed before start runs the
 * native startDaemon on a new thread, and stop clears both flags, so init is needed again.
 */
package com.garsadex.vpn.client.service.mdm.daemon;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @deprecated
 */
@Deprecated
public class MDMDaemon {
	private static final String TAG = "MDMDaemon";
	private static final String DAEMON_FILE = "daemon";
	private static boolean mInited = false;
	private static boolean mStarted = false;

	static {
		System.loadLibrary("MDMDaemon");
	}

	/**
	 * Streams the asset into f in 1 KB chunks. The finally block closes both streams before either
	 * return, and only the failure path logs.
	 */
	private static boolean extract(Context ctx, File f) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = ctx.getAssets().open(DAEMON_FILE);
			os = new FileOutputStream(f);
			byte[] buff = new byte[1024];
			int len = 0;
			while ((len = is.read(buff)) > 0) {
				os.write(buff, 0, len);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.debug(TAG, "Extract daemon binary failed");
		return false;
	}

	@SuppressLint("NewApi")
	public static boolean init(Context ctx, Class cmpt) {
		if (mInited) {
			return false;
		}

		if (ctx == null || cmpt == null) {
			return false;
		}

		synchronized (MDMDaemon.class) {
			if (mInited) {
				return false;
			}

			File dmn = new File(ctx.getFilesDir(), DAEMON_FILE);
			if (dmn.exists()) {
				dmn.delete();
			}

			if (!extract(ctx, dmn)) {
				return false;
			}

			if (!dmn.setExecutable(true)) {
				return false;
			}

			// For package com.example and class com.example.Svc this gives
			// com.example/com.example.Svc.
			String classname = ctx.getPackageName() + "/" + cmpt.getName();
			initDaemon(ctx.getFilesDir().getAbsolutePath(), dmn.getAbsolutePath(), classname);

			mInited = true;
		}

		return mInited;
	}

	private static native void initDaemon(String extracted, String binary, String classname);

	public static void start() {
		Log.debug(TAG, "Start Daemon");

		if (mInited && !mStarted) {
			synchronized (MDMDaemon.class) {
				if (!mInited || mStarted) {
					return;
				}

				Thread daemon = new Thread(new Runnable() {
					@Override
					public void run() {
						startDaemon();
					}
				});
				// The native call runs on its own thread, so start returns without waiting for it.
				daemon.start();

				mStarted = true;
			}
		}
	}

	static native void startDaemon();

	public static void stop() {
		Log.debug(TAG, "Stop Daemon.");
		if (mInited && mStarted) {
			stopDaemon();
		}

		mInited = false;
		mStarted = false;
	}

	private static native void stopDaemon();
}
