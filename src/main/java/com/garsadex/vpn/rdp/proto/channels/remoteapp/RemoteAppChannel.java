/*
 * Reads RemoteApp shell messages from the server and keeps the connection's program map and tray
 * icons in step with them. processMessage reads the window handle and body length from each
 * message, then switches on the type to a handler. Handshake messages send replies through
 * conn.comWriteVChannel: init-ready leads to a resize plus either server info or retain time and
 * capabilities, VERSION_NET to retain time and capabilities, and CONFIG_OK to the app launch.
 * Program handlers share conn.rdpProgramMap under its lock and report each change through
 * conn.reflashApps with a change code.
 */
package com.garsadex.vpn.rdp.proto.channels.remoteapp;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.FileItem;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpPacket;
import com.garsadex.vpn.rdp.util.Util;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * <pre>
 *   Remote Apps VChannel Implementation
 *
 * </pre>
 */
public class RemoteAppChannel extends HeartbeatChannel {
	protected static final String TAG = "d";
	/**
	 * Starts true so the first INIT_READY takes the full handshake; CONFIG_OK clears it once the
	 * launch is sent, and only an INIT_READY with hwnd 0 sets it again.
	 */
	private boolean initReady = true;
	/**
	 * Body length of the current message, used as the upper bound for icon and tray data sizes
	 * read later.
	 */
	private int messageLength = 0;

	public RemoteAppChannel(RdpConn conn) {
		super(conn);
	}

