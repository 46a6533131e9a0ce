/*
 * Base class for connection protocols, with one process-wide instance chosen by start2 from the
 * port and the bundle's "rctype". startAsync runs an RdpConnectTask on a new thread, which calls
 * the subclass hooks exchangeHandshake, sendSessionInit and handshake in that order. cancel and
 * disposeInstance detach that task. Shared helpers write the 5-byte outer header and the two inner
 * header layouts, XOR or encrypt a range of a packet, and report errors to the server.
 */
package com.garsadex.vpn.rdp.proto;

import android.os.Bundle;
import android.os.Handler;

import com.garsadex.vpn.client.rdp.RdpSessionConfig;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.rapp.RappConstants;
import com.garsadex.vpn.rdp.util.cipher.KeyedCipher;

import java.io.IOException;
import java.util.Map;

public abstract class RdpProtocol {
	static final String TAG = "k";

	private static RdpProtocol instance = null;
	private RdpConnectTask connectTask = null;

	public static String toDomainLogin(String username) {
		String[] arr = username.split("@");
		if (arr.length > 1) {
			String domain = arr[1];
			String user = arr[0];
			return domain + "\\" + user;
		} else {
			return username;
		}
	}

	public static void disposeInstance() {
		if (instance != null) {
			instance.releaseTask();
		}
		instance = null;
	}

	/**
	 * A port below 2 selects RappProtocol; otherwise rctype 4 and 5 pick their own classes and any
	 * other value the long variant; the new instance replaces the static field before its task
	 * starts.
	 */
	public static void start2(Bundle bundle, RdpSessionConfig connInfo,
			Handler handler) {
		if (connInfo.getPort() < 2) {

			instance = new RappProtocol();
		} else {
			if (4 == bundle
					.getInt("rctype")) {
				instance = new RappTwfidProtocol();
			} else if (5 == bundle
					.getInt("rctype")) {
				instance = new RappShortProtocol();
			} else {
				instance = new RappLongProtocol();
			}

		}
		instance.startAsync(bundle, connInfo, handler);
	}

	public static void cancel(Handler handler) {
		if (instance != null) {
			instance.cancelTask(handler);
		}
	}

	private void releaseTask() {
		if (connectTask != null) {
			// detach(null) clears no handler, so the task may still post results, but its socket
			// is closed.
			connectTask.detach(null);
		}
		connectTask = null;
	}

	/**
	 * Looks up a value in nested maps by a dot-separated path.
	 */
	@SuppressWarnings("rawtypes")
	protected Object getNestedValue(Object map, String path) {

		if ((map == null) || (path == null) || "".equals(path.trim())) {
			return null;
		}

		// Example: "a.b" on {a={b=1}} gives 1; a missing key gives null, and reaching a non-map
		// before the last key returns that value itself.
		String[] keys = path.trim().split("\\.");
		for (int i = 0; i < keys.length; i++) {
			if (!(map instanceof Map)) {
				break;
			}
			map = ((Map) map).get(keys[i]);
			if (map == null) {
				break;
			}
		}
		return map;

	}

	protected abstract void writeHeader(RdpPacket packet,
			int supportOption, int version, int flag, int length);

	protected abstract void writeRequest(RdpPacket packet, int offset, int size);

	protected abstract void exchangeHandshake(RdpSocket socket, RdpSessionConfig connInfo)
			throws RdpException, IOException;

	protected abstract void sendError(RdpSocket socket, RdpSessionConfig connInfo,
			int error, int serverId) throws RdpException, IOException;

	protected abstract void sendSessionInit(RdpSocket socket, RdpSessionConfig connInfo,
			int sessionid, boolean rdpEnable) throws RdpException, IOException;

	protected abstract void handshake(Bundle bundle, RdpSocket socket,
			RdpSessionConfig connInfo, Handler handler) throws RdpException,
			IOException;

	/**
	 * Writes 23, 3, 1 and a big-endian length that counts only the bytes after these 5.
	 */
	protected void writeSslHeader(RdpPacket packet, int length) {
		packet.writeByte(23);
		packet.writeByte(3);
		packet.writeByte(1);
		packet.writeShortBe(length);
	}

