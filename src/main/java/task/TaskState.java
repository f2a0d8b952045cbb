/*
 * States a TaskHandle can hold: uploading, failed or finished.
 */
package task;

public enum TaskState {
	UPLOADING, ERROR, FINISHED
}
