/*
 * Reads server-to-client shell messages and drives the client side of the handshake in reply.
 * processMessage first consumes a window handle and a body length from every packet, then acts on
 * the type. An init-ready message asks the connection's write channel for opmode 61443, and a
 * server-version message asks for options (61505) and then the config acknowledgement (61519). A
 * config-ok message clears the unrecoverable flag and starts heartbeats. Heartbeat replies reset
 * the inherited missed-beat counter, config failures change the connection status, and unknown
 * types are ignored.
 */
package com.garsadex.vpn.rdp.proto.channels.remoteapp;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpPacket;

public class ShellCmtsChannel extends RemoteAppChannel {
    private static final String logTag = "h";

    public ShellCmtsChannel(RdpConn conn) {
        super(conn);
    }

    @Override
    public void processMessage(int type, RdpPacket p) {
        int hWnd = p.readIntBe();
        int dataLen = p.readIntBe();
        if (Log.level <= 1) {
            Log.debug(logTag, String.format("process msg type = %x, hwnd = %x, datalen = %d", type, hWnd, dataLen));
        }
        switch (type) {
            case 96:
                if (Log.level <= 1)
                    Log.debug(logTag, "<= SHELL_CMTS_SHELL_HEARTBEAT");
                missedBeats = 0;  // reset missed beats.
                break;

            case 0:
                if (Log.level <= 1)
                    Log.debug(logTag, "<= SHELL_CMTS_INIT_READY");
                conn.unrecoverable(true);
                conn.comWriteVChannel.dispatchCommand(61443, null);
                break;

            case 49:
                if (Log.level <= 1)
                    Log.debug(logTag, "<= SHELL_CMTS_KEYBOARD");
                onKeyboardState(p);
                break;

            case 176:
                if (Log.level <= 1)
                    Log.debug(logTag, "<= SHELL_CMTS_SERVER_VERSION");
                conn.comWriteVChannel.dispatchCommand(61505, null);
                conn.comWriteVChannel.dispatchCommand(61519, null);

                break;

            case 2:
                if (Log.level <= 1)
                    Log.debug(logTag, "<= SHELL_CMTS_CONFIG_OK");

                conn.unrecoverable(false);
                startHeartbeat();
                break;

            case 3:
                if (Log.level <= 1)
                    Log.debug(logTag, "<= SHELL_CMTS_SHELL_CONFIG_FAILED");
                conn.changeStatus(0x40000004);
                break;

            case 177:
                conn.changeStatus(0x40000005);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onKeyboardState(RdpPacket pkg) {

        // The three ints are read only when autoKeyboard is on; otherwise the packet is left just
        // past its header. A first int of zero reaches showSoftInput as true.
        if (conn.options.autoKeyboard) {
            int open = pkg.readIntBe();
            int x = pkg.readIntBe();
            int y = pkg.readIntBe();
            conn.showSoftInput(x, y, (open == 0));
        }
    }

    @Override
    protected void onTrayEvent(RdpPacket pkg) {
    }

    @Override
    protected void onDataPacket(RdpPacket pkg, int packetSize) {

    }
}
