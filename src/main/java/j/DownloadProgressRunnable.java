/*
 * Runnable holding a listener, file name and progress value; when run it forwards them to
 * onProgress, or does nothing if the listener is null.
 */
package j;

import com.bmob.btp.callback.DownloadListener;

/**
 * 下载进度
 * 
 */

final class DownloadProgressRunnable implements Runnable {
	private final DownloadListener listener;
	private final String fileName;
	private final int progress;
	
	DownloadProgressRunnable(DownloadListener listener, String fileName, int progress) {
		this.listener = listener;
		this.fileName = fileName;
		this.progress = progress;
	}
	
	@Override
	public final void run() {
		if (listener != null) {
			listener.onProgress(fileName, progress);
		}
	}
}