	@Override
	public void processMessage(int msgType, RdpPacket packet) {
		int hwnd = packet.readIntBe();
		int dataLen = packet.readIntBe();
		messageLength = dataLen;

		if (1 >= Log.level) {
			Log.debug(TAG, String.format("msg type = %x, hwnd = %x, datalen = %d",
					msgType, hwnd, dataLen));
		}

		switch (msgType) {
		// SHELL_CMTS_INIT_READY
		case 0:
			if (1 >= Log.level) {
				Log.debug(TAG, "<= SHELL_CMTS_INIT_READY");
			}
			conn.unrecoverable(true);
			// Example: after CONFIG_OK has cleared the flag, a later INIT_READY with hwnd 5 takes
			// the short path below, while one with hwnd 0 restores the flag and starts again from
			// server info.
			initReady = initReady || hwnd == 0;
			if (initReady) {
				// 65535 makes the write channel send server info and 61441 a resize; retain time
				// and capabilities follow when VERSION_NET arrives.
				conn.comWriteVChannel.dispatchCommand(65535, null);
				conn.comWriteVChannel.dispatchCommand(61441, null);
			} else {
				// Re-init path: resize, retain time and capabilities go out at once, without
				// waiting for VERSION_NET.
				conn.comWriteVChannel.dispatchCommand(61441, null);
				conn.comWriteVChannel.dispatchCommand(61505, null);
				conn.comWriteVChannel.dispatchCommand(61519, null);
			}
			startHeartbeat();
			clearPrograms();
			break;

		// Program added, with pid, name and icon.
		case 17:
			// With rcType 3, program and tray messages are not acted on and their bodies are left
			// unread.
			if (conn.options.rcType != 3) {
				addProgram(hwnd, packet);
			}
			break;

		// Program title changed.
		case 18:
			if (conn.options.rcType != 3) {
				updateProgramTitle(hwnd, packet);
			}
			break;

		// Program icon changed.
		case 19:
			if (conn.options.rcType != 3) {
				updateProgramIcon(hwnd, packet);
			}
			break;

		// Program removed.
		case 20:
			if (conn.options.rcType != 3) {
				removeProgram(hwnd, packet);
			}
			break;

		// Program state changed; state 6 removes the program.
		case 22:
			if (conn.options.rcType != 3) {
				updateProgramState(hwnd, packet);
			}
			break;

		// 32 and 33 set and clear the item's isDirectory field, which these handlers use as an
		// on/off flag, and report change code 6.
		case 32:
			if (conn.options.rcType != 3) {
				activateProgram(hwnd, packet);
			}
			break;

		case 33:
			if (conn.options.rcType != 3) {
				deactivateProgram(hwnd, packet);
			}
			break;

		case 34:
			if (conn.options.rcType != 3) {
				clearProgramFlag(hwnd, packet);
			}
			break;

		// Program added, with pid and name.
		case 35:
			if (conn.options.rcType != 3) {
				updateProgram(hwnd, packet);
			}
			break;

		// SHELL_CMTS_TRAYMSG
		case 48:
			if (1 >= Log.level) {
				Log.debug(TAG, "<= SHELL_CMTS_TRAYMSG");
			}
			if (conn.options.rcType != 3) {
				onDataPacket(packet, hwnd);
			}
			break;

		// SHELL_CMTS_PROCESS_END
		case 65:
			if (1 >= Log.level) {
				Log.debug(TAG, "<= SHELL_CMTS_PROCESS_END");
			}
			if (conn.options.rcType != 3) {
				onTrayEvent(packet);
			}
			break;

		// SHELL_CMTS_KEYBOARD
		case 49:
			if (1 >= Log.level) {
				Log.debug(TAG, "<= SHELL_CMTS_KEYBOARD");
			}
			onKeyboardState(packet);
			break;

		// SHELL_CMTS_SHELL_HEARTBEAT
		case 96:
			if (1 >= Log.level) {
				Log.debug(TAG, "<= SHELL_CMTS_SHELL_HEARTBEAT");
			}
			missedBeats = 0;
			break;

		// SHELL_CMTS_CONFIG_OK
		case 2:
			if (1 >= Log.level) {
				Log.debug(TAG, "<= SHELL_CMTS_CONFIG_OK");
			}
			conn.comWriteVChannel.dispatchCommand(61441, null);

			// 0x10000000 is the status bit sendAppLaunch in the write channel checks, so it must
			// be set before sendOpenApp runs below.
			conn.unrecoverable(false);
			conn.changeStatus(0x10000000);

			// newRapp forces a launch even on a re-init; both flags are cleared so a repeated
			// CONFIG_OK does not launch again.
			if (initReady || conn.options.newRapp) {
				conn.options.newRapp = false;
				initReady = false;
				sendOpenApp();
			}
			break;
			
		// SHELL_CMTS_SHELL_CONFIG_FAILED
		case 3:
			if (1 >= Log.level) {
				Log.debug(TAG, "<= SHELL_CMTS_SHELL_CONFIG_FAILED");
			}
			conn.changeStatus(0x40000004);
			break;

		// SHELL_CMTS_VERSION_NET
		case 65535:
			if (1 >= Log.level) {
				Log.debug(TAG, "<= SHELL_CMTS_VERSION_NET");
			}
			// Send retain time and capabilities.
			conn.comWriteVChannel.dispatchCommand(61505, null);
			conn.comWriteVChannel.dispatchCommand(61519, null);
			break;

		// SHELL_CMTS_LOGOFF
		case 61455:
			if (1 >= Log.level) {
				Log.debug(TAG, "<= SHELL_CMTS_LOGOFF");
			}
			conn.changeStatus(0x40000001);
			break;

		// Handle open document result coming from remote app.
		case 61554:
			if (1 >= Log.level) {
				Log.warn(TAG, "<=SHELL_CMTS_OPEN_DOCUMENT_RESULT");
			}
			handleOpenDocResult(packet);
			break;

		default:
			if (1 >= Log.level) {
				Log.warn(TAG, "unexpected channel msg type "
						+ Integer.toHexString(msgType));
			}
			break;
		}
	}

