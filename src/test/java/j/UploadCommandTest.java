/*
 * Tests UploadCommand under Robolectric against a real loopback socket whose far end a background
 * thread drains into the received buffer. setUp writes a four-block file, opens that socket pair
 * and prepares the UploadTask instance with a request and a response. execute feeds one reply to
 * the command and then runs the main looper, where listener calls are delivered. sentBlocks closes
 * the channel and parses what arrived, so each test must call it only after its last execute.
 */
package j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import config.PreferenceStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.UploadRequest;
import model.UploadResponse;

import net.Channel;
import net.Connector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import packet.Session;

import protocol.CipherType;

import task.TaskHandle;
import task.TaskState;

import upload.UploadTask;

@RunWith(RobolectricTestRunner.class)
public class UploadCommandTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private final Recorder listener = new Recorder();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private TaskHandle handle;
	private Channel channel;
	private Thread peer;
	
	/** 4块的文件，通道的另一端保存收到的数据，上传状态从头开始 */
	@Before
	public void setUp() throws Exception {
		File file = folder.newFile("f.bin");
		// 3 * BLOCK_SIZE + 1 bytes make four blocks, the last holding one byte, so each block sent
		// moves progress by a quarter: 3 of 4 is 75.
		Files.write(file.toPath(), new byte[3 * UploadTask.BLOCK_SIZE + 1]);
		UploadRequest request = new UploadRequest(file.getPath());
		handle = new TaskHandle(5, CipherType.UPLOAD, request, listener);
		// Port 0 takes any free port; the backlog of 1 is enough for the single client socket made
		// below.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		channel = new Channel(new Connector(), new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
		// accept runs after the client Socket has connected, because the backlog has already
		// queued that connection; called earlier on this thread, accept would block forever.
		InputStream in = server.accept().getInputStream();
		peer = new Thread(() -> {
			try {
				// transferTo returns only at end of stream, that is once the channel is closed, so
				// peer.join in sentBlocks waits for every written byte.
				in.transferTo(received);
			} catch (Exception e) {}
		});
		peer.start();
		UploadTask task = UploadTask.getInstance(context);
		task.setRequest(request);
		task.setResponse(new UploadResponse(new JSONObject("{\"sign\":1}")));
		task.prepare();
	}
	
	/** 像ChannelReader一样执行一个上传返回：head的各字节，然后json */
	private void execute(String json, int... head) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int b : head) {
			data.write(b);
		}
		data.writeBytes(json.getBytes(StandardCharsets.UTF_8));
		// The session's id 5 and CipherType.UPLOAD are the same as the handle's.
		handle.setSession(new Session(5, CipherType.UPLOAD, data.toByteArray()));
		new UploadCommand().execute(context, channel, handle);
		// Listener calls are posted to the main looper, so they appear in listener.calls only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** 另一端收到的块序号 */
	private List<Integer> sentBlocks() throws Exception {
		// Closing the channel ends the peer's stream; after this the channel cannot be used for
		// another execute.
		channel.close();
		peer.join();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(received.toByteArray()));
		List<Integer> blocks = new ArrayList<Integer>();
		while (in.available() > 0) {
			// length counts the bytes after the int, so skipping 3, reading the 2-byte index and
			// skipping length - 5 lands on the next frame.
			int length = in.readInt();
			in.skipBytes(3);
			blocks.add(in.readUnsignedShort());
			in.skipBytes(length - 5);
		}
		return blocks;
	}
	
	@Test
	public void resumeSendsFromResumeIndex() throws Exception {
		// With blocks 0 and 1 already marked, the command is expected to send 2 and 3 only, giving
		// progress 75 and then 100.
		UploadTask.getInstance(context).markBlockUploaded(0);
		UploadTask.getInstance(context).markBlockUploaded(1);
		execute("{\"sign\":2}", 0, 0, 0);
		assertEquals(Arrays.asList(2, 3), sentBlocks());
		assertEquals(Arrays.asList("progress:75", "progress:100"), listener.calls);
	}
	
	@Test
	public void singleSendsOneBlockAndTheNamedOneNext() throws Exception {
		execute("{\"sign\":3}", 0, 0, 0);
		// Each reply is expected to send one block: block 0 after the first, then block 2 after
		// the second.
		execute("{}", 0, 0, 1, 3, 0, 2);
		assertEquals(Arrays.asList(0, 2), sentBlocks());
	}
	
	@Test
	public void completedAnswerSucceedsAtOnce() throws Exception {
		new PreferenceStore(context).putString("userDns", "http://d/");
		execute("{\"sign\":4,\"url\":\"u\"}", 0, 0, 0);
		assertEquals(Arrays.asList("progress:100", "success:f.bin,http://d/u"), listener.calls);
		assertEquals(Arrays.asList(), sentBlocks());
	}
	
	@Test
	public void uploadErrors() throws Exception {
		execute("{}", 0, 4, 0);
		assertEquals(Arrays.asList("error:30004 upload failed"), listener.calls);
		// With the channel closed, the next execute cannot write, which is expected to report
		// 30002 as the second call and leave the handle in ERROR.
		channel.close();
		execute("{\"sign\":1}", 0, 0, 0);
		assertEquals("error:30002 socket connection failed", listener.calls.get(1));
		assertEquals(TaskState.ERROR, handle.getState());
	}
	
	@Test
	public void downloadNoticesReachTheListenerOnTheMainThread() throws Exception {
		Thread thread = new Thread(() -> {
			BaseCommand.postResponse(new DownloadProgressRunnable(listener, "d.bin", 50));
			BaseCommand.postResponse(new DownloadSuccessRunnable(listener, "/d.bin"));
		});
		// Posting from another thread and joining it before idle checks that the notices still run
		// on the main looper, as offMainThread stays false.
		thread.start();
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("progress:d.bin,50", "success:/d.bin"), listener.calls);
		assertFalse(listener.offMainThread);
	}
}
