/*
 * Acts as the default uncaught-exception handler that Log.init installs. It prints the throwable,
 * flushes the native log, saves a timestamped logcat dump into a crash folder and then calls
 * AppUtils.exitProcess(-1). That exit call is made on every path, including when external storage
 * is not mounted and when the dump throws.
 */
package com.garsadex.vpn.client.service.utils.logger;

import android.os.Environment;

import com.garsadex.vpn.client.service.utils.AppUtils;

import java.io.IOException;
import java.util.Date;

/**
 * 出现crash时刷新日志，并将logcat保存到sd卡的crash目录后退出进程
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        boolean sdcardReadable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!sdcardReadable) {
            AppUtils.exitProcess(-1);
            return;
        }

        Log.flushLog();
        try {
            // logDir stays empty when Log.init did not get as far as setting it, and in that case
            // the external storage root is used instead.
            String sdp = Log.logDir;
            if (!sdp.isEmpty()) {
                sdp = sdp + "/garsadex/crash/";
            } else {
                android.util.Log.w(Log.TAG, "init sdpath is empty");
                sdp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/garsadex/crash/";
            }
            Log.collectLogcat(sdp, "EasyConnect_crash_" + Log.dateFormat.format(new Date()) + ".log");
            AppUtils.exitProcess(-1);
        } catch (Exception ioe) {
            ioe.printStackTrace();
            AppUtils.exitProcess(-1);
        }
    }
}
