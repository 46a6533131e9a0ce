/*
 * Audio-input channel with id 7. Server messages 1, 2 and 3 open, close and set the format of a
 * SoundRecorder it owns, and the recorder hands captured audio and applied formats back through
 * sendData and updateFormat. The pause, resume and stop methods let the client control capture
 * apart from the server. shutdown closes the recorder for good, after which the other calls do
 * nothing.
 */
package com.garsadex.vpn.rdp.proto.channels.audin;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpPacket;
import com.garsadex.vpn.rdp.proto.channels.BaseChannel;

public class AudinChannel extends BaseChannel {

    private static final String TAG = "c";

    private SoundRecorder recorder = null;

    public AudinChannel(RdpConn conn) {
        super(7, conn);
        recorder = new SoundRecorder(this);
    }

    private void onOpen(RdpPacket packet) {
        Log.debug(TAG, "audin open ..........");
        recorder.start();
    }

    private void onFormat(RdpPacket packet) {
        // The first little-endian short is the format id; the whole packet buffer, including that
        // short, is passed on as the format data.
        int type = packet.readShortLe();
        recorder.feedAudio(type, packet.getBuffer());
        Log.debug(TAG, "audin format type:" + type);
    }

    private void onClose(RdpPacket packet) {
        Log.debug(TAG, "audin close ..........");
        recorder.stop();
    }

    public void shutdown() {
        this.recorder.close();
    }

    @Override
    public void processMessage(int msgType, RdpPacket packet) {
        switch (msgType) {
            case 1: {
                onOpen(packet);
                break;
            }
            case 2: {
                onClose(packet);
                break;
            }
            case 3: {
                onFormat(packet);
                break;
            }
            // Unknown types are only logged, so an unexpected message never changes recorder
            // state.
            default: {
                Log.debug(TAG, "Audin channel unknown message:" + msgType);
            }
        }
    }

    /**
     * Called on the recorder thread each time a format message is applied, handing the raw format
     * data to the connection.
     */
    public void updateFormat(byte[] data) {
        this.conn.updateAudinFormat(data);
    }

    public void stopRecording() {
        recorder.stop();
    }

    public void resumeRecording() {
        recorder.resume();
    }

    public void pauseRecording() {
        recorder.pause();
    }

}
