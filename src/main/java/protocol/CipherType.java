/*
 * Routing type of a packet. Its ordinal is the byte sent on the wire, so reordering the constants
 * changes the protocol.
 */
package protocol;

public enum CipherType {
	ONE_HAND, GET_DATA, UPLOAD
}
