/*
 * Contract for commands: a command code, execution against a channel and task handle, completion
 * check and cleanup.
 */
package j;

import android.content.Context;

import net.Channel;

import task.TaskHandle;

public interface Command {
	public int getCommand();
	
	public void execute(Context context, Channel channel, TaskHandle handle);
	
	public boolean isFinished();
	
	public void clear();
}
