/*
 * Wraps the reply that carries the client's external IP and the server clock; missing keys give
 * empty text or 0.
 */
package model;

import org.json.JSONObject;

public class NetworkIpResponse {
	private final JSONObject json;
	
	public NetworkIpResponse(JSONObject json) {
		this.json = json;
	}
	
	public String getIp() {
		return json.optString("ip");
	}
	
	/** 服务器时间，单位秒 */
	public long getServerTime() {
		return json.optLong("time");
	}
}
