/*
 * Decodes a data reply from the server and dispatches it by the command code it carries. The
 * packet holds a two-byte status, a two-byte command and then a JSON text body. A failed status or
 * any parse error goes to the task's listener through postError. Successful bodies update
 * PreferenceStore entries and notify the listener, which is cast to a different callback type for
 * each command code. The session and context are kept from execute so that clear can remove this
 * task from TaskManagePool.
 */
package j;

import android.content.Context;
import android.text.TextUtils;

import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.SubmitListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.VideoPlayListener;
import com.bmob.utils.BmobLog;

import config.PreferenceStore;

import model.DeveloperConfig;
import model.NetworkIpResponse;
import model.SubmitResponse;
import model.ThumbnailResponse;
import model.VideoPlayResponse;

import net.Channel;

import org.json.JSONObject;

import packet.Session;

import protocol.CipherType;
import protocol.SdkError;

import task.TaskHandle;
import task.TaskManagePool;

import util.ByteUtil;

/**
 * 此Command是获取服务端返回的数据,进行解析并执行接下来的指令   
 */
public class GetDataCommand extends BaseCommand {
	
	/**
	 * Kept only so clear can reach TaskManagePool after execute has run.
	 */
	private Context context;
	private Session session;
	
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
		session = handle.getSession();
		this.context = context;
		// A null session leaves the command doing nothing and notifying no one.
		if (session != null) {
			short command = 0;
			try {
				byte[] data = session.getData();
				byte[] shortBuffer = new byte[2];
				for (int i = 0; i < shortBuffer.length; i++) {
					shortBuffer[i] = data[i];// 状态码数据
				}
				// The raw two-byte status is offset by the Success code's value so it can be
				// looked up as an SdkError code.
				int state = ByteUtil.toInt(shortBuffer) + SdkError.Success.getValue();
				SdkError sdkError = SdkError.fromCode(state);
				if (sdkError != SdkError.Success) {
					BmobLog.i("CommandGetData-->状态码错误：" + state);
					postError(handle.getListener(), state, SdkError.messageOf(sdkError));
					return;
				} else {
					// 命令
					byte[] byteData = new byte[2];
					byteData[0] = data[2];
					byteData[1] = data[3];
					command = ByteUtil.toShort(byteData);
					// Body length is the packet length minus 4 header bytes; a packet shorter than
					// 4 bytes throws and ends in the parse-error path below.
					byte[] body = new byte[data.length - 2 - 2];// 2个字节是command，2个字节是状态码
					for (int i = 0; i < body.length; i++) {
						body[i] = data[i + 2 + 2];
					}
					String c = ByteUtil.toText(body);
					JSONObject json = new JSONObject(c);
					// One store instance is shared by every branch; later branches read values
					// that command 0 wrote, such as userDns.
					PreferenceStore store = new PreferenceStore(context);
					if (command == 0) {// 获取开发者配置信息
						BmobLog.i("CommandGetData0---->获取开发者配置信息:" + c);
						DeveloperConfig response = new DeveloperConfig(json);
						store.putString("userDns", response.getDns());
						store.putString("userFileLimit", String.valueOf(response.getFileLimit()));
						// Scale models are saved as a single comma-joined string, so readers must
						// split on commas.
						store.putString("userScaleModels", TextUtils.join(",", response.getScaleModels()));
						// Command 3 later overwrites this same key with a locally measured clock
						// offset.
						store.putLong("server_interval", response.getServerInterval());
						
						CommonListener listener = (CommonListener) handle.getListener();
						if (listener != null) {
							listener.onSuccess();
						}
					} else if (command == 1) {// 文件缩略
						BmobLog.i("CommandGetData1---->请求缩略图生成请求返回：" + c);
						final ThumbnailListener listener = (ThumbnailListener) handle.getListener();
						ThumbnailResponse response = new ThumbnailResponse(json);
						// 生成缩略图成功
						byte flag = response.getFlag();
						// Flag 1 means the thumbnail is ready and 0 means the task failed; any
						// other flag notifies nobody.
						if (flag == 1) {
							String un = response.getThumbnailName();
							String dns = store.getValue("userDns", "");
							// The thumbnail URL is the stored userDns prefix from command 0
							// followed directly by the returned name, with no separator added.
							final String thumbPath = dns + un;
							final String localPath = response.getLocalPath();
							postResponse(new Runnable() {
								@Override
								public final void run() {
									if (listener != null) {
										listener.onSuccess(localPath, thumbPath);
									}
								}
							});
						} else if (flag == 0) {
							postError(listener, SdkError.SDK_ERROR_THUMBNAIL_SUMBIT_TASK_FAIL.getValue(), SdkError.messageOf(SdkError.SDK_ERROR_THUMBNAIL_SUMBIT_TASK_FAIL));
						}
					} else if (command == 2) {// 执行上报
						BmobLog.i("CommandGetData2---->执行上报请求返回：" + c);
						CommonListener listener = (CommonListener) handle.getListener();
						// Here the listener is called directly on this thread, not posted to the
						// main thread.
						int r = json.getInt("r");
						if (r == 1) {
							listener.onSuccess();
						} else {
							listener.onError(SdkError.SDK_ERROR_REPORT_FAIL.getValue(), SdkError.messageOf(SdkError.SDK_ERROR_REPORT_FAIL));
						}
					} else if (command == 3) {// 获取外网IP
						BmobLog.i("CommandGetData3---->获取外网IP请求返回：" + c);
						NetworkIpResponse response = new NetworkIpResponse(json);
						String ip = response.getIp();//拿到外网Ip
						long serverTime = response.getServerTime();//拿到服务器时间戳
						long currentTime = System.currentTimeMillis() / 1000L;
						// Offset in seconds, local minus server: a local time of 1000 and a server
						// time of 990 store 10.
						long difference = currentTime- serverTime;
						store.putString("network_ip", ip);
						store.putLong("server_interval", difference); //储存服务器时间差
						CommandListener listener = (CommandListener) handle.getListener();
						listener.onSuccess(ip);//回调给开发者
					} else if (command == 4) {// 提交切片任务请求返回
						BmobLog.i("CommandGetData4---->提交切片任务请求返回：" + c);
						final SubmitListener listener = (SubmitListener) handle.getListener();
						SubmitResponse response = new SubmitResponse(json);
						final byte flag = response.getFlag();
						final byte progress = response.getProgress();
						// Flag 1 only logs, 9 reports progress, 3 delivers the finished URL, and
						// any other flag is mapped to a submit error code and message.
						if (flag == 1) {
							BmobLog.i("CommandGetData4---->切片任务提交成功，正在执行中...");
						} else if (flag == 9) {
							postResponse(new Runnable() {
								@Override
								public final void run() {
									if (listener != null) {
										listener.onProgress(progress);
									}
								}
							});
						} else if (flag == 3) {
							final String url = response.getUrl();
							postResponse(new Runnable() {
								@Override
								public final void run() {
									if (listener != null) {
										listener.onSuccess(url);
									}
								}
							});
						} else {
							postError(listener, SdkError.getSubmitErrorCode(flag), SdkError.getSubmitErrorMessage(flag));
						}
					} else if (command == 5) {// 转换播放地址并获取广告链接的请求返回
						BmobLog.i("CommandGetData5---->转换播放地址并获取广告链接的请求返回：" + c);
						final VideoPlayListener listener = (VideoPlayListener) handle.getListener();
						VideoPlayResponse response = new VideoPlayResponse(json);
						// Decoding uses this command's own command code and cipher type from the
						// session.
						VideoPlayResponse decoded = response.decode(getCommand(), getCipherType());
						byte rType = decoded.getType();
						// Types 0 and 1 both count as success and pass the decoded response on;
						// type 2 is a conversion error; other types notify nobody.
						if (rType == 0) {
							postVideoPlaySuccess(listener, decoded);
						} else if (rType == 1) {
							postVideoPlaySuccess(listener, decoded);
						} else if (rType == 2) {
							postError(listener, SdkError.SDK_ERROR_VIDEO_PLAY_CONVERT_FAIL.getValue(), SdkError.messageOf(SdkError.SDK_ERROR_VIDEO_PLAY_CONVERT_FAIL));
						}
					} else if (command == 6) {// 提交播放的统计信息的请求返回
						BmobLog.i("CommandGetData4---->提交播放的统计信息的请求返回：" + c);
					}
					// Reached for every command code, including 6 and unknown codes, which only
					// log or do nothing.
					finished = true;
					return;
				}
			} catch (Exception e) {
				// The command value logged is 0 if the failure happened before the command bytes
				// were read; a listener of the wrong type also lands here as a ClassCastException.
				BmobLog.i("CommandGetData(" + command + ")解析返回的数据出错：" + e);
				postError(handle.getListener(), SdkError.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
			}
		}
	}
	
	@Override
	public final boolean isFinished() {
		// Returns false regardless of the finished flag set in execute.
		return false;
	}
	
	/**
	 * 不需要释放通道连接
	 */
	@Override
	public final void release() {}
	
	@Override
	public final void clear() {
		// Relies on execute having set session; the task is keyed by command code and cipher type.
		TaskManagePool.getInstance(context).removeTask(getCommand(), getCipherType());
	}
}
