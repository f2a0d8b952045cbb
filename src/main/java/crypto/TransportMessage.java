/*
 * Carries a decrypted message body, which callers read through getBody.
 */
package crypto;

/** 解密后的消息 */
public class TransportMessage {
	private final byte[] body;
	
	public TransportMessage(byte[] body, byte[] header, byte version) {
		this.body = body;
	}
	
	public byte[] getBody() {
		return body;
	}
}
