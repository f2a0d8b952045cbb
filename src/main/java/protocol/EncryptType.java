/*
 * Cipher algorithm names; CipherUtil passes each name to the JCE as the algorithm.
 */
package protocol;

public enum EncryptType {
	AES, DES
}
