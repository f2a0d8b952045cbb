/*
 * Holds a play response type and URL. decode turns a Base64-encoded URL into a new instance with
 * UTF-8 text and keeps the same type.
 */
package model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

import protocol.CipherType;

public class VideoPlayResponse {
	private final byte type;
	private final String url;
	
	public VideoPlayResponse(JSONObject json) {
		this((byte) json.optInt("type"), json.optString("url"));
	}
	
	private VideoPlayResponse(byte type, String url) {
		this.type = type;
		this.url = url;
	}
	
	/** 解码播放地址(Base64) */
	public VideoPlayResponse decode(int command, CipherType cipherType) {
		// Base64.getDecoder throws IllegalArgumentException on malformed input; this instance is
		// left unchanged either way.
		return new VideoPlayResponse(type, new String(Base64.getDecoder().decode(url), StandardCharsets.UTF_8));
	}
	
	public byte getType() {
		return type;
	}
	
	public String getUrl() {
		return url;
	}
}
