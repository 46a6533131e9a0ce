/*
 * Owns the recorder thread and turns channel events into handler messages under its own lock. It
 * tracks a server-driven state and an enabled flag set by client pause and resume. Capture runs
 * only when the state is started and enabled is true. close is final and waits for the thread to
 * end. Each call that queues work also calls stopReading, because a running read loop holds the
 * looper and the queued message would otherwise never run.
 */
package com.garsadex.vpn.rdp.proto.channels.audin;

import android.os.HandlerThread;
import android.os.Message;

import com.garsadex.vpn.client.service.utils.logger.Log;

public class SoundRecorder {
    private static final String TAG = "b";

    private HandlerThread thread = null;
    private RecorderHandler handler = null;
    private AudinChannel channel = null;
    private boolean enabled = true;

    // 0 idle, 1 started, 2 stopped, 3 closed
    private int state = 0;

    public SoundRecorder(AudinChannel channel) {
        this.channel = channel;
        // %h adds this object's hash code in hex, so each instance's thread gets a distinct name.
        thread = new HandlerThread(String.format("rdpsnd [@%h]", this));
        thread.start();
        handler = new RecorderHandler(thread.getLooper(), this.channel);
    }

    private void setState(int state) {
        this.state = state;
    }

    public void resume() {
        synchronized (this) {
            enabled = true;

            // Capture restarts only after a server open; otherwise setting enabled alone lets a
            // later start proceed.
            if (state != 1) {
                return;
            }
            if (!handler.hasMessages(2)) {
                handler.sendEmptyMessage(2);
            }

            handler.stopReading();
        }
    }

    public void feedAudio(int format, byte[] data) {
        // A format of -1 matches the handler's unset value and is ignored.
        if (format == -1) {
            return;
        }
        synchronized (this) {
            if (state == 3) {
                return;
            }

            // Pending opens and older format changes are dropped; applyFormat reopens by itself if
            // a recorder was active.
            handler.removeMessages(2);
            handler.removeMessages(1);

            Message reply = Message.obtain(handler);
            reply.what = 1;
            reply.arg1 = format;
            reply.obj = data;
            handler.sendMessage(reply);

            handler.stopReading();
        }
    }

    public void pause() {
        synchronized (this) {
            enabled = false;

            if (state != 1) {
                return;
            }
            if (!handler.hasMessages(3)) {
                handler.sendEmptyMessage(3);
            }

            handler.stopReading();
        }
    }

    /** Handles the server's open request. */
    public void start() {
        Log.debug(TAG, "start sound recorder.");
        synchronized (this) {
            if (state == 3) {
                return;
            }

            setState(1);
            // The state is set to started even while paused, so a later resume can begin capture.
            if (!enabled) {
                return;
            }

            if (!handler.hasMessages(2)) {
                handler.sendEmptyMessage(2);
            }
        }
    }

    /** Handles the server's close request. */
    public void stop() {
        Log.debug(TAG, "stop sound recorder.");
        synchronized (this) {
            if (state != 1) {
                return;
            }

            setState(2);

            // Clears any queued open or close before queuing a close.
            handler.cancelPending();

            if (!handler.hasMessages(3)) {
                handler.sendEmptyMessage(3);
            }

            handler.stopReading();
        }
    }

    public void close() {
        Log.debug(TAG, "begin close recorder.");
        synchronized (this) {
            if (state == 3) {
                return;
            }

            setState(3);

            handler.cancelPending();
            if (!handler.hasMessages(4)) {
                handler.sendEmptyMessage(4);
            }

            handler.stopReading();

            try {
                // Waits for the looper to quit after message 4. Every other method returns early
                // in state 3 before using the handler, so nulling it below is not reached again.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            thread = null;
            handler = null;
        }
        Log.debug(TAG, "exit success.");
    }
}
