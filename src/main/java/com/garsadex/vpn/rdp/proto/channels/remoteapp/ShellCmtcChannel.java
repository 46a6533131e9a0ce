/*
 * Builds and sends client-to-server shell messages for remote application sessions, one binary
 * packet per command. dispatchCommand maps an integer opmode to a sender and pulls that sender's
 * arguments from the Bundle. Each sender writes the same header: a big-endian short opcode, an int
 * that is zero or a window handle, and an int giving the byte length of the body that follows.
 * Packets are sized as ten header bytes plus the body and closed with markEnd before going to the
 * inherited sendPacket. A false return from sendPacket becomes an RdpException, which
 * dispatchCommand catches, logs and reports as false.
 */
package com.garsadex.vpn.rdp.proto.channels.remoteapp;

import android.os.Bundle;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.RdpPacket;
import com.garsadex.vpn.rdp.proto.event.TrayIcon;

import java.io.UnsupportedEncodingException;

public class ShellCmtcChannel extends RemoteAppWriteChannel {
    public ShellCmtcChannel(RdpConn conn) {
        super(conn);
    }

    /**
     * Returns true whenever the switch finishes, even for an unknown opmode that is only logged.
     * It returns false only when a sender throws, which includes a case that reads the Bundle
     * being given null data.
     */
    @Override
    public boolean dispatchCommand(int opmode, Bundle data) {
        try {
            switch(opmode) {
                case 61488:
                    sendInit();
                    break;
                // Both opmodes produce the same version packet, and its header opcode is 65535 in
                // either case.
                case 61166:
                case 65535:
                    sendServerInfo();
                    break;
                case 61505:
                    sendRetainTime();
                    break;
                case 61441:
                    sendResize();
                    break;
                case 61440:
                    sendAppLaunch(data);
                    break;
                case 61473: {
                    // For example, flags 0x105 gives delta 5 and flags 0x005 gives delta -5; bits
                    // above bit 8 are ignored.
                    int flags = data.getInt("flags");
                    int delta = flags & 0xff;
                    // the low byte holds the magnitude; bit 8 set keeps it positive
                    if ((flags & 0x100) == 0) {
                        delta = -delta;
                    }
                    sendHorizontalWheel(delta, data.getInt("param1"), data.getInt("param2"));
                    break;
                }

                case 61455:
                    sendLogoff();
                    break;
                case 61457:
                    handleTouch(data.getInt("flags"), data.getInt("param1"), data.getInt("param2"));
                    break;
                case 61476:
                    killShellWindow(data.getInt("hWnd"));
                    break;
                case 61474:
                    destroyShellWindow(data.getInt("hWnd"));
                    break;
                case 61475:
                    setWindowTopmost(data.getInt("hWnd"));
                    break;
                case 61521:
                    // The char cast keeps only the low 16 bits of param1, so one UTF-16 unit is
                    // sent.
                    sendUnicodeChar(String.valueOf((char)data.getInt("param1")));
                    break;
                case 61553:
                    openDocument(data);
                    break;
                case 61519:
                    sendCapabilities();
                    break;
                default:
                    Log.warn(TAG, "unexpected channel msg type " + Integer.toHexString(opmode));
                    break;
            }

            return true;

        } catch (Exception e) {
            Log.error(TAG, "Failed sending VChannel message.", e);
        }

        return false;
    }

