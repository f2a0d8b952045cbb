/*
 * Computes how many fixed-size blocks a file splits into and how wide each block index must be.
 */
package upload;

public class FileInfo {
	private final long size;
	private final int blockCount;
	
	public FileInfo(long size, int blockSize) {
		this.size = size;
		// Ceiling division: 196618 bytes in 65536-byte blocks gives 4 blocks, and size 0 gives 0.
		blockCount = (int) ((size + blockSize - 1) / blockSize);
	}
	
	public long getSize() {
		return size;
	}
	
	public int getBlockCount() {
		return blockCount;
	}
	
	/** 块序号长度：0为2字节，1为4字节 */
	public int getIndexType() {
		// 65535 is the largest unsigned 2-byte value, so a file with more blocks needs a 4-byte
		// index.
		return blockCount > 65535 ? 1 : 0;
	}
}
