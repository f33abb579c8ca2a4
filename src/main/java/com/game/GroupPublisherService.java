/*
 * Sends club-room notifications: both public methods build one object with type, gid and roomid
 * and publish its JSON on the channel, using a connection from the named Redis pool.
 */
package com.game;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import redis.clients.jedis.Jedis;

/**
 * Publishes room changes on the Redis channel "group_room_evt" for the club service.
 */
public class GroupPublisherService {
	public static final String CHANNEL = "group_room_evt";

	public static void updateRoomEvt(int groupId, String roomid) {
		publish("update", groupId, roomid);
	}

	public static void delRoomEvt(int groupId, String roomid) {
		publish("del", groupId, roomid);
	}

	private static void publish(String type, int groupId, String roomid) {
		ITObject data = TObject.newInstance();
		data.putUtfString("type", type);
		data.putInt("gid", groupId);
		data.putUtfString("roomid", roomid);
		// Try-with-resources closes the Jedis connection after the publish; a Redis failure
		// propagates to the caller.
		try (Jedis jedis = Redis.use("group1_db0").getJedis()) {
			jedis.publish(CHANNEL, data.toJson());
		}
	}
}
