/*
 * Maps cipher types to command classes so a command object can be built reflectively; a type must
 * be registered before create is called with it.
 */
package j;

import java.util.HashMap;
import java.util.Map;

import protocol.CipherType;

/**
 * command工厂，管理所有command的创建
 */
public final class CommandFactory {
	private final static Map<CipherType, Class<? extends Command>> commandClasses = 
			new HashMap<CipherType, Class<? extends Command>>(10);
	
	/**
	 * 注册command
	 */
	public final static void register(CipherType type,
			Class<? extends Command> clz) {
		commandClasses.put(type, clz);
	}

	/**
	 * 根据指令来创建相应的对象
	 */
	public final static Command create(
			CipherType type) throws InstantiationException, IllegalAccessException {
		Class<? extends Command> clz = commandClasses.get(type);
		// An unregistered type gives null here, and so a NullPointerException; newInstance needs
		// an accessible no-argument constructor.
		return clz.newInstance();
	}
}