	/**
	 * Creates or refreshes the entry for hWnd from a message with pid and name but no icon.
	 * FileItem fields are reused: modified holds the handle and map key, size the pid, kind the
	 * state (1 here). Body read: pid, 32 skipped bytes, then a 128-byte name.
	 */
	protected void updateProgram(long hWnd, RdpPacket packet) {
		FileItem item;
		synchronized (conn.rdpProgramMap) {
			item = (FileItem) conn.rdpProgramMap.get(hWnd);
		}
		if (item == null) {
			item = new FileItem();
			item.modified = hWnd;
		}

		item.kind = 1;
		item.size = packet.readIntBe(); // pid

		packet.skip(32);

		byte[] temp = new byte[128];
		packet.copyOut(temp, 0, packet.getPosition(), temp.length); // app
																	// name
		packet.skip(temp.length);
		item.name = Util.asciiToString(temp);
		synchronized (conn.rdpProgramMap) {
			conn.rdpProgramMap.put(item.modified, item);
		}
		conn.reflashApps((int) hWnd, 1);
	}

	/**
	 * Body read: pid, one-byte tray action, nid, flags, 132 skipped bytes, then dataLen bytes of
	 * data. Data that is empty or longer than the message body is dropped before any tray change.
	 */
	@Override protected void onDataPacket(RdpPacket packet, int hwnd) {
		int pid = packet.readIntBe();
		int traymsg = packet.readUnsignedByte();
		int nid = packet.readIntBe();
		int flags = packet.readIntBe();

		packet.skip(4);
		packet.skip(128);

		int dataLen = packet.readIntBe();
		if (dataLen <= 0 || dataLen > messageLength) {
			return;
		}

		byte[] temp = new byte[dataLen];
		packet.copyOut(temp, 0, packet.getPosition(), temp.length);
		packet.skip(temp.length);

		// The count is taken before the change so the first added and last removed icon can be
		// detected: 0 before and 1 after an add sends a resize when the service port is 5 or more.
		int trayCount = conn.getTrayCount();
		switch (traymsg) {
		case 0: // added
		case 1: // modified
			conn.tray.addOrUpdate(this.conn, hwnd, pid, nid, flags, temp);
			if (1 >= Log.level) {
				Log.debug("notify", String.format("%s: hWnd=%d, pid=%d, nid=%d",
						traymsg == 0 ? "ADD" : "MODIFY", hwnd, pid, nid));
			}
			if (conn.csService.getPort() >= 5 && trayCount == 0
					&& conn.getTrayCount() > 0) { // first icon
				conn.comWriteVChannel.dispatchCommand(61441, null);
				if (1 >= Log.level) {
					Log.debug("notify", "SET WORKAREA");
				}
			}
			break;

		case 2: // deleted
			if (1 >= Log.level) {
				Log.debug("notify", String.format("DELETE: hWnd=%d, pid=%d, nid=%d",
						hwnd, pid, nid));
			}
			conn.tray.removeIcon(this.conn, hwnd, nid);
			if (conn.csService.getPort() >= 5 && trayCount > 0
					&& conn.getTrayCount() == 0) { // last icon
				conn.comWriteVChannel.dispatchCommand(61441, null);
				if (1 >= Log.level) {
					Log.debug("notify", "SET WORKAREA");
				}
			}
			break;

		default:
			return;
		}

	}

	/**
	 * Sets a known program's title from a 128-byte field and picks the code from whether the old
	 * name and new first byte are empty: empty to set gives 1, set to empty 2, set to set 3, empty
	 * to empty no refresh.
	 */
	protected void updateProgramTitle(long hWnd, RdpPacket packet) {
		FileItem item = null;
		synchronized (conn.rdpProgramMap) {
			item = (FileItem) conn.rdpProgramMap.get(hWnd);
		}
		if (item == null) {
			// program was never added
			return;
		}

		byte[] temp = new byte[128];
		packet.copyOut(temp, 0, packet.getPosition(), temp.length); // app
																	// name
		packet.skip(temp.length);

		if (item.name.length() == 0 && temp[0] != 0) {
			// add
			item.name = Util.asciiToString(temp);
			conn.reflashApps((int) hWnd, 1);
		} else if (item.name.length() != 0 && temp[0] == 0) {
			// delete
			item.name = Util.asciiToString(temp);
			conn.reflashApps((int) hWnd, 2);
		} else if (item.name.length() != 0 && temp[0] != 0 ) {
			// modify
			item.name = Util.asciiToString(temp);
			conn.reflashApps((int) hWnd, 3);
		}
	}
	
