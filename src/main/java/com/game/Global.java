/*
 * Process-wide shared state: the game id and name, the controllers and room manager that
 * MainServer.main sets, a logger with formatted info and warn shortcuts, and a cache of state
 * objects built on first request.
 */
package com.game;

import com.game.state.StateBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Global {
	public static Logger logger = LogManager.getLogger("game");
	public static int gameId;
	public static String gameName;
	public static boolean loggerDebug = false;
	public static EventController eventCtr;
	public static GameController gameCtr;
	public static RoomManager roomMgr;

	private static final Map<Class<?>, StateBase<?>> stateMap = new ConcurrentHashMap<>();

	/**
	 * States keep no data of their owner, so one instance of each class serves every room and
	 * player.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends StateBase<?>> T getState(Class<T> cls) {
		// computeIfAbsent on the concurrent map builds at most one instance per class, even when
		// two threads ask at once; the class needs an accessible no-argument constructor.
		return (T) stateMap.computeIfAbsent(cls, c -> {
			try {
				return (StateBase<?>) c.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				// A missing or failing constructor is rethrown unchecked, and computeIfAbsent then
				// records no entry for that class.
				throw new IllegalStateException(e);
			}
		});
	}

	public static void info(String format, Object... args) {
		logger.info(format, args);
	}

	public static void warn(String format, Object... args) {
		logger.warn(format, args);
	}
}
