/*
 * Finds or loads the room of a joining account and runs the join on that room's queue. The account
 * hash at session_key names the room key. A room already in roomMap is reused; otherwise its Redis
 * hash is read, its players are loaded, its thread is started and it is cached. dismissRoom takes
 * a room out of the map and destroys it.
 */
package com.game;

import com.game.data.JoinRoomData;
import com.game.data.Room;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;
import com.taurus.permanent.data.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

/**
 * The rooms of this server, loaded from Redis the first time a player joins one.
 */
public class RoomManager {
	final Map<String, Room> roomMap = new ConcurrentHashMap<>();

	public void joinRoom(Session sender, String session_key, int gid, String pos) {
		Room room = getRoom(session_key);
		if (room == null) {
			// Result 1 answers a join with an empty account key, no room field, or a room that is
			// not loadable.
			MainServer.instance.sendResponse(gid, 1, null, sender);
			return;
		}
		// The join itself runs on the room's queue; only a non-zero result is answered here, a
		// zero result gets no reply from this method.
		room.enqueueRunnable(() -> {
			int result = Global.gameCtr.joinRoom(new JoinRoomData(room, session_key, sender, pos), gid);
			if (result != 0) {
				MainServer.instance.sendResponse(gid, result, null, sender);
			}
		});
	}

	/**
	 * The room of the account at session_key ("room:<id>" in its hash), or null when it has none or
	 * the room is gone.
	 */
	private synchronized Room getRoom(String session_key) {
		// The method is synchronized, so two first joins to one room cannot both build and start a
		// Room; lookups of cached rooms also take that lock.
		String room_key = StringUtil.isEmpty(session_key) ? null : Redis.use().hget(session_key, "room");
		if (StringUtil.isEmpty(room_key)) {
			return null;
		}
		// For example the room key room:123 gives roomid 123, which keys roomMap.
		String roomid = room_key.substring("room:".length());
		Room room = roomMap.get(roomid);
		if (room != null) {
			return room;
		}
		Map<String, String> redis_room_map;
		try (Jedis jedis0 = Redis.use().getJedis()) {
			redis_room_map = jedis0.hgetAll(room_key);
		}
		String status = redis_room_map.get("status");
		// Only status 0 and 1 are loaded; an empty status or 2 and above gives null, and
		// non-numeric text throws NumberFormatException.
		if (StringUtil.isEmpty(status) || Integer.parseInt(status) >= 2) {
			return null;
		}
		room = new Room(roomid, redis_room_map);
		room.loadRedisPlayer();
		room.start();
		// The room is cached only after its players are loaded and it has started.
		roomMap.put(roomid, room);
		return room;
	}

	/**
	 * A roomid that is not loaded is ignored, so a repeated dismissal does nothing.
	 */
	public void dismissRoom(String roomid, boolean sendEvt) {
		Room room = roomMap.remove(roomid);
		if (room != null) {
			room.destroy(sendEvt);
		}
	}
}
