/*
 * Status codes and messages used in error callbacks. fromCode finds a constant by its number, and
 * messageOf turns a possibly null result into text. Together they let callers build a message for
 * any code, including slice failures computed from a server flag.
 */
package protocol;

/** 状态码 + 30000 */
public enum SdkError {
	Success(30000, "success"),
	SDK_ERROR_PARSE_EXCEPTION(30001, "parse error"),
	SDK_ERROR_CONNECT_SOCKET_FAIL(30002, "socket connection failed"),
	SDK_ERROR_CONNECT_JOB_SERVER_FAIL(30003, "job server connection failed"),
	SDK_ERROR_UPLOADING_EXCEPTION(30004, "upload failed"),
	SDK_ERROR_THUMBNAIL_SUMBIT_TASK_FAIL(30005, "thumbnail task failed"),
	SDK_ERROR_REPORT_FAIL(30006, "report failed"),
	SDK_ERROR_VIDEO_PLAY_CONVERT_FAIL(30007, "play address conversion failed"),
	SDK_ERROR_SUBMIT_FAIL(30100, "submit failed"),
	SDK_ERROR_SLICE_FAIL(30102, "slicing failed");
	
	/** 切片任务失败码 = 30100 + flag */
	private static final int SUBMIT_BASE = 30100;
	private final int code;
	private final String message;
	
	SdkError(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	public int getValue() {
		return code;
	}
	
	/** 没有对应常量时为null */
	public static SdkError fromCode(int code) {
		// Linear scan; the codes are distinct, so at most one constant matches.
		for (SdkError error : values()) {
			if (error.code == code) {
				return error;
			}
		}
		return null;
	}
	
	public static String messageOf(SdkError error) {
		// An unknown code from fromCode gives a generic text instead of a NullPointerException.
		return error == null ? "unknown error code" : error.message;
	}
	
	public static int getSubmitErrorCode(byte flag) {
		// Flag 2 gives 30102, which is SDK_ERROR_SLICE_FAIL; flag 0 gives 30100, which is
		// SDK_ERROR_SUBMIT_FAIL.
		return SUBMIT_BASE + flag;
	}
	
	public static String getSubmitErrorMessage(byte flag) {
		// Flag 1 gives 30101, which has no constant, so the message is "unknown error code".
		return messageOf(fromCode(SUBMIT_BASE + flag));
	}
}
