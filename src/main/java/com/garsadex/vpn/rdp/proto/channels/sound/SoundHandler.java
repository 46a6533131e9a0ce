/*
 * Owns the AudioTrack and does all playback work on the sound player's looper thread, one message
 * code at a time. A start builds a track for the current format, and a pump message moves wave
 * data from the channel into the track until none is left or playing is cleared. A delayed timeout
 * message releases the track after three seconds without data. Format, volume and activation
 * settings are kept in fields and reapplied when a track is rebuilt, and an inactive state is held
 * as zero volume. Other threads clear playing through stopWriting to make a running pump return.
 */
package com.garsadex.vpn.rdp.proto.channels.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.vpn.client.service.utils.logger.Log;

public class SoundHandler extends Handler {
    private static final String TAG = "a";
    static final int TYPE_QUIT = 4;
    private static final int WAIT_INTERVAL = 3000;
    static final int TYPE_START = 1;
    static final int TYPE_VOLUME = 5;
    static final int TYPE_ACTIVATE = 7;
    static final int TYPE_PUMP_AUDIO = 2;
    static final int TYPE_DEACTIVATE = 8;
    static final int TYPE_FORMAT = 6;
    static final int TYPE_STOP = 3;
    // sent delayed; stops playback when no audio data arrives in time
    static final int TYPE_TIMEOUT = 9;

    private AudioTrack audioTrack = null;
    private boolean playing = false;
    /**
     * When false, the track stays at zero volume while the left and right levels are still
     * remembered.
     */
    private boolean active = true;
    /**
     * -1 until a format arrives; initTrack builds a track only for formats 1, 2 and 6.
     */
    private int format = -1;
    private byte[] buffer = null;
    /**
     * Selects one 16-bit volume half and is the scale divisor, so 65535 maps to full volume.
     */
    private long mask = 65535;
    private float maxVolume = 0.0F;
    private float minVolume = 0.0F;
    private float leftVolume = 1.0F;
    private float rightVolume = 1.0F;
    private SoundChannel source = null;

    public SoundHandler(Looper looper, SoundChannel audioSource) {
        super(looper);
        this.source = audioSource;
        this.active = true;
        this.maxVolume = AudioTrack.getMaxVolume();
        this.minVolume = AudioTrack.getMinVolume();
    }

    /**
     * The pump loop checks this flag before each fetch, so a running pump returns after its
     * current write and the handler can reach newly queued messages.
     */
    public void stopWriting() {
        this.playing = false;
    }


