/*
 * Reads packets on the channel's reader thread and dispatches each one to the pending task
 * registered under the same command and cipher type. The static block maps each CipherType to its
 * command class once, when the class is first used. When a task matches, the packet is attached to
 * its handle, and a command is created for that cipher type and executed with the channel. A
 * packet with no waiting task is logged and dropped, and the loop ends at end of stream.
 */
package reader;

import android.content.Context;

import com.bmob.utils.BmobLog;

import j.Command;
import j.CommandFactory;
import j.GetDataCommand;
import j.OneHandCommand;
import j.UploadCommand;

import net.Channel;

import packet.Session;

import protocol.CipherType;

import task.TaskHandle;
import task.TaskManagePool;

/** 读取通道的数据包，交给等待的任务对应的command */
public class ChannelReader implements Runnable {
	static {
		CommandFactory.register(CipherType.ONE_HAND, OneHandCommand.class);
		CommandFactory.register(CipherType.GET_DATA, GetDataCommand.class);
		CommandFactory.register(CipherType.UPLOAD, UploadCommand.class);
	}
	
	private final Context context;
	private final Channel channel;
	
	public ChannelReader(Context context, Channel channel) {
		this.context = context;
		this.channel = channel;
	}
	
	@Override
	public void run() {
		TaskManagePool pool = TaskManagePool.getInstance(context);
		try {
			Session session;
			while ((session = channel.read()) != null) {
				// The lookup uses the same command:cipher key as addTask, so a reply only reaches
				// a task that was registered beforehand under that exact pair.
				TaskHandle handle = pool.getTask(session.getCommand(), session.getCipherType());
				if (handle == null) {
					BmobLog.i("ChannelReader-->没有等待的任务：" + session.getCommand() + "," + session.getCipherType());
					continue;
				}
				// The packet is attached before execute, just as the command tests do.
				handle.setSession(session);
				Command command = CommandFactory.create(session.getCipherType());
				command.execute(context, channel, handle);
				if (command.isFinished()) {
					command.clear();
				}
			}
		} catch (Exception e) {
			// Any exception, including one thrown by a command, ends the loop, so later packets on
			// this channel go unread.
			BmobLog.i("ChannelReader-->读取结束：" + e);
		}
	}
}
