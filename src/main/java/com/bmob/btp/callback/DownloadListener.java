/*
 * Listener that reports progress along with a file name, then gives a file path on success.
 */
package com.bmob.btp.callback;

public interface DownloadListener extends BaseListener {
	void onProgress(String fileName, int progress);
	
	void onSuccess(String filePath);
}
