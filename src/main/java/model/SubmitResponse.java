/*
 * Wraps a slice-task reply: flag and progress are narrowed to bytes, and url defaults to empty
 * text.
 */
package model;

import org.json.JSONObject;

/** 切片任务返回 */
public class SubmitResponse {
	private final JSONObject json;
	
	public SubmitResponse(JSONObject json) {
		this.json = json;
	}
	
	public byte getFlag() {
		// The cast keeps only the low eight bits, so a flag of 300 reads as 44.
		return (byte) json.optInt("flag");
	}
	
	public byte getProgress() {
		return (byte) json.optInt("progress");
	}
	
	public String getUrl() {
		return json.optString("url");
	}
}
