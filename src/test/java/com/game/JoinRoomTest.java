/*
 * End-to-end join tests against a running server. Each test builds a room through the ServerTest
 * helpers, connects Client sockets for its accounts, and checks the join reply, the announcements
 * other seats receive, and the room and account hashes in Redis. They cover a first join, a second
 * player's arrival, rejoin and disconnect, refused session keys, and the refusal codes for a full
 * room, the GPS and IP checks and too little hp.
 */
package com.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.Test;

class JoinRoomTest extends ServerTest {
	@Test
	void firstPlayerJoins() throws Exception {
		int[] u = room(2, 1, 1000, "{}");
		try (Client a = new Client(u[0])) {
			// The first joiner gets seat 1 and is the room's owner; the room hash lists it in
			// players and its seat in seats.
			ITObject reply = a.join("116.40,39.90");
			assertEquals(0, reply.getInt("result"));
			ITObject param = reply.getTObject("param");
			assertFalse(param.getBoolean("reload"));
			assertEquals(u[0], param.getInt("owner"));
			assertEquals(1, param.getInt("agent"));
			assertEquals(1765000000, param.getInt("createTime"));
			ITObject table = param.getTObject("tableInfo");
			assertEquals(0, table.getInt("round"));
			assertEquals(2, table.getTObject("config").getInt("maxPlayers"));
			ITObject me = table.getTArray("playerData").getTObject(0);
			assertEquals(u[0], me.getInt("aid"));
			assertEquals(1, me.getInt("seat"));
			assertEquals("[" + u[0] + "]", roomHash(u[0], "players"));
			assertEquals("[1]", roomHash(u[0], "seats"));
		}
	}

	@Test
	void secondPlayerJoinIsAnnounced() throws Exception {
		int[] u = room(2, 2, 1000, "{}");
		try (Client a = new Client(u[0]); Client b = new Client(u[1])) {
			assertEquals(0, a.join(null).getInt("result"));
			assertEquals(0, b.join(null).getInt("result"));
			// Event 2001 announces the newcomer to those already seated, here at seat 2.
			ITObject newcomer = a.event("2001");
			assertEquals(u[1], newcomer.getInt("aid"));
			assertEquals(2, newcomer.getInt("seat"));
		}
	}

	@Test
	void rejoinAndDisconnectAreTold() throws Exception {
		int[] u = room(2, 2, 1000, "{}");
		Client[] c = joinAll(u);
		// A second connection for the same account takes over its seat, and the other player gets
		// 2003 with online 1.
		try (Client again = new Client(u[0])) {
			assertEquals(0, again.join(null).getInt("result"));
			ITObject online = c[1].event("2003");
			assertEquals(u[0], online.getInt("aid"));
			assertEquals(1, online.getInt("online"));
		}
		// Closing that connection reports the player offline, and the room hash keeps a net entry
		// for the player.
		ITObject offline = c[1].event("2003");
		assertEquals(0, offline.getInt("online"));
		assertNotNull(roomHash(u[0], "net_" + u[0]));
		// These first connections were opened outside try-with-resources, so they are closed by
		// hand.
		c[0].close();
		c[1].close();
	}

	@Test
	void badSessionsAreRefused() throws Exception {
		int[] u = room(2, 1, 1000, "{}");
		try (Client a = new Client(u[0])) {
			// Both of these keys are refused with 2; the empty key gets 1, RoomManager's answer
			// when no room is found.
			assertEquals(2, a.join("p:" + u[0] + ",wrong", null).getInt("result"));
			assertEquals(2, a.join("p:" + u[0], null).getInt("result"));
			assertEquals(1, a.join("", null).getInt("result"));
			// the session stays unbound: a chat reaches no room
			a.send("1006", "{}");
			// The session never got a player, so MainServer drops the chat command and no 2017
			// follows.
			a.noEvent("2017", 300);
		}
	}

	@Test
	void joinRefusals() throws Exception {
		int[] full = room(2, 3, 1000, "{}");
		joinAll(full[0], full[1]);
		// Both seats are taken, so the third account is refused with 10.
		assertEquals(10, new Client(full[2]).join(null).getInt("result"));

		// a refused join drops the account's room, so each refusal takes its own account
		int[] gps = room(3, 4, 1000, "{\"GPSDetection\":100}");
		joinAll(gps[0]);
		// With GPSDetection 100, a joiner with no position gets 55, one about 11 m from the first
		// gets 54, and one about 111 km away is seated.
		assertEquals(55, new Client(gps[1]).join(null).getInt("result"));
		assertEquals(54, new Client(gps[2]).join("116.40000,39.90010").getInt("result"));
		assertEquals(0, new Client(gps[3]).join("116.40000,40.90000").getInt("result"));

		int[] ip = room(2, 2, 1000, "{\"IPDetection\":1}");
		joinAll(ip[0]);
		// With IPDetection 1 the second joiner is refused with 53 while the first is online.
		assertEquals(53, new Client(ip[1]).join(null).getInt("result"));
		// a player gone offline has no address to share
		int[] offline = room(2, 2, 1000, "{\"IPDetection\":1}");
		joinAll(offline[0])[0].close();
		// The net entry in the room hash shows the close has been handled before the next join.
		await(() -> roomHash(offline[0], "net_" + offline[0]) != null);
		assertEquals(0, new Client(offline[1]).join(null).getInt("result"));

		int[] poor = room(2, 1, 99, "{\"hpData\":{\"limitInRoom\":100}}");
		// 99 against limitInRoom 100 refuses the join with 1026.
		assertEquals(1026, new Client(poor[0]).join(null).getInt("result"));
		// The refusal also clears the account's room field.
		assertNull(Redis.use().hget("p:" + poor[0], "room"));
	}
}
