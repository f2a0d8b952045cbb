/*
 * Sign values a file handshake may return; UploadTask discards earlier block progress on SIGN_NEW.
 */
package protocol;

/** 文件握手返回的sign */
public final class CommandType {
	public static final int SIGN_NEW = 1;
	public static final int SIGN_RESUME = 2;
	public static final int SIGN_SINGLE = 3;
	public static final int SIGN_COMPLETED = 4;
}
