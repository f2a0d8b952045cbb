/*
 * Opens a blocking socket to the host and port, then hands either the IOException or the new
 * Channel to the callback, on the calling thread.
 */
package net;

import java.io.IOException;
import java.net.Socket;

import connect.ConnectCallback;

public class Connector {
	/** 建立连接并回调结果 */
	public void connect(String host, int port, ConnectCallback callback) {
		Channel channel;
		try {
			channel = new Channel(this, new Socket(host, port));
		} catch (IOException e) {
			callback.onConnectResult(e, null);
			return;
		}
		callback.onConnectResult(null, channel);
	}
}
