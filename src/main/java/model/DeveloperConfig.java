/*
 * Read-only view over the developer configuration JSON. Each getter reads one key and falls back
 * to the org.json default, empty text or 0, when the key is missing.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 开发者配置信息 */
public class DeveloperConfig {
	private final JSONObject json;
	
	public DeveloperConfig(JSONObject json) {
		this.json = json;
	}
	
	public String getDns() {
		return json.optString("dns");
	}
	
	public long getFileLimit() {
		return json.optLong("fileLimit");
	}
	
	public List<String> getScaleModels() {
		List<String> models = new ArrayList<String>();
		JSONArray array = json.optJSONArray("scaleModels");
		// A missing or non-array scaleModels gives an empty list, never null; for example,
		// ["a","b"] gives a list of two strings.
		for (int i = 0; array != null && i < array.length(); i++) {
			models.add(array.optString(i));
		}
		return models;
	}
	
	public long getServerInterval() {
		return json.optLong("serverInterval");
	}
}