    /**
     * Stop, activate and deactivate messages stay queued, so SoundPlayer.stop can clear first and
     * still have its stop handled.
     */
    public void clearMessages() {
        this.removeMessages(TYPE_START);
        this.removeMessages(TYPE_PUMP_AUDIO);
        removeMessages(TYPE_QUIT);
        removeMessages(TYPE_VOLUME);
        removeMessages(TYPE_TIMEOUT);
        removeMessages(TYPE_FORMAT);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case TYPE_START:
                // An existing track means a start already ran, so a repeated start is ignored.
                if (this.audioTrack != null) {
                    break;
                }
                this.startPlayback();
                break;
            case TYPE_FORMAT:
                this.setFormat(msg.arg1, (byte[]) msg.obj);
                break;
            case TYPE_VOLUME:
                this.setVolume(msg.arg1);
                break;
            case TYPE_PUMP_AUDIO:
                this.pumpAudio();
                break;
            case TYPE_QUIT:
                this.quitLoop();
                break;
            case TYPE_STOP:
            case TYPE_TIMEOUT:
                this.stopPlayback();
                break;
            case TYPE_ACTIVATE:
                this.activate();
                break;
            case TYPE_DEACTIVATE:
                this.deactivate();
                break;
            default:
                Log.debug(TAG, "rdp sound handle type:" + msg.what);
        }
    }

    /**
     * Releases the track before quitting the looper, which lets the thread joined in
     * SoundPlayer.close end.
     */
    private void quitLoop() {
        this.stopPlayback();
        this.getLooper().quit();
        Log.debug(TAG, "sound handle loop exit");
    }

    /**
     * Builds a track first if needed. Each fetched block is acknowledged with completeWave and
     * then written; a stream-mode write blocks while the track is full, which paces the loop. A
     * fetch of 0 or less ends the loop and arms a single timeout three seconds out, and each
     * successful fetch cancels any pending timeout.
     */
    private void pumpAudio() {
        if (this.audioTrack == null && !this.startPlayback()) {
            return;
        }

        while (this.playing) {
            int n = this.source.fetchWave(this.buffer);
            if (n <= 0) {
        		if (!this.hasMessages(TYPE_TIMEOUT))
                	sendEmptyMessageDelayed(TYPE_TIMEOUT, WAIT_INTERVAL);
                break;
            }
        	removeMessages(TYPE_TIMEOUT);
            this.source.completeWave();

            audioTrack.write(this.buffer, 0, n);
        }
    }

    private boolean startPlayback() {
        Log.debug(TAG, "sound handle start begin");
        this.initTrack();
        if (this.audioTrack == null) {
            Log.error(TAG, "sound handle start failed.");
            return false;
        }
        this.playing = true;
        this.audioTrack.play();
        Log.debug(TAG, "sound handle start end.");
        return true;
    }

    /**
     * Always clears playing. With a track present it stops and releases it and has the channel
     * clear its sound queue, so the next start begins from scratch.
     */
    private void stopPlayback() {
        Log.debug(TAG, "sound handle stop");
        this.playing= false;
        if (this.audioTrack == null) {
            return;
        }
        this.audioTrack.stop();
        this.audioTrack.release();
        this.audioTrack = null;
        this.source.clearQueue();

    }

    /**
     * For any format other than 1, 2 or 6, sampleRate stays 0 and no track is made. The read
     * buffer size is fixed per format, while the track's own buffer is the platform minimum for
     * 16-bit PCM. Example: format 6 gives 8000 Hz mono with an 8192-byte read buffer.
     */
    private void initTrack() {
        Log.debug(TAG, "sound handle init begin.");

        int sampleRate = 0;
        int channelConfig = 0;
    	int bufferSize = 0;
        switch (format) {
        case 1:
        	bufferSize = 33000;
            sampleRate = 22050;
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            break;
        case 6:
        	bufferSize = 8192;
            sampleRate = 8000;
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            break;
        case 2:
        	bufferSize = 20480;
            sampleRate = 22050;
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            break;
        }

        if (sampleRate > 0) {
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);
            this.buffer = new byte[bufferSize];

            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                    AudioTrack.MODE_STREAM);

            if (active) {
                this.audioTrack.setStereoVolume(leftVolume, rightVolume);
            } else {
                this.audioTrack.setStereoVolume(0.0f, 0.0f);
            }

            // Arms a timeout at creation, so a track that never gets data is released after three
            // seconds.
            this.sendEmptyMessageDelayed(TYPE_TIMEOUT, WAIT_INTERVAL);
            Log.debug(TAG, "sound handle init end.");
        }
    }

    /**
     * A changed format releases the current track so the next start or pump rebuilds it at the new
     * settings; the same format keeps it. Playing is set again because SoundPlayer cleared it when
     * it queued this message.
     */
    private void setFormat(int format, byte[] formatInfo) {
        Log.debug(TAG, "sound handle setformat..." + format);
        if (this.format != format) {
            this.format = format;
            this.stopPlayback();
        }

        this.source.updateFormat(formatInfo);
        this.playing= true;
    }

    /**
     * Scales each 16-bit half linearly between the platform's min and max; the mask also removes
     * sign extension left by the shift. Example with min 0 and max 1: 0x8000FFFF gives left 1.0
     * and right about 0.5.
     */
    private void setVolume(int volume) {
        long lv = (volume & this.mask);
        long rv = ((volume >> 16) & this.mask);

        this.leftVolume = this.minVolume + lv * (this.maxVolume - this.minVolume)/this.mask;
        this.rightVolume = this.minVolume + rv * (this.maxVolume - this.minVolume)/this.mask;
        if (audioTrack != null && active) {
            this.audioTrack.setStereoVolume(leftVolume, rightVolume);
        }

        this.playing = true;
        Log.debug(TAG, "sound handle setVolume " + "left:" + leftVolume + " right:" + rightVolume);
    }


    /**
     * Restores the stored levels on an existing track; a track built later gets them in initTrack.
     */
    private void activate() {
        this.playing = true;
        this.active = true;
        if(audioTrack != null)
            this.audioTrack.setStereoVolume(leftVolume, rightVolume);
        Log.debug(TAG, "sound handle active.");
    }

    private void deactivate() {
        this.playing = true;
        this.active = false;
        if(audioTrack != null)
            this.audioTrack.setStereoVolume(0, 0);
        Log.debug(TAG, "sound handle deActive.");
    }
}
