/*
 * TCP wrapper for connection setup that reads into one reused 0x2000-byte packet and writes whole
 * packets or raw byte arrays. Fields are volatile because close may be called from another thread
 * to unblock a reader. receive then fails at its next closing or stream check.
 */
package com.garsadex.vpn.rdp.proto;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class RdpSocket {
	private final static String TAG = "j";

	private volatile Socket socket = null;

	private volatile boolean closing = false;

	private volatile DataInputStream input = null;

	private volatile DataOutputStream output = null;

	/**
	 * Shared by every receive, so a returned packet is overwritten by the next call, and maxlen
	 * must not exceed 0x2000.
	 */
	private RdpPacket packet = new RdpPacket(0x2000);

	public RdpSocket() {

	}

	/**
	 * Blocks until exactly maxlen bytes arrive; read timeouts (60 s, set in connect) are retried,
	 * so only close or the peer closing ends the wait early.
	 */
	public RdpPacket receive(int maxlen) throws RdpException, IOException {
		DataInputStream in = input;
		if (in == null) {
			throw new RdpException("socket has been closed.");
		}
		int received = 0;

		packet.reset();
		byte[] buffer = packet.getBuffer();

		// receive all
		while (received < maxlen) {
			// Checked on each pass so a close from another thread ends the retry loop once the
			// current read returns or times out.
			if (closing) {
				throw new RdpException("socket is closing.");
			}
			int tryReceive = maxlen - received;
			try {
				int readLen = in.read(buffer, received, tryReceive);
				if (readLen == -1) {
					throw new IOException("tcp has been closed by remote!");
				}
				received += readLen;
			} catch (SocketTimeoutException ste) {
				continue;
			}
		}

		// mark packet length.
		packet.setEnd(maxlen);

		return packet;
	}

	public void close() {
		closing = true;

		// Each field is read once into a local, since another close may null it meanwhile.
		Socket tmpSock = socket;
		DataInputStream in = input;
		DataOutputStream out = output;

		// NOTE: the socket may be closed at any time while
		// another thread uses it, to unblock that thread.

		// close resource in order
		// 1. close in
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignore) {

			} finally {
				input = null;
			}
		}
		// 2. close out
		if (out != null) {
			try {
				out.close();
			} catch (IOException ignore) {
			} finally {
				output = null;
			}
		}
		// 3.close socket
		if (tmpSock != null) {
			try {
				tmpSock.close();
			} catch (IOException ignore) {
			} finally {
				socket = null;
			}
		}
	}

	public void send(RdpPacket send) throws RdpException, IOException {

		DataOutputStream out = output;
		if (out == null || send == null) {
			throw new RdpException(
					"socket has been closed or RdpPacket is null.");
		}
		{
			// Writes bytes 0 up to end, so end must have been set with markEnd or setEnd.
			out.write(send.getBuffer(), 0, send.getEnd());
			out.flush();
		}
	}

	public void connect(InetSocketAddress serverAddr) throws IOException {
		if (socket != null) {
			// Close old socket and log waring here.
			// This is some sort of protection.
			close();

			if (3 >= Log.level) {
				Log.warn(TAG, "sock has not been closed!");
			}
		}
		// Reset so receive works again after an earlier close.
		closing = false;

		socket = new Socket();
		// 30 s connect timeout; the 60 s read timeout below wakes receive regularly to check
		// closing.
		socket.connect(serverAddr, 30000);
		socket.setTcpNoDelay(true);

		socket.setSoTimeout(60000);

		socket.setSendBufferSize(8192);
		socket.setReceiveBufferSize(8192);

		// create streams
		input = new DataInputStream(new BufferedInputStream(
				socket.getInputStream()));
		output = new DataOutputStream(new BufferedOutputStream(
				socket.getOutputStream()));

	}

	public void sendBytes(byte[] buff) throws RdpException, IOException {
		DataOutputStream out = output;
		// An empty array is rejected the same way as a closed stream.
		if (out == null || buff == null || buff.length == 0) {
			throw new RdpException("socket has been closed or buff is null.");
		}

		out.write(buff);
		out.flush();

	}

	public String toString() {
		String ret = "sock = " + socket + "\n";
		ret += ", in = " + input + "\n";
		ret += ", out = " + output + "\n";
		return ret;
	}
}