	/**
	 * Handles a process end: removes the pid's tray icons, then every map entry whose size field
	 * holds that pid. If either removed something there is one refresh with handle -1 and code 2,
	 * and when no icons or programs remain the status becomes 0x40000001, the same one LOGOFF
	 * sets.
	 */
	@Override
	protected void onTrayEvent(RdpPacket packet) {
		int pid = packet.readIntBe();
		packet.readIntBe(); // exitCode
		boolean trayRemoved = false;
		if (1 >= Log.level) {
			Log.debug(TAG, "RemoteApp process ended, pid = " + pid);
		}
		
		trayRemoved = conn.tray.removeByPid(this.conn, pid);
		
		synchronized (conn.rdpProgramMap) {
			for (Iterator<FileItem> it = ((Collection<FileItem>) conn.rdpProgramMap.values()).iterator(); it.hasNext();) {
				FileItem fi = it.next();
				if (fi.size == pid) {
					it.remove();
					trayRemoved = true;
				}
			}
		}
		
		if (trayRemoved) {
			conn.reflashApps(-1, 2);
		}
		
		if (trayRemoved && conn.getTrayCount() == 0 && conn.rdpProgramMap.isEmpty()) {
			conn.changeStatus(0x40000001);
		}
	}
	
	/**
	 * Replaces a known program's icon and reports code 4; a negative size or one over the message
	 * body length returns with the icon unchanged.
	 */
	protected void updateProgramIcon(long hWnd, RdpPacket packet) {
		FileItem item = null;
		synchronized (conn.rdpProgramMap) {
			item = (FileItem) conn.rdpProgramMap.get(hWnd);
		}
		if (item == null) {
			// program was never added
			return;
		}

		int iconSize = packet.readIntBe();
		if (iconSize < 0 || iconSize > messageLength) {
			return;
		}
		byte[] icon = new byte[iconSize];
		packet.copyOut(icon, 0, packet.getPosition(), icon.length); // icon
		packet.skip(icon.length);
		item.icon = Drawable.createFromStream(new ByteArrayInputStream(icon), "icon");
		conn.reflashApps((int) hWnd, 4);
	}

	/**
	 * Reads state, x and y only when autoKeyboard is on, and passes true as the third argument
	 * when state is 0.
	 */
	@Override
	protected void onKeyboardState(RdpPacket packet) {
		if (conn.options.autoKeyboard) {
			int state = packet.readIntBe();
			int x = packet.readIntBe();
			int y = packet.readIntBe();
			conn.showSoftInput(x, y, state == 0);
		}
	}

	/**
	 * Send app launch or open document message on the write channel.
	 */
	protected void sendOpenApp() {
		Bundle options = new Bundle();
		// rcType 5 sends an open-document request (61553); any other type sends an app launch
		// (61440). The Bundle keys must match those the write channel reads.
		if (conn.options.rcType == 5) {
			options.putInt("rcid", conn.options.rcId);
			options.putInt("storageid", conn.options.storageid);
			options.putString("filepath", conn.options.filepath);

			conn.comWriteVChannel.dispatchCommand(61553, options);
		} else {
			options.putInt("rcid", conn.options.rcId);
			options.putString("apppath", conn.options.apppath);
			options.putString("appparam", conn.options.appparam);
			options.putString("appdir", conn.options.directory);
			options.putInt("svpnid", conn.options.svpnId);

			conn.comWriteVChannel.dispatchCommand(61440,
					options);
		}
	}

