/*
 * Logs through a native library that the static block loads. Each severity method drops its
 * message when the static level is above its own severity (1 debug, 2 info, 3 warn, 4 error).
 * Otherwise it formats a line with the time, the tag and the calling method, and hands that line
 * to nativeLog. init must run first: it installs CrashHandler, registers a receiver for
 * level-update broadcasts, sets logDir and opens a log file for the process. setLevel saves the
 * level in SharedPreferences, and init reads it back. packLogs and CrashHandler use logDir to
 * collect crash files, process logs and logcat dumps.
 */
package com.garsadex.vpn.client.service.utils.logger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Log {
    public static native boolean initLogFile(String sdpath, int Reserved);
    public static native void flushLog();
    public static native void setLogLevel(int level);
    public static native void nativeLog(int level, String TAG, String log);
    //===============================================
    public static int level = 1;
    private static UpdateLevelReceiver levelReceiver;
    static final String TAG = Log.class.getSimpleName();
    public static final String ACTION_SDP_UPDATE_LEVEL = "com.garsadex.logger.UpdateLevel_ACTION";
    /**
     * Shared by all threads, so formatLine locks it, since SimpleDateFormat is not thread-safe.
     * CrashHandler also uses it to name crash files.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 5 MiB (5,242,880 bytes). init deletes a larger process log before the native side reopens
     * it.
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024 * 5;
    /**
     * Empty until init sets it to the app's external files directory. CrashHandler and packLogs
     * fall back to the external storage root while it is empty.
     */
    static String logDir = "";

    static {
        // Provides the native methods declared above. Loading throws UnsatisfiedLinkError if the
        // library cannot be found.
        System.loadLibrary("svpnservice");
    }

    /**
     * Returns 0 for a missing file, and otherwise the byte count that the opened stream reports as
     * available.
     */
    private static long fileSize(String path) throws IOException {
        long size = 0;
        File file = new File(path);
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        }
        return size;
    }

    /**
     * Builds one CRLF-terminated line such as [time] [INFO ] [Net] [Conn:open:42] text. %-5s pads
     * the level to five characters, and only the part of the class name after the last dot is
     * kept.
     */
    private static String formatLine(String tag, String level, String msg, StackTraceElement se) {
        String className = se.getClassName();
        String time;
        synchronized (dateFormat) {
            time = dateFormat.format(new Date());
        }
        return String.format("[%s] [%-5s] [%s] [%s:%s:%d] %s\r\n",
                time,
                level,
                tag,
                className.substring(className.lastIndexOf('.') + 1),
                se.getMethodName(), se.getLineNumber(),
                msg
        );
    }

    /**
     * Starts with a newline so the trace can follow the message text. It then appends the printed
     * trace of the throwable and of each cause in turn. A null throwable gives a fixed message.
     */
    private static String stackTraceToString(Throwable e) {
        if (e == null) {
            return "unknown exception";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        while (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sb.append(sw.toString());
            e = e.getCause();
        }
        return sb.toString();
    }

    public static void noOp() {
    }

    /**
     * The handler and the receiver are set up before the storage check, so both are active even
     * when this throws FileNotFoundException for unmounted storage. Errors later in the method are
     * only printed.
     */
    public static void init(Context context) throws FileNotFoundException {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        levelReceiver = new UpdateLevelReceiver();
        if (levelReceiver != null) {
            context.registerReceiver(levelReceiver, new IntentFilter(ACTION_SDP_UPDATE_LEVEL));
        }

        boolean sdcardReadable = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (!sdcardReadable) {
            throw new FileNotFoundException();
        }

        try {
            logDir = context.getExternalFilesDir(null).toString();
            File processPathDir = new File(logDir + "/garsadex/process/");
            if (!processPathDir.exists()) {
                processPathDir.mkdirs();
            }
            // Each process gets its own file. If no running process matches the pid,
            // currentProcessName returns null and the file becomes null.log.
            String logPath = logDir + "/garsadex/process/" + currentProcessName(context) + ".log";
            long size = fileSize(logPath);
            // For example, a 6 MiB file is deleted so the native log starts fresh, while a 4 MiB
            // file is kept.
            if(size > MAX_FILE_SIZE) {
                File logFile = new File(logPath);
                logFile.delete();
            }
            // The stored level, or 3 when none was saved, replaces the default before the native
            // side is told.
            level = readLevel(context);
            Log.initLogFile(logPath, 0);
            setLogLevel(level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values outside 0 to 4 are ignored. A valid level goes to the Java check and to the native
     * side, and is then saved with apply, which writes in the background. Mode 0 is
     * Context.MODE_PRIVATE.
     */
    public static void setLevel(Context context, int _level) {
        if (_level < 0 || _level > 4) {
            return;
        }
        Log.level = _level;
        setLogLevel(_level);
        SharedPreferences db = context.getSharedPreferences("Log.Level", 0x0000);
        SharedPreferences.Editor editor = db.edit();
        editor.putInt("Log.last.Level", _level);
        editor.apply();
    }

    /**
     * Overwrites zipFile with the crash and process folders, a fresh logcat dump, the device
     * details and a fixed version text. It returns without writing anything when external storage
     * is not mounted.
     */
    public static void packLogs(File zipFile) throws IOException {
        boolean sdcardReadable = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (!sdcardReadable) {
            return;
        }

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        String sdp = logDir;
        if (!sdp.isEmpty()) {
            sdp = logDir;
        } else {
            android.util.Log.w(TAG, "packLogs sdppath is empty");
            sdp = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        sdp = sdp + "/garsadex";

        try {
            // The class lock keeps two packLogs calls from packing at the same time. flushLog runs
            // first so that the process log on disk is up to date.
            synchronized (Log.class) {
                fos = new FileOutputStream(zipFile, false);
                zos = new ZipOutputStream(new BufferedOutputStream(fos));
                Log.flushLog();
                // Entries end up named crash/..., process/... and logcat.log, because addToZip
                // prefixes each file with its folder name.
                addToZip(zos, new File(sdp + "/crash/"), "");
                addToZip(zos, new File(sdp + "/process/"), "");
                String logcatFile = sdp + "/logcat.log";
                dumpLogcat(logcatFile);
                addToZip(zos, new File(logcatFile), "");
                String desFileName = "DeviceInfo.log";
                String contents = deviceInfo();
                zos.putNextEntry(new ZipEntry(desFileName));
                zos.write(contents.getBytes());
                zos.flush();
                zos.closeEntry();

                desFileName = "appversion.log";
                contents = "7.6.9.2103";
                zos.putNextEntry(new ZipEntry(desFileName));
                zos.write(contents.getBytes());
                zos.flush();
                zos.closeEntry();
            }
        } catch (IOException e) {
            android.util.Log.e(TAG, "Unable to get device info.", e);
            throw e;
        } finally {
            if (null != zos) {
                zos.finish();
                zos.close();
            }
            if (null != fos) {
                fos.close();
            }
        }
    }

    public static void error(String tag, String msg) {
        // setLevel stores no value above 4, so while the level comes from setLevel or init, error
        // lines are never dropped.
        if (level > 4) {
            return;
        }
        // Element 0 is this method and element 1 is its caller, whose class, method and line go
        // into the output. When the call comes through the short forms below, element 1 is that
        // short-form method in Log.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        nativeLog(4, tag, formatLine(tag, "ERROR", msg, stackTrace[1]));
    }

    public static void error(String tag, String msg, Throwable e) {
        if (level > 4) {
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        nativeLog(4, tag, formatLine(tag, "ERROR", msg + stackTraceToString(e), stackTrace[1]));
    }

    public static void info(String tag, String msg, Object... args) {
        if (level > 2) {
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // msg is used as a String.format pattern, so a literal % in it must be written as %% or
        // the call throws.
        nativeLog(2, tag, formatLine(tag, "INFO", String.format(msg, args), stackTrace[1]));
    }

    /**
     * Walks directories recursively, and each level adds its name and a / to the entry path. A
     * file that cannot be opened is printed and skipped without an entry. A missing path counts as
     * such a file, because it is not a directory.
     */
    private static void addToZip(ZipOutputStream zos, File file, String relative) {
        byte[] buffer = new byte[8192];
        int size;
        FileInputStream in = null;
        if (!file.isDirectory()) {
            try {
                in = new FileInputStream(file);
                zos.putNextEntry(new ZipEntry(relative + file.getName()));
                while ((size = in.read(buffer)) != -1) {
                    zos.write(buffer, 0, size);
                }
                zos.flush();
                zos.closeEntry();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            File files[] = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                addToZip(zos, files[i], relative + file.getName() + "/");
            }
        }
    }

    /**
     * Returns 3 (warn) when no level has been saved.
     */
    public static int readLevel(Context context) {
        SharedPreferences db = context.getSharedPreferences("Log.Level", 0x0000);
        if (!db.contains("Log.last.Level")) {
            return 3;
        } else {
            return db.getInt("Log.last.Level", 3);
        }
    }

    public static String deviceInfo() {
        return String.format("Android version: %s(%s), API: %d\nManufacturer:    %s\nModel:           %s\nProduct:         %s\nID:              %s\nBoard/CPU:       %s/%s\n",
                Build.VERSION.RELEASE,
                Build.VERSION.INCREMENTAL,
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.PRODUCT,
                Build.ID,
                Build.BOARD,
                Build.CPU_ABI
        );
    }

    /**
     * Sends the level under the extra key Log.Notify.Level, on the same action that init registers
     * its receiver for.
     */
    public static void sendLevelUpdate(Context context, int level) {
        Intent intent = new Intent(ACTION_SDP_UPDATE_LEVEL);
        Bundle bundle = new Bundle();
        bundle.putInt("Log.Notify.Level", level);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * -d dumps the current buffer and exits, -v threadtime adds the date, time, pid and tid, and
     * -f writes the output to the file. waitFor blocks until logcat is done, and an interrupt
     * during the wait sets the thread's interrupt flag again.
     */
    private static void dumpLogcat(String file) {
        try {
            String[] logcat = new String[]{"logcat", "-d", "-v", "threadtime", "-f", file};
            Runtime.getRuntime().exec(logcat).waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void warn(String tag, String msg) {
        if (level > 3) {
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        nativeLog(3, tag, formatLine(tag, "WARN", msg, stackTrace[1]));
    }

    public static void warn(String tag, String msg, Throwable e) {
        if (level > 3) {
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        nativeLog(3, tag, formatLine(tag, "WARN", msg + stackTraceToString(e), stackTrace[1]));
    }

    /**
     * Finds this process by comparing its pid with the running app processes that ActivityManager
     * reports.
     */
    private static String currentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }

    public static void info(String tag, String msg) {
        if (level > 2) {
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        nativeLog(2, tag, formatLine(tag, "INFO", msg, stackTrace[1]));
    }

    public static void info(String tag, String msg, Throwable e) {
        if (level > 2) {
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        nativeLog(2, tag, formatLine(tag, "INFO", msg + stackTraceToString(e), stackTrace[1]));
    }

    public static void debug(String tag, String msg) {
        if (level > 1) {
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        nativeLog(1, tag, formatLine(tag, "DEBUG", msg, stackTrace[1]));
    }

    public static void debug(String tag, String msg, Throwable e) {
        if (level > 1) {
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        nativeLog(1, tag, formatLine(tag, "DEBUG", msg + stackTraceToString(e), stackTrace[1]));
    }

    /**
     * Creates the folder when it is missing. When the folder already holds more than 10 entries,
     * all of them are deleted, so 11 old dumps leave only the new one.
     */
    static void collectLogcat(String path, String desFile) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            File[] files = file.listFiles();
            int count = files.length;
            if (count > 10) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
        dumpLogcat(path + "/" + desFile);
    }

    // the short forms the callers use, by severity: a/e error, b/w warn, c/i info, d/verbose debug
    public static void a(String tag, String msg) { error(tag, msg); }
    public static void a(String tag, String msg, Throwable e) { error(tag, msg, e); }
    public static void e(String tag, String msg) { error(tag, msg); }
    public static void e(String tag, String msg, Throwable e) { error(tag, msg, e); }
    public static void b(String tag, String msg) { warn(tag, msg); }
    public static void b(String tag, String msg, Throwable e) { warn(tag, msg, e); }
    public static void w(String tag, String msg) { warn(tag, msg); }
    public static void c(String tag, String msg) { info(tag, msg); }
    public static void i(String tag, String msg) { info(tag, msg); }
    public static void d(String tag, String msg) { debug(tag, msg); }
    public static void verbose(String tag, String msg) { debug(tag, msg); }
    /**
     * Does nothing, just like noOp.
     */
    public static void trace() { noOp(); }
    /**
     * Returns the level saved in SharedPreferences, not the level field.
     */
    public static int getLogLevel(Context context) { return readLevel(context); }
    /**
     * Shares its name with the native setLogLevel(int), but this overload also checks the range
     * and saves the level.
     */
    public static void setLogLevel(Context context, int level) { setLevel(context, level); }
    /**
     * Treats type as a level, with the same 0 to 4 check.
     */
    public static void setLogType(Context context, int type) { setLevel(context, type); }
}
