/*
 * Error callback that every listener interface here inherits, with a status code and a message.
 */
package com.bmob.btp.callback;

public interface BaseListener {
	void onError(int statuscode, String errormsg);
}
