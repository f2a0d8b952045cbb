/*
 * Immutable record of one received packet, built by Channel.read or by the tests.
 */
package packet;

import protocol.CipherType;

/** 收到的数据包 */
public class Session {
	/**
	 * The value comes from a signed short, so wire values above 32767 arrive negative.
	 */
	private final int command;
	private final CipherType cipherType;
	private final byte[] data;
	
	public Session(int command, CipherType cipherType, byte[] data) {
		this.command = command;
		this.cipherType = cipherType;
		this.data = data;
	}
	
	public int getCommand() {
		return command;
	}
	
	public CipherType getCipherType() {
		return cipherType;
	}
	
	public byte[] getData() {
		return data;
	}
}
