/*
 * Connection steps for one protocol variant. exchangeHandshake sends a fixed hello, reads and
 * discards three framed server records, and sends a fixed key exchange. sendSessionInit sends a
 * 24-byte session request, and handshake reads the 742-byte reply into the bundle. Bytes after the
 * 5-byte outer header are XORed with RappConstants.XOR_KEY in both directions. A nonzero error in
 * the reply is sent back through reportError.
 */
package com.garsadex.vpn.rdp.proto;

import android.os.Bundle;
import android.os.Handler;

import com.garsadex.vpn.client.rdp.RdpSessionConfig;
import com.garsadex.vpn.rdp.rapp.RappConstants;
import com.garsadex.vpn.rdp.util.Util;

import java.io.IOException;

public class RappProtocol extends RdpProtocol {
	private static final String TAG = "n";

	@Override
	protected void handshake(Bundle bundle, RdpSocket socket,
			RdpSessionConfig connInfo, Handler handler) throws RdpException,
			IOException {
		// receive first 5 bytes
		RdpPacket buffer = socket.receive(5);

		// Ssl header
		int type = buffer.readUnsignedByte();
		int version = buffer.readUnsignedByte();
		int revision = buffer.readUnsignedByte();
		// These three bytes must match what writeSslHeader emits, otherwise the reply is refused.
		if (type != 23 || version != 3 || revision != 1) {
			throw new RdpException("unexpected SSL header!");
		}

		// data length
		int len = buffer.readShortBe();
		// The record must hold exactly one inner header plus the 742-byte message.
		if (len != RappConstants.HEADER_LENGTH + 742) {
			throw new RdpException("Rapp packet data length is not match!");
		}
		// receive reuses the socket's single packet, so the 5-byte header is overwritten here and
		// the payload starts at offset 0.
		buffer = socket.receive(len);
		// decrypt data
		writeRequest(buffer, 0, len);
		// XOR is its own inverse, so writeRequest decodes in place; HEADER_LENGTH - 4 is the
		// header's last 4 bytes, where the message length is stored.
		buffer.setPosition(RappConstants.HEADER_LENGTH - 4);

		// message data length
		len = buffer.readIntBe();
		if (len != 742) {
			throw new RdpException("Rapp message data length is not match!");
		}

		bundle.putInt("rcid", buffer.readIntBe());
		bundle.putByte("version", (byte) buffer.readUnsignedByte());
		bundle.putByte("reserved", (byte) buffer.readUnsignedByte());
		// Overwrites the "error" value that startAsync preset, so the bundle now carries the
		// server's code.
		bundle.putInt("error", buffer.readShortBe());
		bundle.putInt("svpnid", buffer.readIntBe());
		bundle.putInt("serverid", buffer.readIntBe());
		bundle.putString("ip", Util.integerToIp(buffer.readIntBe()));
		bundle.putInt("port", buffer.readShortBe());

		// Fixed-width fields: 4+1+1+2+4+4+4+2 = 22 bytes of ids and address, plus 363 + 97 + 260 =
		// 720, give the 742 checked above; copyOut leaves the position alone, hence each skip.
		byte[] username = new byte[363];
		buffer.copyOut(username, 0, buffer.getPosition(), username.length);
		buffer.skip(username.length);
		bundle.putString("username", toDomainLogin(Util.asciiToString(username)));

		byte[] password = new byte[97];
		buffer.copyOut(password, 0, buffer.getPosition(), password.length);
		buffer.skip(password.length);
		bundle.putString("password", Util.asciiToString(password));

		byte[] apppath = new byte[260];
		buffer.copyOut(apppath, 0, buffer.getPosition(), apppath.length);
		buffer.skip(apppath.length);
		bundle.putString("apppath", Util.asciiToString(apppath));

		// The bundle is filled before the error is echoed, so callers can still read the code.
		int returnCode = bundle.getInt("error");
		if (returnCode != 0) {
			sendError(socket, connInfo, returnCode, bundle.getInt("serverid"));
		}
	}

	@Override
	protected void writeRequest(RdpPacket packet, int offset, int size) {
		xorWithKey(packet, offset, size, RappConstants.XOR_KEY);
	}

	@Override
	protected void writeHeader(RdpPacket packet, int supportOption,
			int version, int flag, int length) {
		writeRappHeader(packet, supportOption, version, flag, length);
	}

	@Override
	protected void exchangeHandshake(RdpSocket socket, RdpSessionConfig connInfo)
			throws RdpException, IOException {

		// exchange 'client hello'
		socket.sendBytes(RappConstants.CLIENT_HELLO);

		// read from 'server hello' to 'server done'
		for (int i = 0; i < 3; i++) {
			// Each record has a 5-byte header whose last two bytes give the body length; the body
			// is read and discarded.
			RdpPacket packet = socket.receive(5);
			// skip record type and version
			packet.skip(3);
			int dataLen = packet.readShortBe();
			socket.receive(dataLen);
		}

		// exchange 'client key exchange',
		socket.sendBytes(RappConstants.CLIENT_KEY_EXCHANGE);

	}

	@Override
	protected void sendError(RdpSocket socket, RdpSessionConfig connInfo,
			int errid, int serverId) throws RdpException, IOException {
		reportError(socket, connInfo, errid, serverId);
	}

	@Override
	protected void sendSessionInit(RdpSocket socket, RdpSessionConfig connInfo,
			int sessionid, boolean rdpEnable) throws RdpException, IOException {

		// 5-byte outer header, inner header, then a 24-byte body: int 1, the session id and 16
		// certificate bytes.
		RdpPacket packet = new RdpPacket(5 + RappConstants.HEADER_LENGTH
				+ 24);
		byte[] cert = connInfo.getCertificateBytes();

		writeSslHeader(packet, RappConstants.HEADER_LENGTH
				+ 24);
		writeRappHeader(packet, 4097, 0, 0,
				24);

		packet.writeIntBe(1);
		packet.writeIntBe(sessionid);
		// getCertificateBytes must return at least 16 bytes or arraycopy throws.
		packet.copyIn(cert, 0, packet.getPosition(), 16);
		packet.skip(16);
		packet.markEnd();

		// Only the bytes after the 5-byte outer header are XORed, so the receiver can read the
		// length in clear.
		writeRequest(packet, 5, packet.getEnd() - 5);
		socket.send(packet);

	}
}
