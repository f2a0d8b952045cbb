/*
 * Minimal channel handed to connect callbacks: send a framed buffer, or attach a reader.
 */
package net;

import java.nio.ByteBuffer;

import reader.ChannelReader;

public interface ConnectedChannel {
	void write(ByteBuffer buffer);
	
	void setReader(ChannelReader reader);
}
