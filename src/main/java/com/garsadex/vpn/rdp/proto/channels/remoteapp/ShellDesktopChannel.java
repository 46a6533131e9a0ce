/*
 * Sends the client half of the shell handshake for full-desktop sessions, using the same packet
 * layout as the remote-app sender: a short opcode, a zero int, a body length, then the body.
 * dispatchCommand accepts only the heartbeat, version, options, close, resize and config-ok
 * opmodes. The launch, logoff and tray mouse overrides are empty, so those requests send nothing.
 * Send failures surface as RdpException, which dispatchCommand turns into a false return. Warnings
 * and errors are logged only at the allowed log levels.
 */
package com.garsadex.vpn.rdp.proto.channels.remoteapp;

import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.RdpPacket;
import com.garsadex.vpn.rdp.proto.event.TrayIcon;

/**
 * Sends shell control messages for desktop sessions over the RDP virtual channel.
 */
public class ShellDesktopChannel extends RemoteAppWriteChannel {
    private static final String logTag= "i";
    public ShellDesktopChannel(RdpConn conn) {
        super(conn);
    }

    /**
     * Returns true for any opmode, including unknown ones that are only logged, and returns false
     * only when a sender throws.
     */
    @Override
    public boolean dispatchCommand(int opmode, Bundle data) {
        try {
            switch (opmode) {
                case 61488:
                    sendInit();
                    break;

                case 61443:
                    sendServerInfo();
                    break;

                case 61505:
                    sendRetainTime();
                    break;

                case 61444:
                    sendCloseDesktop();
                    break;

                case 61441:
                    sendResize();
                    break;

                case 61519:
                    sendCapabilities();
                    break;

                default:
                    if (Log.level <= 3) {
                        Log.warn(logTag, "unexpected channel msg type " + Integer.toHexString(opmode));
                    }
                    break;
            }


            return true;

        } catch (Exception e) {
            if (Log.level <= 4) {
                Log.error(logTag, "Failed sending VChannel message.\n", e);
            }
        }

        return false;

    }

    /**
     * The heartbeat packet is cached in the inherited field after the first call and resent
     * unchanged afterwards.
     */
    @Override
    protected void sendInit() throws RdpException {
        if (cachedPacket == null) {
            cachedPacket = new RdpPacket(10);
            cachedPacket.writeShortBe(61488);
            cachedPacket.writeIntBe(0);
            cachedPacket.writeIntBe(0);
            cachedPacket.markEnd();
        }

        if (!sendPacket(cachedPacket)) {
            throw new RdpException("send SHELL_CMTC_HEARTBEAT msg failed.");
        }
    }

    /**
     * The body is 20 bytes: the shorts 2 and 32, then 16 bytes that are skipped rather than
     * written.
     */
    @Override
    protected void sendServerInfo() throws RdpException {
        if (Log.level <= 1)
            Log.debug(logTag, "SHELL_CMTC_CLIENT_VERSION =>");

        RdpPacket p = new RdpPacket(30);
        p.writeShortBe(61443);
        p.writeIntBe(0);
        p.writeIntBe(20);
        p.writeShortBe(2);
        p.writeShortBe(32);
        p.skip(16);
        p.markEnd();

        if (!sendPacket(p)) {
            throw new RdpException("send SHELL_CMTC_CLIENT_VERSION msg failed.");
        }
    }

    @Override
    protected void sendRetainTime() throws RdpException {
        if (Log.level <= 1)
            Log.debug(logTag, "SHELL_CMTC_SETOPTS =>");

        RdpPacket p = new RdpPacket(42);
        byte[] sid = conn.csService.getCertificateBytes();

        p.writeShortBe(61505);
        p.writeIntBe(0);
        p.writeIntBe(32);
        // Only bits 0 and 3 are set (0x9), unlike the remote-app options, which also set bits 2
        // and 4. Session reuse adds bit 5, giving 0x29.
        int flags = 1 << 0 | 1 << 3;
        if (conn.options.reuseSessions) {
            flags |= 1 << 5; //开启复用标志
        }

        p.writeIntBe(flags);
        p.writeIntBe(conn.options.retainTime);
        p.writeIntBe(0);
        p.writeIntBe(conn.options.svpnId);
        // The first 16 certificate bytes fill the tail of the 32-byte body, and skip moves past
        // them so markEnd includes them.
        p.copyIn(sid, 0, p.getPosition(), 16);
        p.skip(16);
        p.markEnd();

        if (!sendPacket(p)) {
            throw new RdpException("send SHELL_CMTC_SETOPTS msg failed.");
        }
    }

    /**
     * Left empty, and no opmode in dispatchCommand reaches it.
     */
    @Override
    protected void sendAppLaunch(Bundle data) {
    }

    /**
     * This is a header-only request with an empty body, reached through opmode 61444.
     */
    private void sendCloseDesktop() throws RdpException {
        if (Log.level <= 1)
            Log.debug(logTag, "SHELL_CMTC_CLOSE_DESKTOP =>");

        RdpPacket pkg = new RdpPacket(10);
        pkg.writeShortBe(61444);
        pkg.writeIntBe(0);
        pkg.writeIntBe(0);
        pkg.markEnd();

        if (!sendPacket(pkg)) {
            throw new RdpException("send SHELL_CMTC_CLOSE_DESKTOP msg failed.");
        }
    }

    /**
     * Unlike the remote-app version, the height here ignores getPort(). With a tray present and
     * rcType 2 or 5, height 800 is sent as 778; otherwise it is sent as 800.
     */
    @Override
    protected void sendResize() throws RdpException {
        if (Log.level <= 1)
            Log.debug(logTag, "SHELL_CMTC_SET_WORKAREA =>");

        int packetSize = 16 + 10;
        RdpPacket pkg = new RdpPacket(packetSize);
        pkg.writeShortBe(61441);
        pkg.writeIntBe(0);
        pkg.writeIntBe(packetSize - 10);

        // the tray bar height is left out only when trays are shown
        int deskH = conn.options.height;
        if (conn.getTrayCount() != 0 && (conn.options.rcType == 2
                || conn.options.rcType == 5))
            deskH = conn.options.height - 22;

        pkg.writeIntBe(0);
        pkg.writeIntBe(0);
        pkg.writeIntBe(conn.options.width);
        pkg.writeIntBe(deskH);
        pkg.markEnd();

        if (!sendPacket(pkg)) {
            throw new RdpException("send SHELL_CMTC_SET_WORKAREA msg failed.");
        }
    }

    /**
     * Left empty, and no opmode in dispatchCommand reaches it.
     */
    @Override
    protected void sendLogoff() {
    }

    @Override
    protected void sendMouseEvent(TrayIcon icon, int message, int x, int y) {
    }

    @Override
    protected void sendCapabilities() throws RdpException {
        if (Log.level <= 1)
            Log.debug(logTag, "SHELL_CMTC_SESSION_CONFIG_OK =>");

        RdpPacket p = new RdpPacket(10);
        p.writeShortBe(61519);
        p.writeIntBe(0);
        p.writeIntBe(0);
        p.markEnd();

        if (!sendPacket(p)) {
            throw new RdpException("send SHELL_CMTC_SESSION_CONFIG_OK msg failed.");
        }
    }
}
