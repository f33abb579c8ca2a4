/*
 * Entry point and network bridge of the room server. main loads settings, builds the global
 * controllers and hands this handler to the socket server. Each request is mapped by its cmd to a
 * GameController method carrying ActionKey. An action with validate 1 runs at once with (session,
 * param, gid); any other runs only for a session bound to a player, on that player's room queue,
 * with the Player appended. The session-to-player map links the two sides: Player.setSender binds,
 * Player.destroy unbinds and onClose uses it to take the player offline.
 */
package com.game;

import com.game.data.Player;
import com.game.data.Room;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.routes.ActionKey;
import com.taurus.permanent.SocketServer;
import com.taurus.permanent.data.Session;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the room server and routes each client request to the GameController action of its cmd.
 */
public class MainServer implements SocketServer.Handler {
	public static MainServer instance;

	/**
	 * Filled once in the constructor and only read afterwards.
	 */
	private final Map<String, Method> actions = new HashMap<>();
	/**
	 * Maps each bound session to its player; bindPlayer and unbindPlayer keep it, onClose removes
	 * from it.
	 */
	private final Map<Session, Player> players = new ConcurrentHashMap<>();

	private MainServer() {
		// getMethods lists only public methods, inherited ones included; if two share a key,
		// whichever comes later in the returned order wins.
		for (Method method : GameController.class.getMethods()) {
			ActionKey key = method.getAnnotation(ActionKey.class);
			if (key != null) {
				actions.put(key.value(), method);
			}
		}
	}

	/** Starts on the port of server.properties, or on the one given as the first argument. */
	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = MainServer.class.getResourceAsStream("/server.properties")) {
			settings.load(in);
		}
		// A first argument overrides the configured port; a missing or non-numeric value throws
		// NumberFormatException before anything starts.
		int port = Integer.parseInt(args.length > 0 ? args[0] : settings.getProperty("port"));
		Global.gameId = Integer.parseInt(settings.getProperty("gameId"));
		Global.gameName = settings.getProperty("gameName");
		// The controllers and room manager exist before the socket server starts, since request
		// handling reaches them through Global.
		Global.eventCtr = new EventController();
		Global.gameCtr = new GameController();
		Global.roomMgr = new RoomManager();
		instance = new MainServer();
		new SocketServer(port, instance).start();
		Global.logger.info("{} listening on port {}", Global.gameName, port);
	}

	@Override
	public void onRequest(Session session, String cmd, int gid, ITObject param) {
		Method method = actions.get(cmd);
		if (method == null) {
			return;
		}
		// Actions with validate 1 need no bound player and run directly on the calling thread;
		// their parameters must be (Session, ITObject, int) in that order.
		if (method.getAnnotation(ActionKey.class).validate() == 1) {
			invoke(method, session, param, gid);
			return;
		}
		// Any other command from a session with no player is dropped without a reply; for a bound
		// one it is queued on the room, so it is ordered with that room's other work.
		Player player = players.get(session);
		if (player != null) {
			player.room.enqueueRunnable(() -> invoke(method, session, param, gid, player));
		}
	}

	/**
	 * Arguments go in by position, so each action's parameters must match the order its caller
	 * passes.
	 */
	private void invoke(Method method, Object... args) {
		try {
			method.invoke(Global.gameCtr, args);
		} catch (InvocationTargetException e) {
			// An exception from the action is logged and not rethrown, so one failing request
			// leaves the calling thread running.
			Global.logger.error("action " + method.getName() + " failed", e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The player goes offline on its room's thread, unless it came back on another session. */
	@Override
	public void onClose(Session session) {
		// Removing first means a second close of the same session finds nothing and returns.
		Player player = players.remove(session);
		if (player == null) {
			return;
		}
		player.room.enqueueRunnable(() -> {
			// A reconnect may already have put a newer session on this player; only if the closed
			// one is still current does the player go offline and playerNetState run.
			if (player.sender == session) {
				player.setSender(null);
				Global.gameCtr.playerNetState(player);
			}
		});
	}

	public void bindPlayer(Session session, Player player) {
		players.put(session, player);
	}

	/**
	 * The two-argument remove drops the entry only while the session still maps to this player.
	 */
	public void unbindPlayer(Session session, Player player) {
		players.remove(session, player);
	}

	public Player newPlayer(int playerid, Room room, String session_key) {
		return new Player(playerid, room, session_key);
	}

	/**
	 * Nothing is sent without a session. A null param becomes an empty object, so a reply always
	 * carries gid, result and param.
	 */
	public void sendResponse(int gid, int result, ITObject param, Session sender) {
		if (sender == null) {
			return;
		}
		ITObject msg = TObject.newInstance();
		msg.putInt("gid", gid);
		msg.putInt("result", result);
		msg.putTObject("param", param == null ? TObject.newInstance() : param);
		sender.send(msg.toJson());
	}

	public void sendEvent(String cmd, ITObject param, List<Session> sessions) {
		ITObject msg = TObject.newInstance();
		msg.putUtfString("cmd", cmd);
		msg.putTObject("param", param == null ? TObject.newInstance() : param);
		// Serialised once; the same line goes to every session, and null entries are skipped.
		String line = msg.toJson();
		for (Session session : sessions) {
			if (session != null) {
				session.send(line);
			}
		}
	}
}
