/*
 * Wraps a thumbnail reply: a byte flag, the thumbnail file name stored under key un, and a local
 * path.
 */
package model;

import org.json.JSONObject;

public class ThumbnailResponse {
	private final JSONObject json;
	
	public ThumbnailResponse(JSONObject json) {
		this.json = json;
	}
	
	public byte getFlag() {
		return (byte) json.optInt("flag");
	}
	
	public String getThumbnailName() {
		return json.optString("un");
	}
	
	public String getLocalPath() {
		return json.optString("localPath");
	}
}
