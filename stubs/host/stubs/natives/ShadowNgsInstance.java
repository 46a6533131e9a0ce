package stubs.natives;

import android.graphics.Bitmap;

import com.garsadex.vpn.rdp.proto.NgsInstance;
import com.garsadex.vpn.rdp.proto.Options;
import com.garsadex.vpn.rdp.proto.RdpConn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the RDP engine (libngs and its nvc* channel plug-ins), a renderer that can't be had. It logs on to the
 * stand-in host (stubs.gateway.RdpHost) at the session's ip and port over that host's framing, paints the rectangles
 * the host sends into the session bitmap and reports them through fetchRect, hands virtual-channel packets up to
 * RdpConn.process and sends the client's out, queues the sound it plays for the player, and passes keys and mouse events
 * on.
 */
@Implements(NgsInstance.class)
public class ShadowNgsInstance {
	@RealObject
	private NgsInstance real;
	private Socket socket;
	private DataOutputStream out;
	private volatile boolean closing;
	/** The sound the host sent and the player has not taken yet. */
	private final java.util.concurrent.LinkedBlockingQueue<byte[]> wave = new java.util.concurrent.LinkedBlockingQueue<byte[]>();
	/** The region painted since the last fetchRect: left, top, right, bottom; empty when right is 0. */
	private final int[] dirty = new int[4];

	private RdpConn conn() {
		return ReflectionHelpers.getField(real, "conn");
	}

	@Implementation
	protected boolean ngsConnect(int timeout) {
		Options options = conn().options;
		try {
			closing = false;
			socket = new Socket();
			socket.connect(new InetSocketAddress(options.ip, options.port), timeout);
			out = new DataOutputStream(socket.getOutputStream());
			String logon = options.username + "\n" + options.password + "\n" + options.rcType + "\n" + options.width
					+ "\n" + options.height + "\n" + (options.soundRecord ? 1 : 0);
			send(0, 0, logon.getBytes(StandardCharsets.UTF_8));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			in.skipBytes(8);
			return in.readUnsignedByte() == 1;
		} catch (IOException e) {
			return false;
		}
	}

	/** Runs until the host closes (2, the peer closed), ngsDisconnect (5, closed here) or the link drops (7). */
	@Implementation
	protected int ngsLoop(Bitmap bitmap) {
		RdpConn conn = conn();
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int kind = in.readUnsignedByte();
				int channel = in.readUnsignedByte();
				int type = in.readUnsignedShort();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (kind == 1) {
					conn.onChannelConnected(channel);
				} else if (kind == 2) {
					// the clipboard channel's Java side is made on the UI thread: its packets wait for it
					for (int i = 0; channel == 5 && conn.clipboardVChannel == null && i < 250; i++) {
						Thread.sleep(20);
					}
					conn.process(channel, type, data);
				} else if (kind == 3) {
					paint(conn.getBitmap(), ByteBuffer.wrap(data));
				} else if (kind == 6) {
					return 2;
				} else if (kind == 8) {
					wave.add(data);
				} else if (kind == 7) {
					ByteBuffer shape = ByteBuffer.wrap(data);
					int hotX = shape.getInt();
					int hotY = shape.getInt();
					int width = shape.getInt();
					int height = shape.getInt();
					int[] pixels = new int[width * height];
					shape.asIntBuffer().get(pixels);
					conn.setCursor(hotX, hotY, width, height, pixels);
				}
			}
		} catch (IOException | InterruptedException e) {
			return closing ? 5 : 7;
		}
	}

	private void paint(Bitmap bitmap, ByteBuffer rect) {
		int x = rect.getInt();
		int y = rect.getInt();
		int w = Math.min(rect.getInt(), bitmap.getWidth() - x);
		int h = Math.min(rect.getInt(), bitmap.getHeight() - y);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, rect.getInt());
		bitmap.setPixels(pixels, 0, w, x, y, w, h);
		synchronized (dirty) {
			boolean empty = dirty[2] == 0;
			dirty[0] = empty ? x : Math.min(dirty[0], x);
			dirty[1] = empty ? y : Math.min(dirty[1], y);
			dirty[2] = Math.max(dirty[2], x + w);
			dirty[3] = Math.max(dirty[3], y + h);
		}
	}

	@Implementation
	protected void fetchRect(int[] rect) {
		synchronized (dirty) {
			System.arraycopy(dirty, 0, rect, 0, 4);
			Arrays.fill(dirty, 0);
		}
	}

	@Implementation
	protected void ngsDisconnect() {
		closing = true;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	@Implementation
	protected void ngsUninit() {
		ngsDisconnect();
	}

	@Implementation
	protected boolean ngsReinit(RdpConn conn) {
		return true;
	}

	@Implementation
	protected boolean resizeWindow(Bitmap bitmap, int width, int height) {
		return true;
	}

	/** SRAP is not spoken: a new size takes a reconnect. */
	@Implementation
	protected boolean sendSrapResolutionReq(int width, int height) {
		return false;
	}

	@Implementation
	protected void sendKbInput(int flags, int type, int code) {
		send(4, 0, ByteBuffer.allocate(12).putInt(flags).putInt(type).putInt(code).array());
	}

	@Implementation
	protected void sendMouseInput(int flags, int x, int y) {
		send(5, 0, ByteBuffer.allocate(12).putInt(flags).putInt(x).putInt(y).array());
	}

	@Implementation
	protected void sendKbSynchronize(int flags) {
	}

	@Implementation
	protected boolean sendVCPacket(int channel, byte[] data, int length) {
		return send(2, channel, Arrays.copyOf(data, length));
	}

	/** The next piece of sound the host sent (0 when none waits); completeWaveData takes it off the queue. */
	@Implementation
	protected int fetchWaveData(byte[] buf) {
		byte[] next = wave.peek();
		if (next == null) {
			return 0;
		}
		System.arraycopy(next, 0, buf, 0, Math.min(next.length, buf.length));
		return Math.min(next.length, buf.length);
	}

	@Implementation
	protected void completeWaveData() {
		wave.poll();
	}

	@Implementation
	protected void cleanSoundQueue() {
		wave.clear();
	}

	@Implementation
	protected void updateSndFormat(byte[] format) {
	}

	@Implementation
	protected void updateAudinFormat(byte[] format) {
	}

	@Implementation
	protected long getNGSInstance() {
		return System.identityHashCode(real);
	}

	private boolean send(int kind, int channel, byte[] data) {
		DataOutputStream stream = out;
		if (stream == null) {
			return false;
		}
		try {
			synchronized (stream) {
				stream.writeByte(kind);
				stream.writeByte(channel);
				stream.writeShort(0);
				stream.writeInt(data.length);
				stream.write(data);
				stream.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
