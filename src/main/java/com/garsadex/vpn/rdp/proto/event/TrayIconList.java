/*
 * Keeps up to 20 tray icons keyed by window handle and notification id, with its methods locking
 * on the list itself. Removals free each removed icon's bitmap. Changes then ask the connection's
 * handler, for connection types 2 and 5 only, to deliver message 21 after 100 ms. A pending
 * message is not queued twice, so a burst of changes collapses into one refresh.
 */
package com.garsadex.vpn.rdp.proto.event;

import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;

import java.util.ArrayList;
import java.util.Iterator;

public final class TrayIconList extends ArrayList<TrayIcon> {

    private static final String TAG = "a";

    private TrayIcon findIcon(int hwnd, int nid) {
        for (TrayIcon icon : this) {
            // Both handle and nid must match, since one window can own several icons.
            if (icon.getHwnd() == hwnd && icon.getNid() == nid) {
                return icon;
            }
        }

        return null;
    }

    private void notifyChanged(RdpConn conn) {
        if (conn.options.rcType != 2
                && conn.options.rcType != 5) {
            return;
        }

        // message 21 asks the UI to refresh the tray icons
        if (conn.getHandler() != null && !conn.getHandler().hasMessages(21)) {
            conn.getHandler().sendEmptyMessageDelayed(21, 100L);
        }
    }

    public void clearAll() {
        synchronized (this) {
            Iterator<TrayIcon> it = iterator();
            while (it.hasNext()) {
                TrayIcon icon = it.next();
                // Removing through the iterator allows emptying the list while walking it; no
                // refresh is requested here.
                it.remove();
                icon.releaseBitmap();
            }
        }
    }

    public void removeIcon(RdpConn conn, int hwnd, int nid) {
        synchronized (this) {
            TrayIcon icon = findIcon(hwnd, nid);
            if (icon != null) {
                remove(icon);
                icon.releaseBitmap();

                notifyChanged(conn);
            }
        }
    }

    public void addOrUpdate(RdpConn conn, int hwnd, int pid, int nid, int callback, byte[] p) {
        synchronized (this) {
            TrayIcon icon = findIcon(hwnd, nid);
            if (icon == null) {
                // New icons beyond 20 are dropped with a warning, while updates to existing icons
                // still apply.
                if (this.size() < 20) {
                    add(new TrayIcon(hwnd, pid, nid, callback, p));
                } else {
                    // The warning is only formatted when the log level is 1 or lower.
                    if (1 >= Log.level) {
                        Log.warn(TAG, String.format("Maximum %d tray icons are supported, "
                                + "discarded the rest.",
                                Integer.valueOf(20)));
                    }
                }
            } else {
                icon.updateBitmap(p);
            }
        }

        // Runs outside the lock and even when nothing was added, so each call requests a refresh.
        notifyChanged(conn);
    }

    public boolean removeByPid(RdpConn conn, int pid) {
        boolean remove = false;

        synchronized (this) {
            Iterator<TrayIcon> it = iterator();
            while (it.hasNext()) {
                TrayIcon icon = it.next();
                if (icon.getPid() == pid) {
                    it.remove();
                    icon.releaseBitmap();
                    remove = true;
                }
            }
        }

        // At least one icon matched, so the UI is refreshed once for all of them.
        if (remove) {
            notifyChanged(conn);

            // Once the list is empty and the port value is at least 5, command 61441 is sent on
            // the command channel with no arguments.
            if (conn.csService.getPort() >= 5
                    && size() == 0) {
                conn.comWriteVChannel.dispatchCommand(61441, (Bundle) null);
            }
        }

        return remove;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        synchronized (this) {
            sb.append("numder of icons is " + size() + "\n");
            for (TrayIcon i : this) {
                sb.append(i.toString() + "\n");
            }
        }

        return sb.toString();
    }

}
