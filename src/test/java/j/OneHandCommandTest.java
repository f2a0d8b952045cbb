/*
 * Tests the handshake command in two ways. First it runs end to end through UploadExample against
 * a local FileServiceStub. Then it executes single handshake replies directly and checks the
 * failure code each one reports.
 */
package j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import config.PreferenceStore;

import example.UploadExample;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import net.Channel;
import net.Connector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import packet.Session;

import protocol.CipherType;

import stub.FileServiceStub;

import task.TaskHandle;

import upload.UploadTask;

@RunWith(RobolectricTestRunner.class)
public class OneHandCommandTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	
	@Test
	public void handshakeFetchesConfigThenUploads() throws Exception {
		File storage = folder.newFolder();
		File file = folder.newFile("a.bin");
		// Three full blocks plus 10 bytes make 4 blocks, with a short last block.
		byte[] bytes = new byte[3 * UploadTask.BLOCK_SIZE + 10];
		// A fixed seed makes the file content repeatable.
		new Random(1).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		Recorder result = UploadExample.run(context, storage, file.getPath());
		// The test expects the stub to report the storage folder URI as dns, so the upload URL is
		// that URI followed by a.bin.
		String dns = storage.toURI().toString();
		assertEquals(dns, new PreferenceStore(context).getValue("userDns", ""));
		assertTrue(result.calls.contains("progress:100"));
		assertTrue(result.calls.contains("success:a.bin," + dns + "a.bin"));
		// The stored copy must equal the source byte for byte.
		assertArrayEquals(bytes, Files.readAllBytes(new File(storage, "a.bin").toPath()));
	}
	
	/** 像ChannelReader一样执行一个握手返回 */
	private String run(byte[] data, Channel channel) {
		Recorder listener = new Recorder();
		// Command 9 is used directly, without registering the handle in the pool.
		TaskHandle handle = new TaskHandle(9, CipherType.ONE_HAND, "", listener);
		handle.setSession(new Session(9, CipherType.ONE_HAND, data));
		new OneHandCommand().execute(context, channel, handle);
		// The calls are joined with semicolons so each check compares a single string.
		return String.join(";", listener.calls);
	}
	
	@Test
	public void handshakeErrors() throws Exception {
		// The test expects the two-byte status 7 to surface through onOneHands as 30007.
		assertEquals("hands:30007 play address conversion failed", run(new byte[] {0, 7}, null));
		new PreferenceStore(context).putString("appKey", "rightKey");
		// A reply built for a different appKey than the stored rightKey fails with 30001.
		assertTrue(run(FileServiceStub.handshakeReply("wrongKey", "localhost", 1), null).startsWith("hands:30001 "));
		// Job Server拒绝连接
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// A backlog of 1 lets the next socket connect while the server is still open, even though
		// nothing accepts it.
		ServerSocket closed = new ServerSocket(0, 1, loopback);
		Channel channel = new Channel(new Connector(), new Socket(loopback, closed.getLocalPort()));
		// Closing the server makes its port refuse new connections, while the channel opened above
		// already exists.
		closed.close();
		byte[] reply = FileServiceStub.handshakeReply("rightKey", loopback.getHostAddress(), closed.getLocalPort());
		// The reply points the job server at the closed port, so connecting there fails with
		// 30003.
		assertEquals("hands:30003 job server connection failed", run(reply, channel));
	}
}
