/*
 * Test listener that implements every callback interface and records each call as one line of
 * text, such as "progress:40" or "error:30005 thumbnail task failed". Callbacks may come from
 * reader threads, so the list is copy-on-write, and await polls it while running pending
 * main-looper work.
 */
package j;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.SubmitListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.callback.VideoPlayListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import model.VideoPlayResponse;

/** 记录所有监听回调，供测试与示例使用 */
public class Recorder implements ShakeHandListener, CommandListener, UploadListener, DownloadListener,
		ThumbnailListener, SubmitListener, VideoPlayListener {
	public final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * Becomes true once any callback arrives off the main looper thread, and then stays true.
	 */
	public volatile boolean offMainThread;
	
	private void add(String call) {
		offMainThread |= Looper.myLooper() != Looper.getMainLooper();
		calls.add(call);
	}
	
	/** 处理主线程消息，直到出现以prefix开头的回调或错误 */
	public String await(String prefix) throws InterruptedException {
		// Up to 1000 rounds with a 10 ms sleep each, roughly ten seconds, before it fails with the
		// recorded calls.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Scanning starts from the first call, so an earlier matching entry wins over newer
			// ones.
			for (String call : calls) {
				// Error and hands entries end the wait early, so a failure is returned instead of
				// timing out.
				if (call.startsWith(prefix) || call.startsWith("error") || call.startsWith("hands")) {
					return call;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timeout: " + calls);
	}
	
	@Override
	public void onError(int statuscode, String errormsg) {
		add("error:" + statuscode + " " + errormsg);
	}
	
	@Override
	public void onOneHands(int statuscode, String errormsg) {
		add("hands:" + statuscode + " " + errormsg);
	}
	
	/**
	 * Serves ShakeHandListener and CommonListener alike.
	 */
	@Override
	public void onSuccess() {
		add("success");
	}
	
	/**
	 * Serves both CommandListener and DownloadListener, which share this signature.
	 */
	@Override
	public void onSuccess(String result) {
		add("success:" + result);
	}
	
	/**
	 * Serves both UploadListener and ThumbnailListener, so their results share the same success:
	 * format.
	 */
	@Override
	public void onSuccess(String first, String second) {
		add("success:" + first + "," + second);
	}
	
	@Override
	public void onSuccess(boolean isAd, VideoPlayResponse response) {
		add("play:" + isAd + "," + response.getType() + "," + response.getUrl());
	}
	
	/**
	 * Serves both UploadListener and SubmitListener, so their progress entries look the same.
	 */
	@Override
	public void onProgress(int progress) {
		add("progress:" + progress);
	}
	
	@Override
	public void onProgress(String fileName, int progress) {
		add("progress:" + fileName + "," + progress);
	}
}