    /**
     * The heartbeat is a header with a zero handle and a zero body length. It is built once into
     * the inherited cachedPacket and resent on every later call, so its bytes must not depend on
     * per-call state.
     */
    @Override
    protected void sendInit() throws RdpException {
        if (Log.level <= 1)
            Log.debug(TAG, "SHELL_CMTC_HEARTBEAT =>");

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
     * The body is 20 bytes: a short 2, the host name as ASCII in a fixed 16-byte field, and
     * another short 2, for a 30-byte packet.
     */
    @Override
    protected void sendServerInfo() throws RdpException {
        if (Log.level <= 1) {
            Log.debug(TAG, "SHELL_CMTC_VERSION_NET =>");
        }
        RdpPacket p = new RdpPacket(30);
        p.writeShortBe(65535);
        p.writeIntBe(0);
        p.writeIntBe(20);
        p.writeShortBe(2);
        p.writeAsciiString(conn.csService.getHostName(), 16);
        p.writeShortBe(2);
        p.markEnd();
        if (!sendPacket(p)) {
            throw new RdpException("send SHELL_CMTC_HEARTBEAT msg failed.");
        }
    }

    /**
     * The body is 32 bytes: flags, retain time, a zero int, the svpn id, then the first 16 bytes
     * of the certificate array, which must therefore hold at least 16 bytes.
     */
    @Override
    protected void sendRetainTime() throws RdpException {
        if (Log.level <= 1) {
            Log.debug(TAG, "SHELL_CMTC_SETOPTS =>");
        }
        RdpPacket p = new RdpPacket(42);
        byte[] sid = conn.csService.getCertificateBytes();

        p.writeShortBe(61505);
        p.writeIntBe(0);
        p.writeIntBe(32);

        // This sets bits 0, 2, 3 and 4 (0x1D); reuseSessions adds bit 5, giving 0x3D.
        int flags = 1 << 0 | 1 << 2 | 1 << 3 | 1 << 4;
        if (conn.options.reuseSessions) {
            flags |= 1 << 5;
        }

        p.writeIntBe(flags);
        p.writeIntBe(conn.options.retainTime);
        p.writeIntBe(0);
        p.writeIntBe(conn.options.svpnId);
        // skip moves the position past the 16 bytes that copyIn placed, so markEnd includes them
        // in the packet.
        p.copyIn(sid, 0, p.getPosition(), 16);
        p.skip(16);
        p.markEnd();

        if (!sendPacket(p)) {
            throw new RdpException("send SHELL_CMTC_SETOPTS msg failed.");
        }
    }

    @Override
    protected void sendAppLaunch(Bundle data) throws RdpException, UnsupportedEncodingException {
        if (Log.level <= 1)
            Log.debug(TAG, "SHELL_CMTC_STARTAPP =>");

        // While the connection status lacks bit 0x10000000, the launch is dropped with only a
        // warning and no exception, so dispatchCommand still reports true.
        if ((conn.getStatus() & 0x10000000) == 0) {
            if (Log.level <= 4)
                Log.warn(TAG, "remote server has not ready");
            return;
        }
        int rcid = data.getInt("rcid");
        String path = data.getString("apppath");
        String argv = data.getString("appparam");
        String wd = data.getString("appdir");
        boolean isTeeth = conn.options.rcType == 3;
        boolean newPacket = SystemConfiguration.getInstance().getDeviceType() == 3;
        /* header ints, then fixed-size path, parameter and directory fields */
        int packetSize = 4 + 4 + (newPacket ? 4 : 0) + 260;
        // The parameter and directory fields bring the body to 1248 bytes without the device-type
        // field and 1252 with it. The buffer gets ten more bytes for the header.
        packetSize += 720 + 260;
        RdpPacket pkg = new RdpPacket(packetSize + 10);
        pkg.writeShortBe(61440);
        pkg.writeIntBe(0);
        pkg.writeIntBe(packetSize);
        pkg.writeIntBe(rcid);
        pkg.writeIntBe(0);

        // This extra int is 1 only when rcType is 3, and the body length written above already
        // counts it.
        if (newPacket) {
            pkg.writeIntBe(isTeeth ? 1 : 0);
        }

        // Each string is written with a fixed field width that matches the sizes counted in
        // packetSize, so the packet length does not vary with the strings.
        pkg.writeUtf8String(path, 260);
        pkg.writeUtf8String(argv, 720);
        pkg.writeUtf8String(wd, 260);
        pkg.markEnd();

        if (!sendPacket(pkg)) {
            throw new RdpException("send SHELL_CMTC_STARTAPP msg failed.");
        }
    }

    /**
     * Logoff is only the ten-byte header, with an empty body.
     */
    @Override
    protected void sendLogoff() throws RdpException {
        if (Log.level <= 1)
            Log.debug(TAG, "SHELL_CMTC_LOGOFF =>");

        RdpPacket pkg = new RdpPacket(10);
        pkg.writeShortBe(61455);
        pkg.writeIntBe(0);
        pkg.writeIntBe(0);
        pkg.markEnd();

        if (!sendPacket(pkg)) {
            throw new RdpException("send SHELL_CMTC_LOGOFF msg failed.");
        }
    }

    @Override
    protected void sendResize() throws RdpException {
        if (Log.level <= 1)
            Log.debug(TAG, "SHELL_CMTC_SET_WORKAREA =>");

        // The body is 16 bytes: two zero ints, then the width and the chosen height.
        int packetSize = 16 + 10;
        RdpPacket pkg = new RdpPacket(packetSize);
        pkg.writeShortBe(61441);
        pkg.writeIntBe(0);
        pkg.writeIntBe(packetSize - 10);

        int deskH;
        // Because && binds tighter than ||, the full height is sent whenever rcType is neither 2
        // nor 5. For rcType 2 or 5 it is kept only when getPort() is at least 5 and there are no
        // trays. For example, height 800 with rcType 2 and one tray sends 778.
        if ((conn.csService.getPort() >= 5) && conn.getTrayCount() == 0 ||
                (conn.options.rcType != 2
                        && conn.options.rcType != 5))
            deskH = conn.options.height;
        else
            // 有托盘时发送高度为实际桌面高度-托盘高度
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
     * The window commands put the handle in the header's second int and send no body;
     * killShellWindow and setWindowTopmost differ only in opcode.
     */
    protected void destroyShellWindow(int hWnd) throws RdpException {
        RdpPacket pkg = new RdpPacket(10);
        pkg.writeShortBe(61474);
        pkg.writeIntBe(hWnd);
        pkg.writeIntBe(0);
        pkg.markEnd();

        if (!sendPacket(pkg)) {
            throw new RdpException("send SHELL_CMTC_SHELLWINDOW_DESTORY msg failed.");
        }
    }

    protected void killShellWindow(int hWnd) throws RdpException {
        RdpPacket pkg = new RdpPacket(10);
        pkg.writeShortBe(61476);
        pkg.writeIntBe(hWnd);
        pkg.writeIntBe(0);
        pkg.markEnd();

        if (!sendPacket(pkg)) {
            throw new RdpException("send SHELL_CMTC_SHEELWINDOW_KILL msg failed.");
        }
    }

    protected void setWindowTopmost(int hWnd) throws RdpException {
        RdpPacket pkg = new RdpPacket(10);
        pkg.writeShortBe(61475);
        pkg.writeIntBe(hWnd);
        pkg.writeIntBe(0);
        pkg.markEnd();

        if (!sendPacket(pkg)) {
            throw new RdpException("send SHELL_CMTC_SHELLWINDOW_TOPMOST msg failed.");
        }
    }

    /**
     * The header carries the icon's window handle. The 20-byte body holds the icon id, callback,
     * message, x, and the session height minus 22, the same amount sendResize subtracts.
     */
    @Override
    protected void sendMouseEvent(TrayIcon icon, int message, int x, int y) throws RdpException {
        if (Log.level <= 1)
            Log.debug(TAG, "SHELL_CMTC_TRAYMSG =>");

        RdpPacket pkg = new RdpPacket(30);
        pkg.writeShortBe(61457);
        pkg.writeIntBe(icon.getHwnd());
        pkg.writeIntBe(20);
        pkg.writeIntBe(icon.getNid());
        pkg.writeIntBe(icon.getCallback());
        pkg.writeIntBe(message);
        pkg.writeIntBe(x);
        pkg.writeIntBe(conn.options.height - 22);
        pkg.markEnd();

        if (!sendPacket(pkg)) {
            throw new RdpException("send SHELL_CMTC_TRAYMSG msg failed.");
        }

    }

    /**
     * The length field counts UTF-8 bytes, not characters: for example, 'é' encodes to 2 bytes,
     * which gives a 12-byte packet.
     */
    private void sendUnicodeChar(String wchar) throws RdpException, UnsupportedEncodingException {
        String origin = new String(wchar.getBytes(), "UTF-8");
        int length = origin.getBytes("UTF-8").length;
        RdpPacket pkg = new RdpPacket(10 + length);
        pkg.writeShortBe(61521);
        pkg.writeIntBe(0);
        pkg.writeIntBe(length);
        pkg.writeUtf8String(origin, length);
        pkg.markEnd();

        if (!sendPacket(pkg)) {
            throw new RdpException("send SHELL_CMTC_HEARTBEAT msg failed.");
        }
    }

    /**
     * The body is a single 4-byte signed delta, so the packet is 14 bytes.
     */
    protected void sendHorizontalWheel(int delta, int x, int y) throws RdpException {
        RdpPacket p = new RdpPacket(14);
        p.writeShortBe(61473);
        p.writeIntBe(0);
        p.writeIntBe(4);
        p.writeIntBe(delta);
        p.markEnd();

        if (!sendPacket(p)) {
            throw new RdpException("send SHELL_CMTC_SEND_HWHEEL_EVENT msg failed.");
        }
    }

    /**
     * The body holds the rcid, the storage id and the file path in a fixed 260-byte field, 268
     * bytes in all.
     */
    protected void openDocument(Bundle data) throws RdpException, UnsupportedEncodingException {
        if (Log.level <= 1)
            Log.debug(TAG, "SHELL_CMTC_OPEN_DOCUMENT =>");

        int rcid = data.getInt("rcid");
        int storageId = data.getInt("storageid");
        String path = data.getString("filepath");
        int packetSize = 4 + 4 + 260;
        RdpPacket p = new RdpPacket(packetSize + 10);
        p.writeShortBe(61553);
        p.writeIntBe(0);
        p.writeIntBe(packetSize);
        p.writeIntBe(rcid);
        p.writeIntBe(storageId);
        p.writeUtf8String(path, 260);
        p.markEnd();

        if (!sendPacket(p)) {
            throw new RdpException("send SHELL_CMTC_OPEN_DOCUMENT msg failed.");
        }
    }

    /**
     * This is a header-only packet with an empty body.
     */
    @Override
    protected void sendCapabilities() throws RdpException {
        if (Log.level <= 1)
            Log.debug(TAG, "SHELL_CMTC_SESSION_CONFIG_OK =>");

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
