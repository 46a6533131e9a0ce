/*
 * Bridges the Android clipboard with the remote clipboard channel, which is channel number 5.
 * processMessage dispatches on message type: 1 enables the channel, advertises text formats,
 * resets the cached text and starts polling; 2 acknowledges the server's format list and may ask
 * for its Unicode text; 4 answers a data request from the cached text; 5 writes the received text
 * into the local clipboard. A ClipboardSyncTask shares clipboardText and clipboardHash with this
 * class, and both lock on clipboardManager around clipboard access.
 */
package com.garsadex.vpn.rdp.proto.channels.clipboard;

import android.text.ClipboardManager;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpPacket;
import com.garsadex.vpn.rdp.proto.channels.BaseChannel;

import java.io.UnsupportedEncodingException;
import java.util.TimerTask;

/**
 * rdpclip
 * 
 */
public class ClipboardChannel extends BaseChannel {

	public ClipboardChannel(RdpConn conn) {
		super(5, conn);
		clipboardManager = (ClipboardManager) RdpSessionManager.getInstance().getContext()
				.getApplicationContext().getSystemService("clipboard");
	}

	/** 使用unicode */
	static final int CF_UNICODETEXT = 13;
	/** 不使用unicode */
	static final int CF_TEXT = 1;

	// 清空剪贴板
	static final int[] NO_FORMATS = new int[] {};

	/**
	 * Unicode is listed before ANSI, and handleFormatRequest can answer both.
	 */
	static final int[] TEXT_FORMATS = new int[] { CF_UNICODETEXT, CF_TEXT };

	static final String TAG = "a";

	ClipboardManager clipboardManager;
	/**
	 * Written by the sync task on the timer's thread and by receiveClipboardText, and read when
	 * the server requests data.
	 */
	volatile String clipboardText;
	/**
	 * A value of 0 stands for no text, so the sync task sends a format list only when the hash of
	 * the current text differs from this value.
	 */
	int clipboardHash;

	/**
	 * monitoring is true from onEnabled until stopMonitor(true), and monitorTask is non-null while
	 * a poll is scheduled.
	 */
	private boolean monitoring = false;
	private TimerTask monitorTask = null;

	/**
	 * The 8-byte header holds the type (2 bytes LE), the flags (2 bytes LE) and the data length (4
	 * bytes LE), so dataLen 4 gives a 12-byte packet.
	 */
	private RdpPacket createPacket(int msgType, int msgFlags, int dataLen) {
		RdpPacket p = new RdpPacket(dataLen + 8);
		p.writeShortLe(msgType);
		p.writeShortLe(msgFlags);
		p.writeIntLe(dataLen);
		return p;
	}

	/**
	 * Asks the server for its clipboard data in the given format.
	 * 
	 * @param responseFlags
	 */
	private synchronized void sendResponse(int responseFlags) {
		RdpPacket response = createPacket(4, 0, 4);
		response.writeIntLe(responseFlags);
		response.markEnd();
		sendPacket(response);
	}

	/**
	 * Sends the server a message without data.
	 * 
	 * @param status
	 * @param flags
	 */
	private synchronized void sendStatus(int status, int flags) {
		RdpPacket response = createPacket(status, flags, 0);
		response.markEnd();
		sendPacket(response);
	}

	private synchronized void sendUnicodeText(String text) {
		// size is UTF-16 char count x 2 bytes, plus null byte (also 2 bytes
		// since UTF-16)
		final RdpPacket response = createPacket(5, 1, (text.length() + 1) * 2);
		// Only text.length()*2 bytes are passed here, while the declared length counts two more,
		// so "hi" declares 6 data bytes.
		response.writeUnicodeString(text, text.length() * 2);
		response.markEnd();
		sendPacket(response);
	}

	synchronized void sendFormatList(int[] formats) {
		// each format is 4 bytes integer, plus 32 byte UTF-16 string name
		final RdpPacket response = createPacket(2, 0, formats.length * 36);
		for (int format : formats) {
			response.writeIntLe(format); // format id
			// With the zero above, the eight zero ints fill the 32-byte name field, which makes
			// the 36 bytes per entry.
			response.writeIntLe(0); // empty name
			response.writeIntLe(0);
			response.writeIntLe(0);
			response.writeIntLe(0);
			response.writeIntLe(0);
			response.writeIntLe(0);
			response.writeIntLe(0);
			response.writeIntLe(0);
		}
		response.markEnd();
		sendPacket(response);
		android.util.Log.v(TAG, "CB_FORMAT_LIST =>");
	}

