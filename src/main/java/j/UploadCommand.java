/*
 * Drives a chunked file upload over an open channel. A handshake reply, command 0, gives a sign
 * that selects a fresh start, a resume from a saved index, a single-block send, or immediate
 * completion. Later replies carry the block index to continue from, or the final stored name.
 * Blocks are read from the shared UploadTask singleton and written as OutgoingPackets, with
 * progress posted to the main thread. Finishing stores the URL, marks the task finished and
 * removes it from TaskManagePool.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.BmobLog;

import config.PreferenceStore;

import java.nio.ByteBuffer;

import model.UploadRequest;
import model.UploadResponse;

import net.Channel;

import org.json.JSONException;
import org.json.JSONObject;

import packet.OutgoingPacket;
import packet.Session;

import protocol.CipherType;
import protocol.CommandType;
import protocol.SdkError;

import task.TaskHandle;
import task.TaskManagePool;
import task.TaskState;

import upload.UploadTask;

import util.ByteUtil;

public class UploadCommand extends BaseCommand {
	private Context context;
	private Channel channel;
	private TaskHandle taskHandle;
	private Session session;

	private UploadRequest uploadRequest;
	private UploadTask uploadTask;
	private UploadListener uploadListener;

	@Override
	public final int getCommand() {
		return session.getCommand();
	}
	
	@Override
	public final CipherType getCipherType() {
		return session.getCipherType();
	}
	
	@Override
	public final void execute(Context context, Channel channel, TaskHandle handle) {
		this.context = context;
		this.taskHandle = handle;
		session = handle.getSession();
		uploadTask = UploadTask.getInstance(context);
		this.channel = channel;
		uploadListener = (UploadListener) handle.getListener();
		uploadRequest = (UploadRequest) handle.getRequest();
		uploadTask.setRequest(uploadRequest);
		
		// 解析服务器返回的数据包
		try {
			byte[] data = session.getData();
			byte[] shortBuffer = new byte[2];
			for (int i = 0; i < shortBuffer.length; i++) {
				shortBuffer[i] = data[i];// 状态码数据
			}
			// In this packet the command is a single byte at offset 2, unlike the two-byte command
			// used by GetDataCommand.
			byte command = data[2];// 命令
			int state = ByteUtil.toInt(shortBuffer) + SdkError.Success.getValue();
			SdkError sdkError = SdkError.fromCode(state);
			if (sdkError != SdkError.Success) {
				BmobLog.i("CommandUpload-->状态码错误：" + state);
				postError(uploadListener, state, SdkError.messageOf(sdkError));
				return;
			} else {
				if (command == 0) {// 命令为0表示是文件握手返回的数据，其他是分块上传返回的数据
					// Handshake body starts at byte 3 and fills the rest of the packet.
					byte[] body = new byte[data.length - 1 - 2];// 1个字节是命令，2个字节是状态码
					for (int i = 0; i < body.length; i++) {
						body[i] = data[i + 1 + 2];
					}
					
					String c = ByteUtil.toText(body);
					BmobLog.i("CommandUpload-->接收到的文件握手返回：" + c);
					UploadResponse response = new UploadResponse(new JSONObject(c));
					// 更新当前数据的sign信息
					uploadTask.setResponse(response);
					// The response must be set and the task prepared before startUpload reads
					// resume indexes and block data.
					uploadTask.prepare();
					startUpload(response);
					return;
				} else {//分块上传返回的数据
					handleResponse(data);
					return;
				}
			}
		} catch (Exception e) {
			BmobLog.i("CommandUpload-->解析数据包错误：" + e);
			postError(uploadListener, SdkError.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
			return;
		}
	}
	
	@Override
	public final boolean isFinished() {
		return finished;
	}
	
	/**
	 * 上传不需要释放通道连接对象
	 */
	@Override
	public final void release() {}
	
	@Override
	public final void clear() {}

	/** 握手返回的sign，用来判断上传的类型 */
	private int commandSign = 0;
	/**
	 * Set true when a block write fails or throws; it ends the block loops.
	 */
	private boolean aborted = false;

	private void startUpload(UploadResponse response) {
		// 更新状态
		taskHandle.setState(TaskState.UPLOADING);
		int index = 0;
		commandSign = response.getSign();
		if (commandSign == CommandType.SIGN_NEW) {
			index = 0;
		} else if (commandSign == CommandType.SIGN_RESUME) {
			index = uploadTask.getResumeIndex();
		} else if (commandSign == CommandType.SIGN_SINGLE) {
			index = uploadTask.getResumeIndex();
		}

		if (commandSign == 0 || commandSign == CommandType.SIGN_NEW || commandSign == CommandType.SIGN_RESUME) {
			// Writes consecutive blocks from the starting index until a write fails or UploadTask
			// reports it has stopped; the loop has no other exit, so stopping depends on
			// UploadTask.
			while (!aborted) {
				if (uploadTask.isStopped()) {// 任务是否正常退出
					return;
				}
				uploadBlock(false, index);
				index++;
			}
		} else if (commandSign == CommandType.SIGN_SINGLE) {
			uploadBlock(true, index);
		} else if (commandSign == CommandType.SIGN_COMPLETED) {
			// Already-complete upload: the URL is the stored userDns prefix joined directly to the
			// returned name.
			String unName = response.getUrl();
			PreferenceStore store = new PreferenceStore(context);
			String dns = store.getValue("userDns", "");
			String dnsPath = dns + unName;
			postUploadSuccess(uploadListener, uploadTask.getFileName(), dnsPath);
			finish(dnsPath);
		}
	}
	
	private void handleResponse(byte[] responseData) {
		// In block replies the command sits at byte 3, after the two status bytes and the leading
		// command byte at offset 2.
		byte command = responseData[3];
		// 获取上次上传到的位置
		int tLen = 0;
		int indexType = uploadTask.getFileInfo().getIndexType();
		// Index type 0 means a 2-byte index and 1 a 4-byte index; any other type reads zero bytes.
		if (indexType == 0) {
			tLen = 2;
		} else if (indexType == 1) {
			tLen = 4;
		}
		byte[] lastPos = new byte[tLen];
		for (int i = 0; i < lastPos.length; i++) {
			lastPos[i] = responseData[i + 4];
		}
		// The decoded index is where uploading continues, e.g. with a 4-byte index taken from
		// bytes 4 to 7.
		int index = ByteUtil.toInt(lastPos);
		
		if (command == 0 || command == CommandType.SIGN_NEW || command == CommandType.SIGN_RESUME) {
			while (!aborted) {
				if (uploadTask.isStopped()) {// 任务是否正常退出
					return;
				}
				uploadBlock(false, index);
				index++;
			}
		} else if (command == CommandType.SIGN_SINGLE) {
			uploadBlock(true, index);
		} else if (command == CommandType.SIGN_COMPLETED) {
			// The completion body follows the index field: with a 4-byte index it starts at byte
			// 8.
			byte[] body = new byte[responseData.length - 2 - 1 - 1 - lastPos.length];
			for (int i = 0; i < body.length; i++) {
				body[i] = responseData[i + 2 + 1 + 1 + lastPos.length];
			}
			
			String c = ByteUtil.toText(body);
			try {
				JSONObject json = new JSONObject(c);
				String unName = json.getString("un");
				PreferenceStore store = new PreferenceStore(context);
				String dns = store.getValue("userDns", "");
				String dnsPath = dns + unName;
				postUploadSuccess(uploadListener, uploadTask.getFileName(), dnsPath);
				finish(dnsPath);
			} catch (JSONException e) {
				e.printStackTrace();
				// A bad completion body marks the task as errored and is reported as a parse
				// exception.
				taskHandle.setState(TaskState.ERROR);
				postError(uploadListener, SdkError.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
			}
		}
	}

	/**
	 * When onceUpload is true, the block is sent and progress posted, but the block is not marked
	 * as uploaded.
	 */
	private void uploadBlock(boolean onceUpload, int index) {
		try {
			byte[] dataBuffer = uploadTask.getBlockData(index);
			// Each block is wrapped with this session's command code and cipher type.
			ByteBuffer buff = new OutgoingPacket((short) getCommand(), getCipherType(), dataBuffer).toByteBuffer();
			if (channel != null && channel.isOpen()) {
				channel.write(buff);
				
				// 刷新进度
				final UploadListener listener = uploadListener;
				// Progress is computed on this thread and captured, so the posted runnable only
				// delivers it.
				final int progress = uploadTask.getProgress(index);
				postResponse(new Runnable() {
					@Override
					public final void run() {
						if (listener != null) {
							listener.onProgress(progress);
						}
					}
				});
				
				if (!onceUpload) {
					uploadTask.markBlockUploaded(index);// 将此块数据标志为上传成功
					aborted = false;
				}
			} else {
				// A closed or missing channel stops the loops, marks the task as errored and
				// reports a socket failure.
				aborted = true;
				taskHandle.setState(TaskState.ERROR);
				postError(uploadListener, SdkError.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(), SdkError.messageOf(SdkError.SDK_ERROR_CONNECT_SOCKET_FAIL));
			}
			// Reached only after a successful wrap; if building the packet throws, the catch below
			// handles it.
			buff.clear();
		} catch (Exception e) {
			aborted = true;
			taskHandle.setState(TaskState.ERROR);
			postError(uploadListener, SdkError.SDK_ERROR_UPLOADING_EXCEPTION.getValue(), SdkError.messageOf(SdkError.SDK_ERROR_UPLOADING_EXCEPTION));
		}
	}

	/** 一个文件指令结束 */
	private void finish(String dnsPath) {
		// The URL is stored on the task before it is removed from the pool, so the task keeps its
		// result.
		uploadTask.setFileUrl(dnsPath);
		finished = true;
		taskHandle.setState(TaskState.FINISHED);
		TaskManagePool.getInstance(context).removeTask(getCommand(), getCipherType());
	}
}
