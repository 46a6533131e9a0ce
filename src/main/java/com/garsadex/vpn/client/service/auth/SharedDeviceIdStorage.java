/*
 * Keeps device identifiers as an encrypted JSON object in a file in a hidden directory on external
 * storage. An exclusive lock on a separate lock file makes processes take turns with it. The
 * intended order is load (lock, then read), then getId and setId on the in-memory object, then
 * save (write, sync, unlock). register installs a SharedFileObserver on the directory, which calls
 * the listener when the map file or the directory is deleted or moved.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read/write android id to file in shared directory /sdcard/.garsadex/
 * The key of the json file is "android_id"
 */
public class SharedDeviceIdStorage implements DeviceIdStorage {

    /**
     * Returns null when external storage is not mounted or the directory cannot be made. The map
     * file and the lock file sit side by side in that directory.
     */
    public static SharedDeviceIdStorage create(Context context) {
        File sharedDir = getSharedDirectory();
        if (sharedDir == null) {
            return null;
        } else {
            return new SharedDeviceIdStorage(
                new File(sharedDir, "1958DD0946ABCD8ACB5E24D929F26CAB.db"),
                new File(sharedDir, ".lock"));
        }
    }

    /**
     * The do/while(false) lets each failure break to one shared log-and-return-null. A plain file
     * at the directory's path is deleted first so a directory can be created there.
     */
    static File getSharedDirectory() {
        String message = null;
        do {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                message = "sdcard not mounted";
                break;
            }

            File sdcard = Environment.getExternalStorageDirectory();
            File shared = new File(sdcard, ".garsadex");
            if (shared.isFile()) {
                shared.delete();
            }

            // mkdir returns false when the directory already exists, so the isDirectory check
            // accepts that case; only both being false counts as failure.
            if (!shared.mkdir() && !shared.isDirectory()) {
                message = "create shared directory failed";
                break;
            }
            return shared;
        } while (false);
        Log.error("SharedDeviceIdStorage", message);
        return null;
    }

    private SharedDeviceIdStorage(File file, File lockFile) {
        this.mapFile = file;
        this.lockFile = lockFile;

    }

    /**
     * A second load while the lock is held returns at once without re-reading. lock() blocks until
     * other holders release. If locking fails, the JSON is still read, but without the lock.
     */
    @Override
    public void load() {
        if (fileLock != null) {
            Log.warn("SharedDeviceIdStorage", "locked before, reentrant");
            return;
        }

        try {
            outputStream = new FileOutputStream(lockFile);
            fileLock = outputStream.getChannel().lock();
        } catch (IOException e) {
            Log.error("SharedDeviceIdStorage", "lock failed", e);
            closeQuietly(outputStream);
            outputStream = null;
        }

        json = loadJson();
    }

    /**
     * Replaces any earlier observer and listener. The whole parent directory is watched for
     * deletes and moves; SharedFileObserver narrows this to the map file.
     */
    @Override
    public void register(final DeviceIdStorageListener listener) {
        if (observer != null) {
            observer.stopWatching();
        }
        this.listener = listener;
        int mask = FileObserver.MOVED_FROM | FileObserver.DELETE
            | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;
        observer = new SharedFileObserver(this, mapFile.getParent(), mask);
        observer.startWatching();
    }

    @Override
    public String getId(DeviceIdType type) {
        // json stays null until load has run. A missing key returns null through the optString
        // fallback.
        requireNonNull(json, "MUST call lockAndLoad first");
        String key = idTypeToKey(type);
        return json.optString(key, null);
    }

    @Override
    public void setId(DeviceIdType type, String value) {
        requireNonNull(json, "MUST call lockAndLoad first");
        String key = idTypeToKey(type);
        try {
            // Overwrites any existing value; per org.json, putting a null value removes the key.
            json.put(key, value);
        } catch (Exception e) {
            Log.error("SharedDeviceIdStorage", "put value to json failed", e);
        }
    }

    /**
     * Writes the file even if load could not lock it. Always clears the lock fields so the next
     * load can lock again. json is kept, so getId still works afterwards.
     */
    @Override
    public void save() {
        if (json != null) {
            saveFileContent(mapFile, json.toString());
        }

        if (fileLock != null) {
            try {
                fileLock.release();
            } catch (IOException e) {
                Log.error("SharedDeviceIdStorage", "release lock failed", e);
            } finally {
                closeQuietly(outputStream);
            }
        }
        fileLock = null;
        outputStream = null;
    }

    /**
     * Appending "" turns a null message into the text "null".
     */
    private static Object requireNonNull(Object o, String msg) {
        if (o == null) {
            throw new NullPointerException(msg + "");
        }
        return o;
    }

    /**
     * Reads the whole file into memory and decrypts it. A missing file raises
     * FileNotFoundException, an IOException, so it also ends in null.
     */
    private static String readFileContent(File file) {
        FileInputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream(2048);

            byte[] buffer = new byte[4096];
            int l;
            while ((l = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, l);
            }
            byte[] result = byteArrayOutputStream.toByteArray();
            return AppUtils.decryptString(result, "<FILE_ENCRYPTION_KEY>");
        } catch (IOException e) {
            Log.error("SharedDeviceIdStorage", "readFileContent failed: "
                    + file.getAbsolutePath(), e);
        } finally {
            closeQuietly(byteArrayOutputStream);
            closeQuietly(inputStream);
        }
        return null;
    }

    private static void closeQuietly(Closeable object) {
        if (object == null) {
            return;
        }
        try {
            object.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Opening the stream truncates the file. The sync forces the bytes to disk before save
     * releases the lock.
     */
    private static void saveFileContent(File file, String content) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            byte[] result = AppUtils.encryptBytesWithKey(
                content, "<FILE_ENCRYPTION_KEY>");
            outputStream.write(result);
            outputStream.getFD().sync();
        } catch (IOException e) {
            Log.error("SharedDeviceIdStorage", "saveFileContent failed: "
                    + file.getAbsolutePath(), e);
        } finally {
            closeQuietly(outputStream);
        }
    }

    /**
     * Only ANDROID_ID has a key; any other type throws IllegalArgumentException.
     */
    private static String idTypeToKey(DeviceIdType type) {
        switch (type) {
            case ANDROID_ID:
                return "android_id";
        }

        throw new IllegalArgumentException("Unhandled id type: " + type);
    }

    /**
     * A missing, unreadable, empty or invalid file all become an empty object, for example when
     * readFileContent returns null. The next save then replaces the file with that object's
     * contents.
     */
    private JSONObject loadJson() {
        String content = readFileContent(mapFile);
        Log.debug("SharedDeviceIdStorage", "content=" + content);
        if (TextUtils.isEmpty(content)) {
            return new JSONObject();
        } else {
            try {
                return new JSONObject(content);
            } catch (JSONException e) {
                Log.error("SharedDeviceIdStorage", "create json failed", e);
                return new JSONObject();
            }
        }
    }

    /**
     * outputStream and fileLock are non-null only between a successful load and the next save.
     * listener is package-private so SharedFileObserver can reach it.
     */
    private final File mapFile;
    private final File lockFile;
    private FileOutputStream outputStream;
    private FileLock fileLock;
    private JSONObject json;
    private FileObserver observer;
    DeviceIdStorageListener listener;
}
