/*
 * Listener that receives an ad flag and the play response on success.
 */
package com.bmob.btp.callback;

import model.VideoPlayResponse;

public interface VideoPlayListener extends BaseListener {
	void onSuccess(boolean isAd, VideoPlayResponse response);
}
