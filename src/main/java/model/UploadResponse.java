/*
 * Wraps the file handshake reply: a sign that is compared with the CommandType constants, and a
 * URL.
 */
package model;

import org.json.JSONObject;

/** 文件握手返回 */
public class UploadResponse {
	private final JSONObject json;
	
	public UploadResponse(JSONObject json) {
		this.json = json;
	}
	
	public int getSign() {
		return json.optInt("sign");
	}
	
	public String getUrl() {
		return json.optString("url");
	}
}
