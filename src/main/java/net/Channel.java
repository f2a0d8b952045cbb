/*
 * Frames packets over one blocking TCP socket. Each frame is a 4-byte big-endian length, a 2-byte
 * command, a 1-byte CipherType ordinal and then the data, the same layout OutgoingPacket writes.
 * setReader starts a ChannelReader thread that calls read in a loop. write may be called from any
 * thread, and the object lock serializes those calls.
 */
package net;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import packet.Session;

import protocol.CipherType;

import reader.ChannelReader;

/** 阻塞socket上的通道 */
public class Channel implements ConnectedChannel {
	private final Connector connector;
	private final Socket socket;
	private final DataInputStream in;
	private final WritableByteChannel out;
	
	public Channel(Connector connector, Socket socket) throws IOException {
		this.connector = connector;
		this.socket = socket;
		in = new DataInputStream(socket.getInputStream());
		out = Channels.newChannel(socket.getOutputStream());
	}
	
	@Override
	public synchronized void write(ByteBuffer buffer) {
		try {
			out.write(buffer);
		} catch (IOException e) {
			// ConnectedChannel.write declares no checked exception, so I/O failures surface
			// unchecked.
			throw new UncheckedIOException(e);
		}
	}
	
	/** 读取下一个数据包，连接结束时为null */
	public Session read() throws IOException {
		int length;
		try {
			length = in.readInt();
		} catch (EOFException e) {
			return null;
		}
		// If the stream ends after the length field, EOFException propagates to the caller instead
		// of producing null.
		short command = in.readShort();
		// A cipher byte outside the three ordinals throws ArrayIndexOutOfBoundsException.
		CipherType type = CipherType.values()[in.readByte()];
		// The length counts the 3 header bytes, so a length of 10 leaves 7 data bytes.
		byte[] data = new byte[length - 3];
		in.readFully(data);
		return new Session(command, type, data);
	}
	
	/** 在新线程中读取 */
	@Override
	public void setReader(ChannelReader reader) {
		new Thread(reader).start();
	}
	
	public boolean isOpen() {
		return !socket.isClosed();
	}
	
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {}
	}
	
	public Connector getConnector() {
		return connector;
	}
}
