/*
 * Tests GetDataCommand one reply at a time, without a socket, and checks both the Recorder's calls
 * and the stored preferences. Each reply body is a 2-byte status, a 2-byte command and then JSON
 * text. The tests pair each command with a reply kind: 0 config, 1 thumbnail, 2 report, 3 external
 * IP and server time, 4 slice task, 5 play address, 6 play statistics.
 */
package j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import config.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import packet.Session;

import protocol.CipherType;

import task.TaskHandle;

@RunWith(RobolectricTestRunner.class)
public class GetDataCommandTest {
	private final Context context = RuntimeEnvironment.getApplication();
	
	/** 像ChannelReader一样执行一个GET_DATA返回，返回监听收到的回调 */
	private List<String> run(int status, int command, String json) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		out.writeShort(status);
		out.writeShort(command);
		out.write(json.getBytes(StandardCharsets.UTF_8));
		Recorder listener = new Recorder();
		// The handle is never added to the pool; the command works on it directly.
		TaskHandle handle = new TaskHandle(command, CipherType.GET_DATA, null, listener);
		handle.setSession(new Session(command, CipherType.GET_DATA, data.toByteArray()));
		// Because the channel is null, these replies must be handled without writing to a socket.
		new GetDataCommand().execute(context, null, handle);
		// Drains the main looper so callbacks posted there are recorded before the list is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return listener.calls;
	}
	
	@Test
	public void configIsStored() throws Exception {
		// A config reply gives a single success, and its fields are then checked in the store.
		assertEquals(Arrays.asList("success"), run(0, 0, "{\"dns\":\"http://d/\",\"fileLimit\":5,\"scaleModels\":[\"a\",\"b\"],\"serverInterval\":7}"));
		PreferenceStore store = new PreferenceStore(context);
		assertEquals("http://d/", store.getValue("userDns", ""));
		// Config values are stored as strings: fileLimit 5 becomes "5", and the model list becomes
		// "a,b".
		assertEquals("5", store.getValue("userFileLimit", ""));
		assertEquals("a,b", store.getValue("userScaleModels", ""));
		// serverInterval is stored as a long under its own key and read through SharedPreferences,
		// because PreferenceStore has no long getter.
		assertEquals(7, context.getSharedPreferences("btp_config", 0).getLong("server_interval", 0));
	}
	
	@Test
	public void thumbnailUrlIsDnsPlusName() throws Exception {
		new PreferenceStore(context).putString("userDns", "http://d/");
		assertEquals(Arrays.asList("success:/l.jpg,http://d/t.jpg"), run(0, 1, "{\"flag\":1,\"un\":\"t.jpg\",\"localPath\":\"/l.jpg\"}"));
	}
	
	@Test
	public void reportSucceeds() throws Exception {
		// A report with r equal to 1 counts as success.
		assertEquals(Arrays.asList("success"), run(0, 2, "{\"r\":1}"));
	}
	
	@Test
	public void externalIpAndClockDifferenceAreStored() throws Exception {
		// Puts the server clock 100 seconds behind; the stored difference may reach 102 if seconds
		// pass while the test runs.
		long time = System.currentTimeMillis() / 1000L - 100;
		assertEquals(Arrays.asList("success:1.2.3.4"), run(0, 3, "{\"ip\":\"1.2.3.4\",\"time\":" + time + "}"));
		SharedPreferences preferences = context.getSharedPreferences("btp_config", 0);
		assertEquals("1.2.3.4", preferences.getString("network_ip", ""));
		long difference = preferences.getLong("server_interval", 0);
		assertTrue(difference >= 100 && difference <= 102);
	}
	
	@Test
	public void sliceTaskGivesProgressThenUrl() throws Exception {
		// Flag 1 gives no callback, flag 9 reports progress, and flag 3 delivers the URL.
		assertEquals(Arrays.asList(), run(0, 4, "{\"flag\":1}"));
		assertEquals(Arrays.asList("progress:40"), run(0, 4, "{\"flag\":9,\"progress\":40}"));
		assertEquals(Arrays.asList("success:http://v/1.m3u8"), run(0, 4, "{\"flag\":3,\"url\":\"http://v/1.m3u8\"}"));
	}
	
	@Test
	public void playAddressIsDecoded() throws Exception {
		String url = Base64.getEncoder().encodeToString("http://v/2.mp4".getBytes(StandardCharsets.UTF_8));
		// The play URL arrives Base64-encoded and must reach the listener decoded, with isAd false
		// and type 1.
		assertEquals(Arrays.asList("play:false,1,http://v/2.mp4"), run(0, 5, "{\"type\":1,\"url\":\"" + url + "\"}"));
	}
	
	@Test
	public void playStatisticsAreOnlyLogged() throws Exception {
		// Play statistics produce no callback at all.
		assertEquals(Arrays.asList(), run(0, 6, "{}"));
	}
	
	@Test
	public void failingRepliesGiveErrors() throws Exception {
		// Thumbnail flag 0 fails with 30005.
		assertEquals(Arrays.asList("error:30005 thumbnail task failed"), run(0, 1, "{\"flag\":0}"));
		// A report with r equal to 0 fails with 30006.
		assertEquals(Arrays.asList("error:30006 report failed"), run(0, 2, "{\"r\":0}"));
		// Slice flag 2 gives 30102, which is 30100 plus the flag.
		assertEquals(Arrays.asList("error:30102 slicing failed"), run(0, 4, "{\"flag\":2}"));
		// Play type 2 with an empty url fails with 30007.
		assertEquals(Arrays.asList("error:30007 play address conversion failed"), run(0, 5, "{\"type\":2,\"url\":\"\"}"));
		// A non-zero status gives a parse error even though the JSON is well formed.
		assertEquals(Arrays.asList("error:30001 parse error"), run(1, 3, "{\"ip\":\"1.2.3.4\"}"));
	}
}
