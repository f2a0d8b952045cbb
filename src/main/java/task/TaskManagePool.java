/*
 * Process-wide registry of pending tasks, which ChannelReader queries for every incoming packet.
 * Tasks are added before their request is sent and stay until removeTask. Alongside the map it
 * keeps currentTask, which is cleared only when that same task is removed.
 */
package task;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import model.OneHandResponse;

import protocol.CipherType;

/** 任务池，以(command, 加密类型)为键 */
public class TaskManagePool {
	private static TaskManagePool instance;
	private final Map<String, TaskHandle> tasks = new ConcurrentHashMap<String, TaskHandle>();
	private volatile TaskHandle currentTask;
	
	/**
	 * Lazy singleton created under the class lock, so concurrent first calls share one pool.
	 */
	public static synchronized TaskManagePool getInstance(Context context) {
		if (instance == null) {
			instance = new TaskManagePool();
		}
		return instance;
	}
	
	private static String key(int command, CipherType cipherType) {
		// Command 1 with UPLOAD gives the key "1:UPLOAD".
		return command + ":" + cipherType;
	}
	
	/** 握手任务以外的任务成为当前任务 */
	public synchronized void addTask(TaskHandle handle) {
		// An existing key is replaced, so two pending tasks need different commands; the example's
		// two handshakes use 0 and 1 for this reason.
		tasks.put(key(handle.getCommand(), handle.getCipherType()), handle);
		if (handle.getCipherType() != CipherType.ONE_HAND) {
			currentTask = handle;
		}
	}
	
	public TaskHandle getTask(int command, CipherType cipherType) {
		return tasks.get(key(command, cipherType));
	}
	
	public TaskHandle getCurrentTask() {
		return currentTask;
	}
	
	public synchronized void removeTask(int command, CipherType cipherType) {
		// currentTask is cleared only when the removed handle is that same object; a missing key
		// leaves a non-null current task in place.
		if (tasks.remove(key(command, cipherType)) == currentTask) {
			currentTask = null;
		}
	}
	
	/** 创建获取开发者配置的任务 */
	public TaskHandle createTask(OneHandResponse response, ShakeHandListener listener) {
		// Uses command 0 with GET_DATA and makes the handshake reply the request body; addTask
		// then makes it the current task.
		TaskHandle handle = new TaskHandle(0, CipherType.GET_DATA, response, listener);
		addTask(handle);
		return handle;
	}
}
