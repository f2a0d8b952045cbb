/*
 * Holds a local file path and renders the upload request body as a small JSON object with the
 * file's name and size.
 */
package model;

import java.io.File;

import org.json.JSONObject;

public class UploadRequest {
	private final String path;
	
	public UploadRequest(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	
	/** 上传请求的内容 */
	@Override
	public String toString() {
		File file = new File(path);
		// quote escapes the name. For a 196618-byte a.bin this gives
		// {"name":"a.bin","size":196618}, and a missing file reports size 0.
		return "{\"name\":" + JSONObject.quote(file.getName()) + ",\"size\":" + file.length() + "}";
	}
}
