/*
 * Front end that turns calls from the sound channel into messages for a SoundHandler on its own
 * HandlerThread. A state field read under this object's lock makes every call return without
 * effect once close has run. Settings messages go to the front of the queue and call stopWriting,
 * so a running pump returns and the setting applies before more audio is written. close clears
 * pending work, sends quit and waits for the thread to end.
 */
package com.garsadex.vpn.rdp.proto.channels.sound;

import android.os.HandlerThread;
import android.os.Message;

import com.garsadex.vpn.client.service.utils.logger.Log;

public class SoundPlayer {
    private static final String TAG = "b";

    private static final int STATE_INIT = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_STOP = 2;
    private static final int STATE_CLOSED = 3;// the sound player has been closed

    private HandlerThread thread = null;
    private SoundHandler handler = null;
    private SoundChannel channel = null;
    private int state = STATE_INIT;

    /**
     * The thread is started before the handler is built, because its looper is available only once
     * the thread runs.
     */
    public SoundPlayer(SoundChannel channel) {
        this.channel = channel;
        this.thread = new HandlerThread(String.format("rdpsnd [@%h]", this));
        this.thread.start();
        this.handler = new SoundHandler(this.thread.getLooper(), this.channel);
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * Queues a start only if none is pending, so repeated open packets collapse into one.
     */
    public void startPlayer(long delay) {
        Log.debug(TAG, "start sound player.");
        synchronized (this) {
            if (this.state == STATE_CLOSED) {
                return;
            }
            this.setState(STATE_PLAYING);
			if (!this.handler.hasMessages(SoundHandler.TYPE_START))
				this.handler.sendEmptyMessage(SoundHandler.TYPE_START);
        }
    }

    /**
     * A format of -1 or null info is dropped before locking.
     */
    public void sendFormat(int format, byte[] formatInfo) {
        if (format == -1 || formatInfo == null) {
            return;
        }
        synchronized (this) {
            if (this.state == STATE_CLOSED) {
                return;
            }

            Message msg = Message.obtain();
            msg.what = SoundHandler.TYPE_FORMAT;
            msg.arg1 = format;
            msg.obj = formatInfo;
            this.handler.sendMessageAtFrontOfQueue(msg);
            this.handler.stopWriting();
        }
    }

    /**
     * Removes any pending volume message first, so only the newest level is applied.
     */
    public void sendVolume(int volume) {
        synchronized (this) {
            if (this.state == STATE_CLOSED) {
                return;
            }
        	this.handler.removeMessages(SoundHandler.TYPE_VOLUME);
            Message msg = Message.obtain();
            msg.what = SoundHandler.TYPE_VOLUME;
            msg.arg1 = volume;
            this.handler.sendMessageAtFrontOfQueue(msg);
            this.handler.stopWriting();
        }
    }

    /**
     * At most one pump message is pending at a time, and a single pump drains all available data.
     */
    public void requestData() {
            synchronized (this) {
                if(this.state == STATE_CLOSED)
                {
                    return;
                }
            if (!this.handler.hasMessages(SoundHandler.TYPE_PUMP_AUDIO)) {
                this.handler.sendEmptyMessage(SoundHandler.TYPE_PUMP_AUDIO);
            }
        }
    }

    /**
     * Clearing first drops queued work, and a single stop message then releases the track on the
     * handler thread; later calls are still accepted.
     */
    public void stop() {
        Log.debug(TAG, "stop sound player.");
        synchronized (this) {
            if (this.state == STATE_CLOSED) {
                return;
            }
            this.setState(STATE_STOP);
            this.handler.clearMessages();
            if (!this.handler.hasMessages(SoundHandler.TYPE_STOP)) {
                this.handler.sendEmptyMessage(SoundHandler.TYPE_STOP);
            }
            this.handler.stopWriting();
        }
    }

    /**
     * Removes pending activate and deactivate messages before adding this one, so the latest call
     * wins.
     */
    public void deactivate() {
        Log.debug(TAG, "deActive sound player.");
        synchronized (this) {
            if (this.state == STATE_CLOSED) {
                return;
            }
            Message msg = Message.obtain();
            msg.what = SoundHandler.TYPE_DEACTIVATE;
            this.handler.removeMessages(SoundHandler.TYPE_ACTIVATE);
        	this.handler.removeMessages(SoundHandler.TYPE_DEACTIVATE);
            this.handler.sendMessageAtFrontOfQueue(msg);
            this.handler.stopWriting();
        }
    }

    public void activate() {
        Log.debug(TAG, "active sound player.");
        synchronized (this) {
            if (this.state == STATE_CLOSED) {
                return;
            }

            Message msg = Message.obtain();
            msg.what = SoundHandler.TYPE_ACTIVATE;
        	this.handler.removeMessages(SoundHandler.TYPE_ACTIVATE);
        	this.handler.removeMessages(SoundHandler.TYPE_DEACTIVATE);
            this.handler.sendMessageAtFrontOfQueue(msg);
            this.handler.stopWriting();
        }
    }

    /**
     * Runs only once. Joining while holding the lock makes other callers wait until the handler
     * thread has released the track and quit, after which the thread and handler references are
     * dropped.
     */
    public void close() {
        Log.debug(TAG, "begin close player.");
        synchronized (this) {
            if (this.state == STATE_CLOSED) {
                return;
            }
            this.setState(STATE_CLOSED);
            this.handler.clearMessages();
            if (!this.handler.hasMessages(SoundHandler.TYPE_QUIT)) {
                this.handler.sendEmptyMessage(SoundHandler.TYPE_QUIT);
            }
            this.handler.stopWriting();

            try {
                this.thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.thread = null;
            this.handler = null;
        }
        Log.debug(TAG, "close player success.");
    }

}
