package stubs.natives;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the log part of libsvpnservice, which can't be had: the log file is written in Java.
 * nativeLog appends the line the Java side formatted when its level reaches the level set.
 */
@Implements(className = "com.garsadex.vpn.client.service.utils.logger.Log")
public class ShadowSvpnLog {
    private static Writer file;
    private static int level;

    @Implementation
    protected static synchronized boolean initLogFile(String path, int reserved) {
        try {
            if (file != null) {
                file.close();
            }
            file = new FileWriter(path, true);
            return true;
        } catch (IOException e) {
            file = null;
            return false;
        }
    }

    @Implementation
    protected static synchronized void nativeLog(int lineLevel, String tag, String line) {
        if (file == null || lineLevel < level) {
            return;
        }
        try {
            file.write(line);
            // written through, as the native log is: the log viewer reads the file while the app runs
            file.flush();
        } catch (IOException e) {
            System.err.print(line);
        }
    }

    @Implementation
    protected static synchronized void flushLog() {
        try {
            if (file != null) {
                file.flush();
            }
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected static void setLogLevel(int newLevel) {
        level = newLevel;
    }
}
