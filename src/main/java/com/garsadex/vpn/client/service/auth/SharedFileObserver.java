/*
 * Watches the shared directory for the map file, or the directory itself, being deleted or moved
 * away. When that happens it recreates the directory and calls the owning storage's listener.
 * Watching is stopped while the listener runs, so events caused during the callback are not
 * delivered.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.FileObserver;

import com.garsadex.vpn.client.service.utils.logger.Log;

class SharedFileObserver extends FileObserver {

    SharedFileObserver(SharedDeviceIdStorage s, String path, int mask) {
        super(path, mask);
        owner = s;
    }

    @Override
    public void onEvent(int event, String path) {
        Log.info("SharedDeviceIdStorage", "event=0x" + Integer.toHexString(event)
                + ", path=" + path);
        // Other event kinds are dropped. DELETE and MOVED_FROM concern entries inside the
        // directory, so they count only for the map file's name; the SELF events concern the
        // directory itself.
        if ((event & (MOVED_FROM | DELETE | DELETE_SELF | MOVE_SELF)) == 0) {
            return;
        } else if ((event & (DELETE | MOVED_FROM)) != 0
            && !"1958DD0946ABCD8ACB5E24D929F26CAB.db".equals(path)) {
            // only changes of the map file itself inside the directory matter
            return;
        }

        // getSharedDirectory recreates the directory as a side effect, so the listener runs only
        // once the directory exists again.
        if (SharedDeviceIdStorage.getSharedDirectory() == null) {
            Log.error("SharedDeviceIdStorage", "map file deleted but create shared dir failed");
            return;
        }

        stopWatching();
        if (owner.listener != null) {
            owner.listener.onContentChanged(owner);
        }
        startWatching();
    }

    final SharedDeviceIdStorage owner;
}
