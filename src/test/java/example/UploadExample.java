/*
 * Example under Robolectric that uploads a file to a local FileServiceStub and prints every
 * recorded callback. run stores an appKey, handshakes with command 0 and waits for the config
 * task's success. It then registers an UPLOAD task, handshakes again with command 1 and waits for
 * the upload's success. One Recorder listens to every task, so an early error or hands entry ends
 * either wait.
 */
package example;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;

import config.PreferenceStore;

import j.Recorder;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import model.UploadRequest;

import net.Channel;
import net.Connector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.CipherType;

import reader.ChannelReader;

import stub.FileServiceStub;

import task.TaskHandle;
import task.TaskManagePool;

/** 示例：向替身服务器上传 -Dfile 指定的文件 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
	@Test
	public void upload() throws Exception {
		// Temporary folder where the stub places uploaded files; the tests compare its contents
		// with the source file.
		File storage = Files.createTempDirectory("storage").toFile();
		// The path comes from the file system property, for example -Dfile=a.bin; without that
		// property the path is null.
		Recorder result = run(RuntimeEnvironment.getApplication(), storage, System.getProperty("file"));
		for (String call : result.calls) {
			System.out.println(call);
		}
	}
	
	/** 应用的步骤：握手取得配置，再添加上传任务并握手 */
	public static Recorder run(Context context, File storage, String path) throws Exception {
		String appKey = "exampleAppKey";
		FileServiceStub server = new FileServiceStub(appKey, storage);
		PreferenceStore store = new PreferenceStore(context);
		// The appKey is stored so the handshake reply can be checked against it, as the wrong-key
		// test shows.
		store.putString("appKey", appKey);
		Recorder result = new Recorder();
		handshake(context, server.getPort(), 0, result);
		// await also returns on error or hands entries, so anything other than plain success means
		// the handshake or config step failed.
		if (!result.await("success").equals("success")) {
			return result;
		}
		System.out.println("dns: " + store.getValue("userDns", ""));
		// Registered before the second handshake starts; as a non-handshake task it becomes the
		// pool's current task.
		TaskManagePool.getInstance(context).addTask(new TaskHandle(1, CipherType.UPLOAD, new UploadRequest(path), result));
		// 每次握手用不同的command，上一次的握手任务可能还未清除
		handshake(context, server.getPort(), 1, result);
		// The final upload success is recorded as "success:" followed by the file name and URL.
		result.await("success:");
		return result;
	}
	
	/** 添加握手任务，连接服务器，发送请求并读取返回 */
	public static void handshake(Context context, int port, int command, ShakeHandListener listener) {
		// The request is the empty string, so the handshake packet carries an empty body.
		TaskHandle handle = new TaskHandle(command, CipherType.ONE_HAND, "", listener);
		TaskManagePool.getInstance(context).addTask(handle);
		new Connector().connect(InetAddress.getLoopbackAddress().getHostAddress(), port, (error, channel) -> {
			// The request is written before the reader thread starts; the socket buffers any reply
			// until it is read.
			channel.write(handle.getRequestData());
			channel.setReader(new ChannelReader(context, (Channel) channel));
		});
	}
}
