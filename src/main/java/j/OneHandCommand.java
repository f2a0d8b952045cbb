/*
 * Handles the handshake reply. It checks the status, decrypts the payload to get a job server host
 * and port, connects there, closes the original channel and sends the task's request over the new
 * one. The payload is decrypted first with a 16-byte AES key carried in the packet, then with an
 * 8-byte DES key built from the device IP address and the app key. Every failure is reported
 * through the ShakeHandListener's onOneHands with an error code.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.utils.BmobLog;

import config.AppConfig;

import connect.ConnectCallback;

import crypto.CipherUtil;
import crypto.TransportMessage;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import model.OneHandResponse;

import net.Channel;
import net.ConnectedChannel;

import org.json.JSONObject;

import packet.Session;

import protocol.CipherType;
import protocol.EncryptType;
import protocol.SdkError;

import reader.ChannelReader;

import task.TaskHandle;
import task.TaskManagePool;

import util.ByteUtil;

public class OneHandCommand extends BaseCommand {
	private Session session;
	private Context context;
	private Channel channel;
	/**
	 * Package-private and held as a field so the asynchronous connect callback can report to it.
	 */
	ShakeHandListener oneHandsListener;

	@Override
	public final int getCommand() {
		return session.getCommand();
	}
	
	@Override
	public final CipherType getCipherType() {
		return session.getCipherType();
	}
	
	@Override
	public final void execute(final Context context, Channel channel, TaskHandle handle) {
		this.context = context;
		session = handle.getSession();
		this.channel = channel;
		oneHandsListener = (ShakeHandListener) handle.getListener();
		try {
			byte[] data = session.getData();
			byte[] shortBuffer = new byte[2];
			for (int i = 0; i < shortBuffer.length; i++) {
				shortBuffer[i] = data[i];// 状态码数据
			}
			// Same status decoding as the other commands: the raw two-byte value offset by the
			// Success code's value.
			int state = ByteUtil.toInt(shortBuffer) + SdkError.Success.getValue();
			SdkError sdkError = SdkError.fromCode(state);
			if (sdkError != SdkError.Success) {
				BmobLog.i("command:One hand返回错误：" + state);
				if (oneHandsListener != null) {
					oneHandsListener.onOneHands(state, SdkError.messageOf(sdkError));
				}
				return;
			} else {
				byte[] aesKey = new byte[16];
				// AES密钥
				for (int i = 0; i < aesKey.length; i++) {
					// The key starts at offset 3: two status bytes and one more byte are skipped,
					// so the key occupies bytes 3 to 18.
					aesKey[i] = data[i + 1 + 2];
				}
				// The encrypted payload runs from byte 19 to the end, so its length is the packet
				// length minus 19.
				byte[] desData = new byte[data.length - 1 - aesKey.length - 2];
				for (int i = 0; i < desData.length; i++) {
					desData[i] = data[i + 1 + aesKey.length + 2];
				}
				
				// 获取数据前一部分加密用到的用户信息
				String appKey = AppConfig.getAppKey(context);
				// 获取数据前一部分加密用到的用户IP
				String ipData = com.bmob.utils.NetUtils.getIpAddress(true);
				// Only the resolved address bytes are kept; the port argument is not used
				// afterwards.
				byte[] ipBytes = new InetSocketAddress(ipData, 100).getAddress().getAddress();
				byte[] desKey = new byte[8];
				int n = 0;
				byte[] keyBts = appKey.getBytes(StandardCharsets.UTF_8);
				// 先填入IP字节，不足8字节的部分用appKey补齐
				for (int i = 0; i < desKey.length; i++) {
					if (i < ipBytes.length) {
						desKey[i] = ipBytes[i];
					} else {
						desKey[i] = keyBts[n];
						n++;
					}
				}
				
				// 解密返回数据
				byte[] decrypted = CipherUtil.decrypt(desData, aesKey, EncryptType.AES);// 用AES解密
				// The order matters: AES is removed first and DES second.
				decrypted = CipherUtil.decrypt(decrypted, desKey, EncryptType.DES);// 用DES解密
				TransportMessage tcMsg = new TransportMessage(decrypted, null, (byte) 1);
				// 解密成功
				String str = ByteUtil.toText(tcMsg.getBody());
				JSONObject dJson = new JSONObject(str);
				final OneHandResponse shakeHand = new OneHandResponse(dJson);
				
				BmobLog.i("command:One hand解密后得到的真实数据= " + str);
				// 拿到Server返回的host和port后，创建新的client，关闭原有的Client。
				final String host = shakeHand.getHost();
				final int port = shakeHand.getPort();
				// 建立通道
				channel.getConnector().connect(host, port, new ConnectCallback() {
					@Override
					public final void onConnectResult(Exception error, ConnectedChannel channel) {
						if (error == null) {
							// Closes the original handshake channel held in the field, not the new
							// connection passed to this callback.
							release();
							BmobLog.i("command:One-->连接Job Server成功:");
							
							// 创建任务
							TaskHandle handle;
							TaskManagePool pool = TaskManagePool.getInstance(context);
							// An existing current task is reused; a new one is built from the
							// handshake response only when none exists.
							if ((handle = pool.getCurrentTask()) == null) {//之前没有任务
								handle = pool.createTask(shakeHand, oneHandsListener);
							}
							channel.write(handle.getRequestData());
							
							// 响应Job服务器读取数据请求
							channel.setReader(new ChannelReader(context, (Channel) channel));
						} else {
							BmobLog.i("command:One-->连接Job Server失败 = " + error.getMessage());
							if (oneHandsListener != null) {
								oneHandsListener.onOneHands(SdkError.SDK_ERROR_CONNECT_JOB_SERVER_FAIL.getValue(), SdkError.messageOf(SdkError.SDK_ERROR_CONNECT_JOB_SERVER_FAIL));
							}
						}
					}
				});
				return;
			}
		} catch (Exception e) {
			BmobLog.i("command:One hand：" + e);
			if (oneHandsListener != null) {
				oneHandsListener.onOneHands(SdkError.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
			}
			return;
		}
	}
	
	@Override
	public final boolean isFinished() {
		// Always true, since the handshake needs no further replies on this command.
		return true;
	}
	
	/**
	 * 关闭原有的通道连接
	 */
	@Override
	public final void release() {
		// Requires execute to have stored the channel first.
		channel.close();
	}
	
	@Override
	public final void clear() {
		TaskManagePool.getInstance(context).removeTask(getCommand(), getCipherType());
	}
}
