/*
 * Runnable that passes a finished download's file path to the listener's onSuccess when run,
 * skipping a null listener.
 */
package j;

import com.bmob.btp.callback.DownloadListener;

/**
 * 下载完成执行的线程
 * 
 */

final class DownloadSuccessRunnable implements Runnable {
	private final DownloadListener listener;
	private final String filePath;
	
	DownloadSuccessRunnable(DownloadListener listener, String filePath) {
		this.listener = listener;
		this.filePath = filePath;
	}
	
	@Override
	public final void run() {
		if (listener != null) {
			listener.onSuccess(filePath);
		}
	}
}
