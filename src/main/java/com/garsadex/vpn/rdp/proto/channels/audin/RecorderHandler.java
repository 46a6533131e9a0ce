/*
 * Runs microphone capture on its own looper thread, driven by messages: 1 applies a format, 2
 * opens the recorder and streams reads to the channel, 3 closes it, and 4 closes it and quits the
 * looper. The format id picks the sample rate and sample width when the recorder is built, and a
 * change of id releases the current recorder so the next open rebuilds it. readLoop blocks the
 * looper until the volatile recording flag is cleared. Other threads must call stopReading before
 * any queued message can run.
 */
package com.garsadex.vpn.rdp.proto.channels.audin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpPacket;

public class RecorderHandler extends Handler {

    private static final String TAG = "a";

    AudioRecord audioRecord = null;
    int bufferSize = 0;
    private int readCount = 0;
    private RdpPacket packet = null;
    private volatile boolean recording = false;
    private AudinChannel channel = null;
    private int format = -1;

    public RecorderHandler(Looper looper, AudinChannel channel) {
        super(looper);
        this.channel = channel;
    }

    private void applyFormat(int fmt, byte[] data) {
        Log.debug(TAG, "audin handle setformat..." + fmt);

        // Notes whether a recorder existed before the change, so capture can be restarted after
        // it.
        boolean recording = false;
        if (this.audioRecord != null) {
            recording = true;
        }

        // The same id keeps the live recorder; a different id releases it so initRecorder builds
        // one with the new settings.
        if (this.format != fmt) {
            this.format = fmt;
            closeRecorder();
        }

        channel.updateFormat(data);
        if (recording) {
            // Queued rather than called directly, so the reopen runs as its own message after this
            // one returns.
            sendEmptyMessage(2);
        }
    }

    private void initRecorder() {
        // Stays 0 for ids not listed below, which leaves audioRecord null and makes openRecorder
        // log a failure.
        int sampleRateInHz = 0;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

        // format id from the server selects sample rate and encoding
        switch (format) {
            case 1: {
                sampleRateInHz = 22050;
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                break;
            }
            case 2: {
                sampleRateInHz = 22050;
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
            }
            case 17: {
                sampleRateInHz = 44100;
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
            }
            case 6: {
                sampleRateInHz = 8000;
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
            }
        }

        if (sampleRateInHz > 0) {
            // The minimum buffer size also sizes the packet, so each read fills at most one
            // buffer. For example, at 8000 Hz 16-bit mono every read is capped at that minimum.
            bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                    audioFormat,
                    channelConfig);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRateInHz,
                    audioFormat,
                    channelConfig,
                    bufferSize);

            packet = new RdpPacket(bufferSize);
        }

        Log.debug("audin", "audin init end...format:" + format);
    }

    private void openRecorder() {
        Log.debug(TAG, "audin handle open recorder.");
        if (audioRecord == null) {
            initRecorder();
        }

        if (audioRecord == null) {
            Log.error(TAG, "init audio recorder fail.");
            return;
        }

        // Set before the loop starts; stopReading from another thread clears it so the loop can
        // end.
        recording = true;
        audioRecord.startRecording();
        // Blocks this looper thread until recording is cleared, so no other message is handled
        // meanwhile.
        readLoop();
    }

    private void closeRecorder() {
        Log.debug(TAG, "audin handle stop recorder.");
        recording = false;

        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void quitThread() {
        closeRecorder();
        // Quitting the looper lets the thread end, which SoundRecorder.close waits for with join.
        getLooper().quit();
    }

    private void readLoop() {
        while (recording) {
            // Only positive counts are sent. Zero or negative results from read are skipped and
            // the loop keeps going.
            readCount = audioRecord.read(packet.getBuffer(), 0, packet.getCapacity());
            if (readCount > 0) {
                channel.sendData(packet.getBuffer(), readCount);
            }
        }
    }

    public void stopReading() {
        recording = false;
    }

    /** Drops pending open, close and quit messages. */
    public void cancelPending() {
        removeMessages(2);
        removeMessages(3);
        removeMessages(4);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2: {
                openRecorder();
                break;
            }
            case 1: {
                applyFormat(msg.arg1, (byte[]) msg.obj);
                break;
            }
            case 3: {
                closeRecorder();
                break;
            }
            case 4: {
                quitThread();
                break;
            }
            default: {
                Log.error(TAG, "audin handle unkown msg:" + msg.what);
            }
        }
    }
}
