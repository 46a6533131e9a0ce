/*
 * Byte buffer with a read/write cursor (pos) and a data end marker, used to build and parse wire
 * messages in big- or little-endian order. Each read and write advances pos, and going past the
 * array throws ArrayIndexOutOfBoundsException. copyIn and copyOut take absolute offsets and leave
 * pos alone, so callers pair them with skip. end sets how many bytes a send writes out.
 */
package com.garsadex.vpn.rdp.proto;

import java.io.UnsupportedEncodingException;

public class RdpPacket {

	private byte[] buffer = null;
	private int vpn = -1;
	private int end = -1;
	private int pos = -1;
	public int version = -1;
	public int type = -1;

	/**
	 * end stays -1 until markEnd or setEnd, so a packet built here needs markEnd before it is
	 * sent.
	 */
	public RdpPacket(int size) {
		this.buffer = new byte[size];
		this.pos = 0;
	}

	public RdpPacket(byte[] buff) {
		this.buffer = buff;
		this.pos = 0;
		this.end = this.buffer.length;
	}

	public void setPosition(int pos) {
		this.pos = pos;
	}

	/**
	 * Writes UTF-16LE units: maxlen 6 with "ab" writes 'a', 'b', 0 (6 bytes) and then a 2-byte
	 * terminator, 8 bytes in all; an empty string writes only the terminator.
	 */
	public void writeUnicodeString(String str, int maxlen) {
		if (str.length() != 0) {
			char[] chars = str.toCharArray();
			int i = 0;
			int total = 0;
			while (total < maxlen) {
				short ch = (short) (i < chars.length ? chars[i] : 0);
				this.writeShortLe(ch);
				i++;
				total += 2;
			}
		}
		this.writeShortLe(0);
	}

	/**
	 * Always advances pos by maxlen: a longer encoding is cut at maxlen, and bytes after a shorter
	 * one keep their earlier contents.
	 */
	public void writeString(String str, int maxlen, String charset)
			throws UnsupportedEncodingException {
		byte[] arr = str.getBytes(charset);
		this.copyIn(arr, 0, this.pos, Math.min(arr.length, maxlen));
		this.skip(maxlen);
	}

	public void copyOut(byte[] dst, int dstStart, int srcStart, int len) {
		System.arraycopy(this.buffer, srcStart, dst, dstStart, len);
	}

	public final byte[] getBuffer() {
		return this.buffer;
	}

	public void reset() {
		this.vpn = -1;
		this.end = -1;
		this.pos = 0;
	}

	public void skip(int steps) {
		this.pos += steps;
	}

	public void writeAsciiString(String str, int maxlen) {
		// Uses the platform default charset.
		byte[] temp = str.getBytes();
		this.copyIn(temp, 0, this.pos, Math.min(temp.length, maxlen));
		this.skip(maxlen);
	}

	public void copyIn(byte[] buf, int bufOffset, int pktOffset, int len) {
		System.arraycopy(buf, bufOffset, this.buffer, pktOffset, len);
	}

	public int getCapacity() {
		return this.buffer.length;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public void writeUtf8String(String str, int maxlen)
			throws UnsupportedEncodingException {
		this.writeString(str, maxlen, "utf-8");
	}

	/**
	 * Negative while end is still -1.
	 */
	public int getRemaining() {
		return this.end - this.pos;
	}

	public void writeByte(int val) {
		this.buffer[this.pos++] = (byte) val;
	}

	public int getPosition() {
		return this.pos;
	}

	public void writeShortLe(int val) {
		this.buffer[this.pos++] = (byte) (val & '\u00ff');
		this.buffer[this.pos++] = (byte) (val >>> 8);
	}

	public void markEnd() {
		this.end = this.pos;
	}

	public void writeShortBe(int val) {
		this.buffer[this.pos++] = (byte) (val >>> 8);
		this.buffer[this.pos++] = (byte) (val & 255);
	}

	public int getEnd() {
		return this.end;
	}

	public void writeIntLe(int val) {
		this.buffer[this.pos++] = (byte) (val & 255);
		this.buffer[this.pos++] = (byte) (val >>> 8);
		this.buffer[this.pos++] = (byte) (val >>> 16);
		this.buffer[this.pos++] = (byte) (val >>> 24);
	}

	public int readUnsignedByte() {
		// Masking turns a signed byte such as -1 into 255.
		return this.buffer[this.pos++] & 255;
	}

	public void writeIntBe(int val) {
		this.buffer[this.pos++] = (byte) (val >>> 24);
		this.buffer[this.pos++] = (byte) (val >>> 16);
		this.buffer[this.pos++] = (byte) (val >>> 8);
		this.buffer[this.pos++] = (byte) (val & 255);
	}

	/**
	 * Little-endian: bytes E6 02 read as 742.
	 */
	public int readShortLe() {
		int ret1 = this.buffer[this.pos++] & 255;
		int ret2 = (this.buffer[this.pos++] & 255) << 8;
		return ret1 + ret2;
	}

	public int readShortBe() {
		int ret1 = (this.buffer[this.pos++] & 255) << 8;
		int ret2 = this.buffer[this.pos++] & 255;
		return ret1 + ret2;
	}

	public int readIntLe() {
		int ret1 = this.buffer[this.pos++] & 255;
		int ret2 = (this.buffer[this.pos++] & 255) << 8;
		int ret3 = (this.buffer[this.pos++] & 255) << 16;
		int ret4 = (this.buffer[this.pos++] & 255) << 24;
		return ret1 + ret2 + ret3 + ret4;
	}

	/**
	 * Big-endian: bytes 00 00 02 E6 read as 742.
	 */
	public int readIntBe() {
		int ret1 = (this.buffer[this.pos++] & 255) << 24;
		int ret2 = (this.buffer[this.pos++] & 255) << 16;
		int ret3 = (this.buffer[this.pos++] & 255) << 8;
		int ret4 = this.buffer[this.pos++] & 255;
		return ret1 + ret2 + ret3 + ret4;
	}

	public String toString() {
		String ret = "version = " + version;
		ret += ", type = " + type;
		ret += ", pos = " + pos;
		ret += ", end = " + end;
		ret += ", cap = " + buffer.length;
		ret += ", vpn = " + vpn;
		return ret;

	}

}
