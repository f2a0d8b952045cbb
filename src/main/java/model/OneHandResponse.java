/*
 * Wraps the handshake reply JSON; a missing host or port reads as empty text or 0.
 */
package model;

import org.json.JSONObject;

/** 握手返回的Job Server地址 */
public class OneHandResponse {
	private final JSONObject json;
	
	public OneHandResponse(JSONObject json) {
		this.json = json;
	}
	
	public String getHost() {
		return json.optString("host");
	}
	
	public int getPort() {
		return json.optInt("port");
	}
	
	/** 配置请求的内容 */
	@Override
	public String toString() {
		// TaskHandle.getRequestData turns its request into text with String.valueOf, so this JSON
		// text becomes the config request body.
		return json.toString();
	}
}
