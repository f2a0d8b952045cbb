/*
 * Adds onOneHands to the no-data success callback; the tests receive handshake failure codes
 * through it.
 */
package com.bmob.btp.callback;

/** 握手监听，其创建的配置任务也回调 onSuccess() */
public interface ShakeHandListener extends CommonListener {
	void onOneHands(int statuscode, String errormsg);
}
