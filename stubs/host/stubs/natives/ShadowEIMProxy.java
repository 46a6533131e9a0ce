package stubs.natives;

import com.garsadex.vpn.rdp.proto.channels.eim.EIMProxy;
import com.garsadex.vpn.rdp.proto.channels.eim.EimChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the EIM plug-in of the RDP engine (nvceim): it sends a picture the remote application asked for over
 * the session's EIM channel (10) to the stand-in host, in its own framing: LE16 kind (1 start, 2 check: size and
 * name, 3 a piece of the file, 4 the end, 5 cancelled), LE16 task, LE32 length, data.
 */
@Implements(EIMProxy.class)
public class ShadowEIMProxy {
	@RealObject
	private EIMProxy real;
	/** The file each task checked and is to send. */
	private final Map<Short, String> files = new ConcurrentHashMap<Short, String>();

	private void send(int kind, short task, byte[] data) {
		EimChannel channel = ReflectionHelpers.getField(real, "channel");
		byte[] packet = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) kind)
				.putShort(task).putInt(data.length).put(data).array();
		channel.sendData(packet, packet.length);
	}

	@Implementation
	protected void eimCreate(long session, String clientPlatform) {
		send(1, (short) 0, clientPlatform.getBytes(StandardCharsets.UTF_8));
	}

	@Implementation
	protected void eimCheck(long session, String fileName, short taskId) {
		files.put(taskId, fileName);
		File file = new File(fileName);
		byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
		send(2, taskId, ByteBuffer.allocate(8 + name.length).order(ByteOrder.LITTLE_ENDIAN).putLong(file.length()).put(name).array());
	}

	/** Sends the checked file in pieces; true once all of it went. */
	@Implementation
	protected boolean eimTransFile(long session, short taskId) {
		try {
			byte[] bytes = Files.readAllBytes(new File(files.remove(taskId)).toPath());
			for (int at = 0; at < bytes.length; at += 32768) {
				send(3, taskId, java.util.Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 32768)));
			}
			send(4, taskId, new byte[0]);
			return true;
		} catch (IOException | NullPointerException e) {
			return false;
		}
	}

	@Implementation
	protected void eimTransCancel(long session, short taskId) {
		files.remove(taskId);
		send(5, taskId, new byte[0]);
	}
}
