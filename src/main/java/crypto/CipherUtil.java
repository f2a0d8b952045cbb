/*
 * Decrypts data with the algorithm named by EncryptType in ECB mode with PKCS5 padding, and throws
 * GeneralSecurityException on a bad key or bad padding.
 */
package crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import protocol.EncryptType;

public final class CipherUtil {
	/** ECB模式、PKCS5填充解密 */
	public static byte[] decrypt(byte[] data, byte[] key, EncryptType type) throws GeneralSecurityException {
		// For AES the transformation string becomes "AES/ECB/PKCS5Padding"; the key length must
		// suit the algorithm.
		Cipher cipher = Cipher.getInstance(type + "/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, type.name()));
		return cipher.doFinal(data);
	}
}