	private void handleFormatRequest(final RdpPacket data) throws UnsupportedEncodingException {
		final int requestedFormat = data.readIntLe();
		// A null cache, when nothing has been polled or the clipboard is empty, is sent as empty
		// text.
		final String text = clipboardText != null ? clipboardText : "";

		switch (requestedFormat) {
		case CF_TEXT:
			sendAnsiText(text);
			break;
		case CF_UNICODETEXT:
			sendUnicodeText(text);
			break;
		default:
			Log.warn(TAG, "Unsupported clipboard format: " + requestedFormat);
			// Tell the server we couldn't do as they asked. (CB_RESPONSE_FAIL)
			sendStatus(5, 2);
			break;
		}
	}

	private synchronized void sendAnsiText(String text) throws UnsupportedEncodingException {
		// Adds one byte for the terminator to the GBK byte count, so "a中" encodes to 3 bytes and
		// gives a size of 4.
		final int size = text.getBytes("GBK").length + 1;
		final RdpPacket response = createPacket(5, 1, size);
		response.writeString(text, size, "GBK");
		response.markEnd();
		sendPacket(response);
	}

	private void onEnabled() {
		monitoring = true;
		Log.info(TAG, "Clipboard enabled. Incoming: " + conn.options.clipboardIncomingEnabled + ", Outgoing: " 
				+ conn.options.clipboardOutgoingEnabled);

		sendFormatList(conn.options.clipboardOutgoingEnabled && clipboardManager.hasText() ? TEXT_FORMATS : NO_FORMATS);
		// With the hash reset to 0, the first poll announces any text that is on the clipboard
		// now.
		clipboardText = null;
		clipboardHash = 0;
		startMonitor();
	}

	private void onFormatListResponse() {
		// Reply to the server's format list.
		sendStatus(3, 1);

		if (conn.options.clipboardIncomingEnabled) {
			// Ask for the server's text as Unicode
			sendResponse(CF_UNICODETEXT);
		}
	}

	public void startMonitor() {
		// Schedules at most one task, only after enable and only when outgoing sync is allowed;
		// the task polls at once and then every DEFAULT_INTERVAL ms.
		if (monitoring && (monitorTask == null)) {
			if (!conn.options.clipboardOutgoingEnabled) {
				return;
			}
			monitorTask = new ClipboardSyncTask(this);
			if (conn.timer != null) {
				conn.timer.schedule(monitorTask, 0, ClipboardSyncTask.DEFAULT_INTERVAL);
				Log.info(TAG, "Clipboard monitor started.");
            } else {
                Log.error(TAG, "RDP timer not initialized, cannot start clipboard monitor.");
            }
        }
    }

    private void receiveClipboardText(RdpPacket packet, int packetSize) {
        if (!conn.options.clipboardIncomingEnabled) {
            return;
        }
        // size of unicode text is limited to 65528 bytes
        packetSize = Math.min(packetSize, 65528);
        try {
            byte[] buffer = packet.getBuffer();
            int offset = packet.getPosition();
            // Drops trailing zero bytes, then rounds up to an even count: 68 00 69 00 00 00
            // shrinks to 3 bytes, rounds back to 4 and decodes as "hi".
            while (packetSize > 0 && buffer[offset + packetSize - 1] == 0) {
            	packetSize--;
            }
            if (packetSize % 2 != 0) {
            	packetSize += 1;
            }
            // charset must be UTF-16LE
            clipboardText = new String(packet.getBuffer(), packet.getPosition(), packetSize,
                    "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            Log.error(TAG, "", e);
		}
		
		// Takes the same lock the sync task holds while it reads the clipboard.
		synchronized (clipboardManager) {
			clipboardManager.setText(clipboardText);
		}
		// Matching the hash to the received text makes the next poll see no change, so text just
		// received is not announced back to the server.
		clipboardHash = clipboardText.toString().hashCode();
	}

    @Override
	public void processMessage(int channelMsgType, RdpPacket packet)
			throws UnsupportedEncodingException {
		Log.debug(TAG, "rdpclip...............type:"+channelMsgType);
		switch (channelMsgType) {
		case 1:
			onEnabled();
			break;
		case 2:
			onFormatListResponse();
			break;
		case 4:
			handleFormatRequest(packet);
			break;
		case 5:
			receiveClipboardText(packet, packet.getRemaining());
			break;
		default:
			/* unimplemented clip type */
			break;
		}
	}

	public void stopMonitor(boolean stopListening) {
		// stopMonitor(false) only cancels the poll, so startMonitor can schedule it again; passing
		// true also blocks restarts until the next enable.
		if (monitorTask != null) {
			monitorTask.cancel();
			monitorTask = null;
		}
		if (stopListening) {
			monitoring = false;
		}
	}

}
