/*
 * 替身：文件服务（无法获得）的回环服务器。ONE_HAND 答本服务器的加密地址，GET_DATA 0 答配置
 * （dns 为存储目录的 file: URL），UPLOAD 把各块存入存储目录，收齐后答 SIGN_COMPLETED。
 */
package stub;

import com.bmob.utils.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import protocol.CommandType;

import upload.FileInfo;
import upload.UploadTask;

public class FileServiceStub implements Runnable {
	private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
	private final String appKey;
	private final File storage;
	private final ServerSocket server;
	
	public FileServiceStub(String appKey, File storage) throws IOException {
		this.appKey = appKey;
		this.storage = storage;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}
	
	public int getPort() {
		return server.getLocalPort();
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {}
	}
	
	/** 握手返回：状态、跳过的字节、16字节AES密钥、AES(DES(地址JSON)) */
	public static byte[] handshakeReply(String appKey, String host, int port) throws Exception {
		byte[] key16 = new byte[16];
		new SecureRandom().nextBytes(key16);
		byte[] key8 = Arrays.copyOf(new InetSocketAddress(NetUtils.getIpAddress(true), 0).getAddress().getAddress(), 8);
		System.arraycopy(appKey.getBytes(StandardCharsets.UTF_8), 0, key8, 4, 4);
		byte[] json = ("{\"host\":\"" + host + "\",\"port\":" + port + "}").getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(new byte[3]);
		reply.write(key16);
		reply.write(encrypt(encrypt(json, key8, "DES"), key16, "AES"));
		return reply.toByteArray();
	}
	
	private static byte[] encrypt(byte[] data, byte[] key, String type) throws Exception {
		Cipher cipher = Cipher.getInstance(type + "/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, type));
		return cipher.doFinal(data);
	}
	
	private void serve(Socket socket) {
		RandomAccessFile file = null;
		String name = null;
		long size = 0, received = 0;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int length = in.readInt();
				short command = in.readShort();
				byte type = in.readByte();
				byte[] data = new byte[length - 3];
				in.readFully(data);
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				DataOutputStream r = new DataOutputStream(reply);
				if (type == 0) {// ONE_HAND
					r.write(handshakeReply(appKey, HOST, getPort()));
				} else if (type == 1 && command == 0) {// GET_DATA 0：配置
					r.writeShort(0);
					r.writeShort(command);
					r.write(("{\"dns\":" + JSONObject.quote(storage.toURI().toString()) + "}").getBytes(StandardCharsets.UTF_8));
				} else if (type == 2 && file == null) {// UPLOAD 文件握手
					JSONObject request = new JSONObject(new String(data, StandardCharsets.UTF_8));
					name = request.getString("name");
					size = request.getLong("size");
					received = 0;
					file = new RandomAccessFile(new File(storage, name), "rw");
					file.setLength(0);
					r.writeShort(0);
					r.writeByte(0);
					r.write("{\"sign\":1,\"url\":\"\"}".getBytes(StandardCharsets.UTF_8));
				} else if (type == 2) {// UPLOAD 分块：序号 + 数据
					int indexLength = new FileInfo(size, UploadTask.BLOCK_SIZE).getIndexType() == 0 ? 2 : 4;
					ByteBuffer block = ByteBuffer.wrap(data);
					int index = indexLength == 2 ? block.getShort() & 0xffff : block.getInt();
					file.seek((long) index * UploadTask.BLOCK_SIZE);
					file.write(data, indexLength, data.length - indexLength);
					received += data.length - indexLength;
					if (received < size) {
						continue;
					}
					file.close();
					file = null;
					r.writeShort(0);
					r.writeByte(1);
					r.writeByte(CommandType.SIGN_COMPLETED);
					r.write(data, 0, indexLength);
					r.write(("{\"un\":" + JSONObject.quote(name) + "}").getBytes(StandardCharsets.UTF_8));
				} else {
					continue;
				}
				out.writeInt(3 + reply.size());
				out.writeShort(command);
				out.writeByte(type);
				reply.writeTo(out);
				out.flush();
			}
		} catch (Exception e) {// 连接结束
		}
	}
}
