/*
 * Connects the sound channel to a SoundPlayer. processMessage turns packet types into player
 * calls, and the player's handler thread calls back here to fetch and acknowledge wave data, push
 * format info and clear the queue, all through the connection. The player and its thread are
 * created in the constructor and run until close.
 */
package com.garsadex.vpn.rdp.proto.channels.sound;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.channels.BaseChannel;
import com.garsadex.vpn.rdp.proto.RdpPacket;

public class SoundChannel extends BaseChannel {

    private static final String TAG = "c";
    private SoundPlayer sndPlayer = null;

    public SoundChannel(RdpConn conn) {
        super(6, conn);
        this.sndPlayer = new SoundPlayer(this);
    }

    public void activate() {
        this.sndPlayer.activate();
    }

    public void updateFormat(byte[] formatInfo) {
        this.conn.updateSndFormat(formatInfo);
    }

    public void deactivate() {
        this.sndPlayer.deactivate();
    }

    public void completeWave() {
        this.conn.completeWaveData();
    }

    public int fetchWave(byte[] buffer) {
        return this.conn.fetchWaveData(buffer);
    }

    public void stop() {
        this.sndPlayer.stop();
    }


    public void close() {
        this.sndPlayer.close();
    }

    public void clearQueue() {
        this.conn.cleanSoundQueue();
    }

    private void handleOpen(RdpPacket data) {
        // read open field
        int delay = data.readIntLe();
        this.sndPlayer.startPlayer(delay);
        Log.debug(TAG, "snd player open delay=" + delay);
    }

    private void handleFormat(RdpPacket data) {
        int formatId = data.readShortLe();
        // The packet's buffer is passed on as format info; SoundPlayer drops the call when
        // formatId is -1.
        this.sndPlayer.sendFormat(formatId, data.getBuffer());
        Log.debug(TAG, "snd player2 formatType=" + formatId);
    }

    private void handleVolume(RdpPacket data) {
        // One 32-bit value holds both levels, left in the low 16 bits and right in the high 16,
        // which SoundHandler.setVolume splits.
        int volume = data.readIntLe();
        this.sndPlayer.sendVolume(volume);
        Log.debug(TAG, "snd player volume=" + Integer.toHexString(volume));
    }

    @Override
    public void processMessage(int type, RdpPacket data) {
        // Type 5 only asks for audio to be pumped, type 6 is accepted and ignored, and unknown
        // types are logged.
        switch (type) {
            case 7:
                this.handleFormat(data);
                break;
            case 8:
                this.handleVolume(data);
                break;
            case 4:
                this.handleOpen(data);
                break;
            case 5:
                this.sndPlayer.requestData();
                break;
            case 6:
                break;
            default:
                Log.error(TAG, "sound channel unkown type:" + type);
                break;
        }
    }

}
