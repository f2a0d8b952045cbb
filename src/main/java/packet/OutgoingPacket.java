/*
 * Serializes one outbound packet into a big-endian ByteBuffer, in the layout Channel reads back.
 */
package packet;

import java.nio.ByteBuffer;

import protocol.CipherType;

/** 发送的数据包：长度、命令、加密类型、数据 */
public class OutgoingPacket {
	private final short command;
	private final CipherType cipherType;
	private final byte[] data;
	
	public OutgoingPacket(short command, CipherType cipherType, byte[] data) {
		this.command = command;
		this.cipherType = cipherType;
		this.data = data;
	}
	
	public ByteBuffer toByteBuffer() {
		ByteBuffer buffer = ByteBuffer.allocate(4 + 3 + data.length);
		// The length field excludes itself: 5 data bytes give a length of 8 in a 12-byte buffer.
		buffer.putInt(3 + data.length).putShort(command).put((byte) cipherType.ordinal()).put(data);
		// flip sets the position back to 0 and the limit to the end of the data, so the channel
		// writes the whole packet.
		buffer.flip();
		return buffer;
	}
}
