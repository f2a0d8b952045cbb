/*
 * Default command behaviour, plus helpers that deliver listener callbacks on the Android main
 * thread. Subclasses parse a reply in execute on the calling thread. They report results through
 * postUploadSuccess, postVideoPlaySuccess or postError, each of which posts a Runnable via
 * postResponse and skips a null listener.
 */
package j;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.callback.VideoPlayListener;

import model.VideoPlayResponse;

import net.Channel;

import protocol.CipherType;

import task.TaskHandle;

/**
 * command基类
 */
public class BaseCommand implements Command {
	/**
	 * Volatile so that a value a worker thread sets during execute is visible to another thread
	 * calling isFinished.
	 */
	protected volatile boolean finished = false;
	
	/**
	 * 返回命令，默认为0
	 */
	@Override
	public int getCommand() {
		return 0;
	}
	
	
	public CipherType getCipherType() {
		return null;
	}
	
	/**
	 * 执行命令
	 */
	@Override
	public void execute(Context context, Channel channel, TaskHandle handle) {}
	
	/**
	 * 判断命令是否都完成
	 */
	@Override
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * 释放通道的连接资源
	 */
	public void release() {}
	
	/**
	 * 释放引用此类的内存资源
	 */
	@Override
	public void clear() {}
	
	/** 子线程转到主线程 */
	public static void postResponse(Runnable runnable) {
		// A new main-looper Handler is created per call, so the runnable runs later on the UI
		// thread, never inline on the caller's thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
	
	/** 上传成功 */
	public final void postUploadSuccess(
			final UploadListener listener, final String fileName, final String fileUrl){
		postResponse(new Runnable() {
			@Override
			public final void run() {
				if (listener != null) {
					// Progress is forced to 100 before onSuccess, so listeners see completion even
					// if the last block update was lower.
					listener.onProgress(100);
					listener.onSuccess(fileName, fileUrl);
				}
			}
		});
	}
	
	/** 视频播放路径转换成功 */
	public final void postVideoPlaySuccess(
			final VideoPlayListener listener, final VideoPlayResponse response){
		postResponse(new Runnable() {
			@Override
			public final void run() {
				if (listener != null) {
					listener.onSuccess(false, response);
				}
			}
		});
	}
	
	/** 当出现错误的处理 */
	public final void postError(
			final BaseListener listener, final int statuscode, final String errormsg){
		postResponse(new Runnable() {
			@Override
			public final void run() {
				if (listener != null) {
					listener.onError(statuscode, errormsg);
				}
			}
		});
	}
}
