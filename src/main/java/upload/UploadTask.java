/*
 * Process-wide state for the file being uploaded: the request, the file handshake reply, the block
 * layout and one done flag per block. setRequest and setResponse must come before prepare, and
 * prepare must come before any block method, since it builds the FileInfo and the flags. The block
 * methods fit a loop of getResumeIndex, getBlockData and markBlockUploaded until isStopped is
 * true.
 */
package upload;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import model.UploadRequest;
import model.UploadResponse;

import protocol.CommandType;

/** 当前上传的文件及其分块状态 */
public class UploadTask {
	public static final int BLOCK_SIZE = 64 * 1024;
	private static UploadTask instance;
	private UploadRequest request;
	private UploadResponse response;
	private FileInfo fileInfo;
	private boolean[] uploaded;
	private String fileUrl;
	
	public static synchronized UploadTask getInstance(Context context) {
		if (instance == null) {
			instance = new UploadTask();
		}
		return instance;
	}
	
	public void setRequest(UploadRequest request) {
		this.request = request;
	}
	
	public void setResponse(UploadResponse response) {
		this.response = response;
	}
	
	/** 读取文件信息，新上传时从第0块开始 */
	public void prepare() {
		fileInfo = new FileInfo(new File(request.getPath()).length(), BLOCK_SIZE);
		// Earlier flags are kept only when the block count matches and the sign is not SIGN_NEW,
		// so a resumed upload skips the blocks already sent.
		if (uploaded == null || uploaded.length != fileInfo.getBlockCount() || response.getSign() == CommandType.SIGN_NEW) {
			uploaded = new boolean[fileInfo.getBlockCount()];
		}
	}
	
	/** 下一个未上传的块 */
	public int getResumeIndex() {
		int index = 0;
		// Scanning starts at block 0, so a gap is sent again before any later block.
		while (index < uploaded.length && uploaded[index]) {
			index++;
		}
		return index;
	}
	
	public void markBlockUploaded(int index) {
		uploaded[index] = true;
	}
	
	/** 所有块都已上传 */
	public boolean isStopped() {
		return getResumeIndex() == uploaded.length;
	}
	
	/** 块序号 + 块数据 */
	public byte[] getBlockData(int index) throws IOException {
		int indexLength = fileInfo.getIndexType() == 0 ? 2 : 4;
		// The index is widened to long before multiplying, so large indexes do not overflow int.
		long offset = (long) index * BLOCK_SIZE;
		// The last block may be short: in a 196618-byte file, block 3 starts at 196608 and holds
		// 10 bytes.
		int length = (int) Math.min(BLOCK_SIZE, fileInfo.getSize() - offset);
		ByteBuffer buffer = ByteBuffer.allocate(indexLength + length);
		if (indexLength == 2) {
			buffer.putShort((short) index);
		} else {
			buffer.putInt(index);
		}
		try (RandomAccessFile file = new RandomAccessFile(request.getPath(), "r")) {
			file.seek(offset);
			// Reads straight into the buffer's backing array, just after the index bytes.
			file.readFully(buffer.array(), indexLength, length);
		}
		return buffer.array();
	}
	
	/** 上传完此块后的百分比 */
	public int getProgress(int index) {
		// Block 1 of 4 gives (1 + 1) * 100 / 4 = 50; the long literal keeps the product from
		// overflowing.
		return (int) ((index + 1) * 100L / fileInfo.getBlockCount());
	}
	
	public String getFileName() {
		return new File(request.getPath()).getName();
	}
	
	public FileInfo getFileInfo() {
		return fileInfo;
	}
	
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
}