	/**
	 * Like updateProgram for messages that carry an icon: pid, 24 skipped bytes, a 128-byte name,
	 * then icon size and bytes. An icon size outside 0..messageLength skips the icon, but the
	 * entry is still stored and reported with code 1.
	 */
	protected void addProgram(long hWnd, RdpPacket packet) {
		FileItem item;
		synchronized (conn.rdpProgramMap) {
			item = (FileItem) conn.rdpProgramMap.get(hWnd);
		}
		if (item == null) {
			item = new FileItem();
			item.modified = hWnd;
		}

		item.kind = 1;
		int reflash = 1;

		item.size = packet.readIntBe(); // pid

		packet.skip(24);

		byte[] temp = new byte[128];
		packet.copyOut(temp, 0, packet.getPosition(), temp.length); // app
																	// name

		packet.skip(temp.length);
		item.name = Util.asciiToString(temp);

		int iconSize = packet.readIntBe();
		if (iconSize >= 0 && iconSize <= messageLength) {
			byte[] icon = new byte[iconSize];
			packet.copyOut(icon, 0, packet.getPosition(), icon.length); // icon
			packet.skip(icon.length);
			item.icon = Drawable.createFromStream(new ByteArrayInputStream(icon),
					"icon");
		}

		synchronized (conn.rdpProgramMap) {
			conn.rdpProgramMap.put(item.modified, item);
		}
		conn.reflashApps((int) hWnd, reflash);
	}

	protected void handleOpenDocResult(RdpPacket packet) {
		int remoteApp = packet.readIntBe();
		int statusCode = packet.readIntBe();
		conn.openDocResult(remoteApp, statusCode);
	}

	protected void clearPrograms() {
		synchronized (conn.rdpProgramMap) {
			conn.rdpProgramMap.clear();
		}
	}

	/**
	 * The map key comes from the body, not the header hwnd, and unknown keys return before the
	 * state is read. State 6 removes the entry with code 2; any other state is stored in kind with
	 * code 5.
	 */
	protected void updateProgramState(long hWnd, RdpPacket packet) {
		long hWnd2 = packet.readIntBe();
		FileItem item;
		synchronized (conn.rdpProgramMap) {
			item = (FileItem) conn.rdpProgramMap.get(hWnd2);
		}
		if (item == null) {
			return;
		}

		item.kind = packet.readIntBe();
		if (item.kind == 0x0006) {
			synchronized (conn.rdpProgramMap) {
				conn.rdpProgramMap.remove(hWnd2);
			}
			conn.reflashApps((int) hWnd2, 2);
		} else {
			conn.reflashApps((int) hWnd2, 5);
		}
	}

	private void activateProgram(long hWnd, RdpPacket packet) {
		FileItem item;
		synchronized (conn.rdpProgramMap) {
			item = (FileItem) conn.rdpProgramMap.get(hWnd);
		}
		if (item != null) {
			item.isDirectory = true;
			conn.reflashApps((int) hWnd, 6);
		}
	}
	
	/**
	 * Refreshes only when an entry was actually removed, so a repeated removal causes no refresh.
	 */
	private void removeProgram(long hWnd, RdpPacket packet) {
		FileItem item;
		synchronized (conn.rdpProgramMap) {
			item = (FileItem) conn.rdpProgramMap.remove(hWnd);
		}
		if (item != null) {
			conn.reflashApps((int) hWnd, 2);
		}
	}
	
	private void deactivateProgram(long hWnd, RdpPacket packet) {
		FileItem item;
		synchronized (conn.rdpProgramMap) {
			item = (FileItem) conn.rdpProgramMap.get(hWnd);
		}
		if (item != null) {
			item.isDirectory = false;
			conn.reflashApps((int) hWnd, 6);
		}
	}
	
	private void clearProgramFlag(long hWnd, RdpPacket packet) {
		FileItem item;
		synchronized (conn.rdpProgramMap) {
			item = (FileItem) conn.rdpProgramMap.get(hWnd);
		}
		if (item != null) {
			item.isDirectory = false;
			conn.reflashApps((int) hWnd, 6);
		}
	}
}
