/*
 * Listener for integer progress updates, followed by a URL on success.
 */
package com.bmob.btp.callback;

public interface SubmitListener extends BaseListener {
	void onProgress(int progress);
	
	void onSuccess(String url);
}
