/*
 * Describes one request waiting for a reply. Its command and cipher type form its key in
 * TaskManagePool, the request object supplies the outgoing body, and the listener receives the
 * results. ChannelReader attaches the received packet with setSession before it runs a command on
 * the handle.
 */
package task;

import com.bmob.btp.callback.BaseListener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import packet.OutgoingPacket;
import packet.Session;

import protocol.CipherType;

/** 等待服务端返回的任务 */
public class TaskHandle {
	private final int command;
	private final CipherType cipherType;
	private final Object request;
	private final BaseListener listener;
	/**
	 * Set on the reader thread; volatile, so other threads see the latest packet.
	 */
	private volatile Session session;
	private volatile TaskState state;
	
	public TaskHandle(int command, CipherType cipherType, Object request, BaseListener listener) {
		this.command = command;
		this.cipherType = cipherType;
		this.request = request;
		this.listener = listener;
	}
	
	public int getCommand() {
		return command;
	}
	
	public CipherType getCipherType() {
		return cipherType;
	}
	
	public Session getSession() {
		return session;
	}
	
	public void setSession(Session session) {
		this.session = session;
	}
	
	public BaseListener getListener() {
		return listener;
	}
	
	public Object getRequest() {
		return request;
	}
	
	public TaskState getState() {
		return state;
	}
	
	public void setState(TaskState state) {
		this.state = state;
	}
	
	/** 请求数据包 */
	public ByteBuffer getRequestData() {
		// The request's toString defines the body: the handshake's "" gives an empty body, and
		// null gives the text "null".
		byte[] body = String.valueOf(request).getBytes(StandardCharsets.UTF_8);
		// The command is narrowed to a short, so 32768 would be sent as -32768.
		return new OutgoingPacket((short) command, cipherType, body).toByteBuffer();
	}
}