	/**
	 * XORs length bytes from offset in place, cycling the key (a 3-byte key covers bytes
	 * 0,1,2,0,1,...); applying it twice restores the data, and a null or empty key changes
	 * nothing.
	 */
	protected void xorWithKey(RdpPacket packet, int offset, int length,
			byte[] key) {
		if (key == null || key.length <= 0) {
			return;
		}
		final byte[] pktBuffer = packet.getBuffer();

		int keyIndex = 0;
		int last = offset + length;
		for (int i = offset; i < last; i++) {
			pktBuffer[i] ^= key[keyIndex];
			keyIndex++;
			if (keyIndex == key.length) {
				keyIndex = 0;
			}
		}

	}

	protected void padBuffer(byte[] buff, int length) {

	}

	protected void fillRandom(byte[] buff, int offset, int length) {
		for (int i = 0; i < length; i++) {
			// Values run from 0 to 127, since Math.random is below 1.
			buff[offset + i] = (byte) (128 * Math.random());
		}
	}

	/**
	 * Returns 0 for unparsable input, null included.
	 */
	protected int parseIntSafe(String num) {
		try {
			return Integer.parseInt(num);
		} catch (NumberFormatException nfe) {
			Log.warn(TAG, nfe.getMessage());
		}
		return 0;
	}

	protected void startAsync(Bundle bundle, RdpSessionConfig connInfo,
			Handler handler) {

		synchronized (this) {
			// This preset stays in the bundle unless handshake overwrites it, and RdpConnectTask
			// posts the bundle either way.
			if (bundle.getInt("rctype") == 4) {
				bundle.putInt("error", 2);
			} else {
				bundle.putInt("error", 65535);
			}

			connectTask = new RdpConnectTask(this, bundle, connInfo, handler);

			new Thread(connectTask).start();
		}

	}

	protected void cancelTask(Handler handler) {
		// Same monitor as startAsync, so starting and cancelling cannot interleave on one
		// instance.
		synchronized (this) {
			if (connectTask != null) {
				connectTask.detach(handler);
				connectTask = null;
			}
		}
	}

	protected void writeRappHeader(RdpPacket packet,
			int supportOption, int version, int flag, int length) {
		final String tag = "_@RemoteApp@";
		// 12 tag bytes followed by 2+2+2+4+4 = 14 bytes of fields, 26 in all, with the length
		// field last.
		packet.writeAsciiString(tag, tag.length());
		packet.writeShortBe(supportOption);
		packet.writeShortBe(version);
		packet.writeShortBe(0);
		packet.writeIntBe(flag);
		packet.writeIntBe(length);
	}

	protected void writeVdiHeader(RdpPacket packet,
			int supportOption, int version, int flag, int length) {
		final String tag = "VDI";
		// 3 tag bytes, a zero byte and the constant 256, then the same fields as the Rapp header:
		// 20 bytes in all.
		packet.writeAsciiString(tag, tag.length());
		packet.writeByte(0);
		packet.writeShortBe(256);
		packet.writeShortBe(supportOption);
		packet.writeShortBe(version);
		packet.writeShortBe(0);
		packet.writeIntBe(flag);
		packet.writeIntBe(length);
	}

	protected void reportError(RdpSocket socket, RdpSessionConfig connInfo,
			int errid, int serverId) throws RdpException, IOException {
		if (1 >= Log.level) {
			Log.debug(TAG, "reportError, err is " + errid + ", serverid is "
					+ serverId);
		}

		// 24-byte body: error id, 16 certificate bytes, then server id; writeHeader lets each
		// subclass pick its inner header layout.
		RdpPacket packet = new RdpPacket(5 + RappConstants.HEADER_LENGTH + 24);
		byte[] cert = connInfo.getCertificateBytes();

		writeSslHeader(packet, RappConstants.HEADER_LENGTH + 24);

		writeHeader(packet, 4112, 0, 0, 24);

		packet.writeIntBe(errid);
		packet.copyIn(cert, 0, packet.getPosition(), 16);
		packet.skip(16);
		packet.writeIntBe(serverId);
		packet.markEnd();

		// Everything after the 5-byte outer header goes through the subclass's writeRequest.
		writeRequest(packet, 5, packet.getEnd() - 5);
		socket.send(packet);
	}

	protected void encryptInto(RdpPacket packet, int offset, int length,
			byte[] key) {
		// check
		if (key == null || key.length <= 0) {
			return;
		}

		// encrypt data
		KeyedCipher encryptor = new KeyedCipher(key);
		byte[] dest = new byte[length];
		packet.copyOut(dest, 0, offset, dest.length);
		byte[] enc = encryptor.encrypt(dest);

		// enc.length bytes are written back from offset, so cipher output longer than length also
		// replaces the bytes that follow the range.
		packet.copyIn(enc, 0, offset, enc.length);
	}

}
