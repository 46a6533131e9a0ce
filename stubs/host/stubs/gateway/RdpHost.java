package stubs.gateway;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the Windows host behind the gateway's remote desktop and RemoteApp resources, which can't be had. It
 * speaks no RDP: the RDP engine's stand-in (stubs.natives.ShadowNgsInstance) and this host exchange frames of
 * u8 kind, u8 channel, u16 type, u32 length, data. Kinds: 0 logon ("user\npassword\nrctype\nwidth\nheight\nrecord", answered
 * with one byte, 1 = in), 1 channel opened, 2 virtual-channel packet, 3 rectangle painted (x, y, w, h, colour),
 * 4 key (flags, type, code), 5 mouse (flags, x, y), 6 the host closes the session, 7 the pointer's shape (hot spot x,
 * y, width, height, ARGB pixels), 8 sound (PCM for the engine's queue). For a RemoteApp session it plays the remote side of the shell
 * channels (1 in, 2 out): INIT_READY, VERSION_NET, CONFIG_OK, the started program and its tray icon, heartbeat acks; each key typed
 * paints a mark; the EIM channel (10) asks for a photo and takes it; a program stops responding when asked (its state 4, busy); the sound channel (6) carries what it plays; the clipboard channel (5) takes the client's copied text and offers the host's; the microphone channel (7), opened when the client
 * allows recording, takes what the tablet hears (22050 Hz, 16 bits); all it is sent goes
 * to the gateway's log as "rdp ...".
 */
public class RdpHost {
	private final ServerSocket server;
	private final String account;
	private final List<String> log;
	/** Each session's link and its way out, for what the host starts itself (a copy, a dropped link). */
	private final java.util.Map<Socket, DataOutputStream> links = new java.util.concurrent.ConcurrentHashMap<>();
	/** The photos the tablet sent. */
	final List<byte[]> photos = new java.util.concurrent.CopyOnWriteArrayList<byte[]>();
	/** What the tablet's microphone sent. */
	final java.io.ByteArrayOutputStream heard = new java.io.ByteArrayOutputStream();
	/** Each session's program started last (its window). */
	private final java.util.Map<DataOutputStream, Integer> lastStarted = new java.util.concurrent.ConcurrentHashMap<>();
	/** The remote clipboard's text. */
	private volatile String clipboard = "";

	/** Whether the session's user (by TWFID) has this file (storage, path inside it) in the gateway's file store. */
	private final Documents documents;

	interface Documents {
		boolean exists(String twfid, String storage, String path) throws IOException;
	}

	RdpHost(String account, List<String> log, Documents documents) throws IOException {
		this.account = account;
		this.log = log;
		this.documents = documents;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client), "rdp host session").start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "rdp host");
		accept.setDaemon(true);
		accept.start();
	}

	int port() {
		return server.getLocalPort();
	}

	void stop() throws IOException {
		server.close();
	}

	/** A program on the host copies text: each session is offered it (format list: CF_UNICODETEXT). */
	void copy(String text) throws IOException {
		clipboard = text;
		for (DataOutputStream out : links.values()) {
			send(out, 2, 5, 2, ByteBuffer.allocate(36).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(13).array());
		}
	}

	/** A program on the host plays sound: PCM, 16 bits, 22050 Hz, mono (format 2). */
	void play(byte[] pcm) throws IOException {
		for (DataOutputStream out : links.values()) {
			send(out, 2, 6, 4, new byte[4]);
			send(out, 8, 6, 0, pcm);
			send(out, 2, 6, 5, new byte[0]);
		}
	}

	/** The host sends each session an update larger than the tablet's memory holds: its length (2 GB), no data. */
	void oversize() throws IOException {
		for (DataOutputStream out : links.values()) {
			synchronized (out) {
				out.writeByte(3);
				out.writeByte(0);
				out.writeShort(0);
				out.writeInt(Integer.MAX_VALUE);
				out.flush();
			}
		}
	}

	/** The remote application asks the tablet for a photo (EIM open; media 1 the gallery, 0 the camera), task 1. */
	void askPhoto(int media) throws IOException {
		for (DataOutputStream out : links.values()) {
			send(out, 2, 10, 1, eim(0, 0, 0));
			send(out, 2, 10, 3, eim(media, 1, media));
		}
	}

	/** An EIM message: LE16 1, LE16 status, LE16 media, LE16 task, 4 bytes, LE16 value. */
	private static byte[] eim(int media, int task, int value) {
		return ByteBuffer.allocate(14).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort((short) 1).putShort((short) 0)
				.putShort((short) media).putShort((short) task).putInt(0).putShort((short) value).array();
	}

	/** Each session's program started last stops responding: its state changes to 4, busy (shell message 22). */
	void hang() throws IOException {
		for (java.util.Map.Entry<DataOutputStream, Integer> program : lastStarted.entrySet()) {
			shell(program.getKey(), 22, program.getValue(), ByteBuffer.allocate(8).putInt(program.getValue()).putInt(4).array());
		}
	}

	/** The network drops every session's link (no close is sent: the client sees it reset). */
	void breakLinks() throws IOException {
		for (Socket link : links.keySet()) {
			link.setSoLinger(true, 0);
			link.close();
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedShort();
			byte[] hello = new byte[in.readInt()];
			in.readFully(hello);
			String[] logon = new String(hello, StandardCharsets.UTF_8).split("\n", -1);
			boolean accepted = (logon[0] + ":" + logon[1]).equals(account);
			log.add("rdp logon " + logon[0] + (accepted ? " ok" : " refused"));
			send(out, 0, 0, 0, new byte[] {(byte) (accepted ? 1 : 0)});
			if (!accepted) {
				return;
			}
			int rcType = Integer.parseInt(logon[2]);
			int width = Integer.parseInt(logon[3]);
			int height = Integer.parseInt(logon[4]);
			log.add("rdp screen " + width + "x" + height);
			paint(out, 0, 0, width, height, 0xFF3A6EA5);
			// the pointer's shape: hot spot, size, pixels (a black 8x8 square)
			ByteBuffer cursor = ByteBuffer.allocate(16 + 4 * 64).putInt(0).putInt(0).putInt(8).putInt(8);
			while (cursor.hasRemaining()) {
				cursor.putInt(0xFF000000);
			}
			send(out, 7, 0, 0, cursor.array());
			// the clipboard channel: monitor ready
			send(out, 1, 5, 0, new byte[0]);
			send(out, 2, 5, 1, new byte[0]);
			// the sound channel: its format (22050 Hz mono), opened
			send(out, 1, 6, 0, new byte[0]);
			send(out, 2, 6, 7, ByteBuffer.allocate(2).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort((short) 2).array());
			send(out, 2, 6, 4, new byte[4]);
			if (logon.length > 5 && logon[5].equals("1")) {
				// the microphone: its format (22050 Hz, 16 bits), opened
				send(out, 1, 7, 0, new byte[0]);
				send(out, 2, 7, 3, ByteBuffer.allocate(2).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort((short) 2).array());
				send(out, 2, 7, 1, new byte[0]);
				log.add("rdp microphone open");
			}
			// the EIM channel, for what the remote applications ask the tablet for
			send(out, 1, 10, 0, new byte[0]);
			links.put(socket, out);
			if (rcType == 2 || rcType == 3 || rcType == 5) {
				send(out, 1, 1, 0, new byte[0]);
				send(out, 1, 2, 0, new byte[0]);
				shell(out, 0, 0, new byte[0]);
			}
			int programs = 0;
			int open = 0;
			java.io.ByteArrayOutputStream photo = new java.io.ByteArrayOutputStream();
			String twfid = "";
			int marks = 0;
			while (true) {
				int kind = in.readUnsignedByte();
				int channel = in.readUnsignedByte();
				in.readUnsignedShort();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				ByteBuffer b = ByteBuffer.wrap(data);
				if (kind == 4) {
					int flags = b.getInt();
					int type = b.getInt();
					int code = b.getInt();
					log.add("rdp key " + type + " " + code + ((flags & 0x8000) != 0 ? " up" : " down"));
					if ((flags & 0x8000) == 0) {
						paint(out, 10 + 12 * (marks++ % 40), height / 2, 8, 8, 0xFF000000);
					}
				} else if (kind == 5) {
					log.add("rdp mouse " + b.getInt() + " " + b.getInt() + " " + b.getInt());
				} else if (kind == 2 && channel == 5) {
					// clipboard: LE16 type, LE16 flags, LE32 length, data
					b.order(java.nio.ByteOrder.LITTLE_ENDIAN);
					int type = b.getShort();
					b.getShort();
					int length = b.getInt();
					if (type == 2 && length > 0) { // the client has text: ask for it as CF_UNICODETEXT
						send(out, 2, 5, 4, ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(13).array());
					} else if (type == 4) { // the client asks for the host's text
						send(out, 2, 5, 5, (clipboard + "\0").getBytes(StandardCharsets.UTF_16LE));
					} else if (type == 5) {
						clipboard = new String(data, 8, length, StandardCharsets.UTF_16LE).replaceAll("\0+$", "");
						log.add("rdp clipboard " + clipboard);
					}
				} else if (kind == 2 && channel == 7) {
					synchronized (heard) {
						heard.write(data);
					}
				} else if (kind == 2 && channel == 10) {
					// EIM (the engine stand-in's framing): LE16 kind, LE16 task, LE32 length, data
					b.order(java.nio.ByteOrder.LITTLE_ENDIAN);
					int type = b.getShort();
					int task = b.getShort();
					int length = b.getInt();
					if (type == 2) { // checked: go on
						photo.reset();
						send(out, 2, 10, 6, eim(0, task, 0));
					} else if (type == 3) {
						photo.write(data, 8, length);
					} else if (type == 4) {
						log.add("rdp photo " + photo.size() + " bytes");
						photos.add(photo.toByteArray());
						send(out, 2, 10, 15, eim(0, task, 100));
						send(out, 2, 10, 9, eim(0, task, 0));
					} else if (type == 5) {
						log.add("rdp photo cancelled");
					}
				} else if (kind == 2 && channel == 2) {
					int command = b.getShort() & 0xFFFF;
					int hwnd = b.getInt();
					int length = b.getInt();
					switch (command) {
					case 65535: // VERSION_NET
						shell(out, 65535, 0, new byte[0]);
						break;
					case 61505: // options: flags, retain time, 0, svpn id, the session's TWFID
						b.position(26);
						twfid = text(b, 16);
						break;
					case 61553: { // OPEN_DOCUMENT: rcid, storage, path: opened in a viewer, or result 1 (not found)
						b.getInt();
						int storage = b.getInt();
						String path = text(b, 260);
						boolean found = documents.exists(twfid, String.valueOf(storage), path.replace('\\', '/'));
						log.add("rdp open " + storage + " " + path + (found ? "" : " missing"));
						if (found) {
							ByteBuffer program = ByteBuffer.allocate(4 + 24 + 128 + 4);
							program.putInt(4000 + programs).position(28);
							program.put(path.substring(path.lastIndexOf('\\') + 1).getBytes(StandardCharsets.UTF_8));
							shell(out, 17, 0x100 + programs++, program.array());
							open++;
						}
						shell(out, 61554, 0, ByteBuffer.allocate(8).putInt(0).putInt(found ? 0 : 1).array());
						break;
					}
					case 61519: // capabilities sent: the shell is configured
						shell(out, 2, 0, new byte[0]);
						break;
					case 61488: // heartbeat
						shell(out, 96, 0, new byte[0]);
						break;
					case 61440: { // STARTAPP: rcid, 0, [flag,] path, parameters, directory
						b.position(10 + length - 1240);
						String path = text(b, 260);
						String name = path.substring(path.lastIndexOf('\\') + 1);
						log.add("rdp start " + path);
						ByteBuffer program = ByteBuffer.allocate(4 + 24 + 128 + 4);
						program.putInt(4000 + programs).position(28);
						program.put(name.getBytes(StandardCharsets.UTF_8));
						shell(out, 17, 0x100 + programs, program.array());
						lastStarted.put(out, 0x100 + programs);
						// and its icon in the notification area: pid, added, nid, flags, 4 + 128 bytes, PNG
						byte[] icon = icon();
						ByteBuffer tray = ByteBuffer.allocate(4 + 1 + 4 + 4 + 132 + 4 + icon.length);
						tray.putInt(4000 + programs).put((byte) 0).putInt(1 + programs).putInt(0).position(145);
						tray.putInt(icon.length).put(icon);
						shell(out, 48, 0x100 + programs++, tray.array());
						open++;
						paint(out, 40, 40, width - 80, height - 80, 0xFFFFFFFF);
						break;
					}
					case 61521: // a character typed
						log.add("rdp char " + text(b, length));
						paint(out, 10 + 12 * (marks++ % 40), height / 2, 8, 8, 0xFF000000);
						break;
					case 61474: // close a program's window
					case 61476: // kill it
						log.add("rdp close " + Integer.toHexString(hwnd));
						shell(out, 20, hwnd, new byte[0]);
						if (--open == 0) { // the last program ended: the shell logs off
							shell(out, 61455, 0, new byte[0]);
						}
						break;
					case 61457: // a tap on a tray icon: nid, callback, mouse message, x, y
						log.add("rdp tray " + b.getInt() + " " + b.getInt(18));
						break;
					case 61475: // bring a program's window to the front
						log.add("rdp activate " + Integer.toHexString(hwnd));
						break;
					case 61455:
						log.add("rdp logoff");
						send(out, 6, 0, 0, new byte[0]);
						return;
					default:
						log.add("rdp shell " + command);
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			DataOutputStream out = links.remove(client);
			if (out != null) {
				lastStarted.remove(out);
			}
		}
	}

	/** A 16x16 tray icon, PNG. */
	private static byte[] icon() throws IOException {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
		return png.toByteArray();
	}

	private static String text(ByteBuffer b, int size) {
		byte[] field = new byte[Math.min(size, b.remaining())];
		b.get(field);
		int end = 0;
		while (end < field.length && field[end] != 0) {
			end++;
		}
		return new String(field, 0, end, StandardCharsets.UTF_8);
	}

	/** A shell message on channel 1: hwnd, body length, body. */
	private static void shell(DataOutputStream out, int type, int hwnd, byte[] body) throws IOException {
		send(out, 2, 1, type, ByteBuffer.allocate(8 + body.length).putInt(hwnd).putInt(body.length).put(body).array());
	}

	private static void paint(DataOutputStream out, int x, int y, int w, int h, int colour) throws IOException {
		send(out, 3, 0, 0, ByteBuffer.allocate(20).putInt(x).putInt(y).putInt(w).putInt(h).putInt(colour).array());
	}

	private static void send(DataOutputStream out, int kind, int channel, int type, byte[] data)
			throws IOException {
		synchronized (out) {
			out.writeByte(kind);
			out.writeByte(channel);
			out.writeShort(type);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}
}
