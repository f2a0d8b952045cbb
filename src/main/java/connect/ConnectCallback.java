package connect;

import net.ConnectedChannel;

public interface ConnectCallback {
	/**
	 * Connector passes either an error with a null channel, or a channel alone.
	 */
	void onConnectResult(Exception error, ConnectedChannel channel);
}
