/*
 * End-to-end tests of in-room commands sent by numeric cmd over Client sockets: chat, position,
 * ready and the start rules, shuffle requests, auto-play and entrust, leaving, dismissal votes,
 * spectators and the club kick timer. Each test builds its own rooms, so none depends on another's
 * state. They check the events other seats receive and the room, record and club-member hashes in
 * Redis. HP configures a club hp limit of 100 with one pump reward tier, for the cases where hp
 * rules matter.
 */
package com.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.Test;

class RoomCommandsTest extends ServerTest {
	static final String HP = "{\"hpData\":{\"limitInRoom\":100,\"times\":1,\"type\":2,"
			+ "\"rewards_list\":[{\"UpperLimit\":0,\"pumpProportion\":5,\"UpperLimitReward\":0}]}}";

	@Test
	void chatReachesEveryone() throws Exception {
		int[] u = room(2, 2, 1000, "{}");
		Client[] c = joinAll(u);
		c[0].send("1006", "{\"msg\":\"hi\"}");
		// The sender receives its own chat too.
		assertEquals("hi", c[0].event("2017").getUtfString("msg"));
		assertEquals("hi", c[1].event("2017").getUtfString("msg"));
	}

	@Test
	void positionGoesToTheOthers() throws Exception {
		int[] u = room(2, 2, 1000, "{}");
		Client[] c = joinAll(u);
		c[0].send("1001", "{\"pos\":\"1.5,2.5\"}");
		// The other seat gets the sender's seat 1 with the new position.
		ITObject pos = c[1].event("2000");
		assertEquals(1, pos.getInt("seat"));
		assertEquals("1.5,2.5", pos.getUtfString("pos"));
	}

	@Test
	void readyByBothStartsTheRound() throws Exception {
		int[] u = room(2, 2, 1000, "{}");
		Client[] c = joinAll(u);
		c[0].send("1003", "{}");
		// start is 0 while one seat is unready and 1 once both are ready.
		assertEquals(0, c[1].event("2009").getInt("start"));
		c[1].send("1003", "{}");
		assertEquals(1, c[1].event("2009").getInt("start"));
		// The round starts on the room thread, so the test waits for status 1 before reading round
		// 1 and open 0.
		await(() -> "1".equals(roomHash(u[0], "status")));
		assertEquals("1", roomHash(u[0], "round"));
		assertEquals("0", roomHash(u[0], "open"));
	}

	@Test
	void readyWithTooLittleHpAtRoundZeroBansAndDestroys() throws Exception {
		int[] u = room(2, 2, 1000, HP);
		Client[] c = joinAll(u);
		String gm_key = GroupMemberCache.genKey(1, u[0]);
		// The member's hp drops to 50, below limitInRoom 100, before the first round. Readying
		// then destroys the room (2008) and bans the member in the club store.
		Redis.use("group1_db10").hset(gm_key, "hp", "50");
		c[0].send("1003", "{}");
		c[1].event("2008");
		await(() -> "1".equals(Redis.use("group1_db10").hget(gm_key, "group_ban")));
		assertEquals("1", Redis.use("group1_db10").hget(gm_key, "ban"));
	}

	@Test
	void readyAndShuffle() throws Exception {
		int[] u = room(2, 2, 1000, HP);
		Client[] c = joinAll(u);
		c[0].send("201004", "{}");
		assertEquals(u[0], c[1].event("202009").getInt("aid"));
		// The shuffle flag is set on the server's player object.
		onRoom(u[0], room -> assertTrue(room.playerMapById.get(u[0]).xi_pai));
	}

	@Test
	void startWithStartNum() throws Exception {
		int[] u = room(3, 2, 1000, "{\"start_num\":2}");
		Client[] c = joinAll(u);
		readyAll(c);
		// With three seats and start_num 2, two ready players alone leave status 0.
		assertEquals("0", roomHash(u[0], "status"));
		// The early start request then starts the round.
		c[0].send("1004", "{}");
		await(() -> "1".equals(roomHash(u[0], "status")));
	}

	@Test
	void shuffleListsWhoAsked() throws Exception {
		int[] u = room(2, 2, 1000, "{}");
		Client[] c = joinAll(u);
		c[0].send("20836", "{}");
		ITObject list = c[1].event("20838");
		// 20838 lists who asked for a shuffle, here only the first player.
		assertEquals("[" + u[0] + "]", list.getTArray("list").toJson());
	}

	@Test
	void autoCardAndEntrust() throws Exception {
		int[] u = room(2, 2, 1000, "{\"tuoguan_active_time\":10,\"tuoguan_result_type\":1}");
		Client[] c = joinAll(u);
		startRound(u[0], c);
		// With the tuoguan settings, auto-play is reported to the other seat as 3003 with type 5
		// and entrust true, and 1301 gives a 3003 for the second player.
		c[0].send("1303", "{\"autoCard\":true}");
		ITObject auto = c[1].event("3003");
		assertEquals(u[0], auto.getInt("aid"));
		assertEquals(5, auto.getInt("type"));
		assertTrue(auto.getBoolean("entrust"));
		c[1].send("1301", "{\"ok\":true}");
		assertEquals(u[1], c[1].event("3003").getInt("aid"));

		int[] closed = room(2, 2, 1000, "{}");
		Client[] d = joinAll(closed);
		startRound(closed[0], d);
		d[0].send("1303", "{\"autoCard\":true}");
		// A room without those settings sends no 3003.
		d[1].noEvent("3003", 300);
	}

	@Test
	void removeRoomAnswers() throws Exception {
		try (Client c = new Client(0)) {
			// 1000 is answered with 0 on a connection that joined no room, so it runs without a
			// bound player.
			assertEquals(0, c.request("1000", "{\"room\":\"1\"}").getInt("result"));
		}
	}

	@Test
	void exitBeforeTheStart() throws Exception {
		int[] aa = room(3, 3, 1000, "{}", "AA", "1");
		Client[] c = joinAll(aa);
		// In an AA room, leaving before the start tells the others with 2002 and produces an event
		// for the leaver with pay -2 and game 17.
		assertEquals(0, c[1].request("1005", "{}").getInt("result"));
		assertEquals(aa[1], c[0].event("2002").getInt("aid"));
		ITObject refund = event(aa[1], 4);
		assertEquals(-2, refund.getInt("pay"));
		assertEquals(17, refund.getInt("game"));

		int[] own = room(2, 2, 1000, "{}", "agent", "0");
		Client[] d = joinAll(own);
		// With agent 0, the first player leaving destroys the room for the other (2008).
		d[0].send("1005", "{}");
		d[1].event("2008");

		int[] last = room(2, 1, 1000, "{}");
		joinAll(last)[0].send("1005", "{}");
		// When the only player leaves, the room hash is removed, so status reads as null.
		await(() -> roomHash(last[0], "status") == null);
	}

	@Test
	void dismissalVotes() throws Exception {
		int[] agree = room(2, 2, 1000, "{}", "group", "0");
		Client[] c = joinAll(agree);
		startRound(agree[0], c);
		// The asker counts as agreeing, the second yes destroys the room, and a totalScore record
		// is saved.
		assertEquals(0, c[0].request("1007", "{}").getInt("result"));
		assertEquals(agree[0], c[1].event("2005").getInt("req_aid"));
		c[1].send("1008", "{\"result\":true}");
		c[0].event("2008");
		assertNotNull(record(agree[0], "totalScore"));

		int[] refuse = room(2, 2, 1000, "{}");
		Client[] d = joinAll(refuse);
		d[0].request("1007", "{}");
		// A no sends 2027 and the room stays playable, as the chat that follows shows.
		d[1].send("1008", "{\"result\":false}");
		d[0].event("2027");
		d[1].send("1006", "{}");
		d[0].event("2017");

		// dismiss_time 1 gives a one-second vote; with no answer the timer destroys the room.
		int[] silent = room(2, 2, 1000, "{}", "dismiss_time", "1");
		Client[] e = joinAll(silent);
		e[0].request("1007", "{}");
		e[1].event("2008");

		int[] banned = room(2, 1, 1000, "{\"isBanDismiss\":1}");
		// isBanDismiss 1 refuses the ask with a non-zero result.
		assertNotEquals(0, joinAll(banned)[0].request("1007", "{}").getInt("result"));
	}

	@Test
	void spectatorTakesASeatAgain() throws Exception {
		int[] u = room(2, 2, 1000, "{}");
		Client[] c = joinAll(u);
		// The second player is moved to spectating on the room thread and announced with 3002;
		// 1302 seats them again, announced with 2001, and clears the flag.
		onRoom(u[0], room -> Global.gameCtr.joinSpectator(room.playerMapById.get(u[1])));
		assertEquals(u[1], c[0].event("3002").getInt("aid"));
		assertEquals(0, c[1].request("1302", "{}").getInt("result"));
		assertEquals(u[1], c[0].event("2001").getInt("aid"));
		onRoom(u[0], room -> assertFalse(room.playerMapById.get(u[1]).spectator));
	}

	@Test
	void clubPlayerWhoDoesNotReadyIsKicked() throws Exception {
		int[] u = room(2, 2, 1000, "{}", "kick_time", "1");
		Client[] c = joinAll(u);
		c[0].send("1003", "{}");
		c[1].event("3001");
		// kick_time 1: the unready second player is kicked (3001, and 2002 to the others).
		assertEquals(u[1], c[0].event("2002").getInt("aid"));
		// The first player had readied and left PlayerInitState, so its timer does nothing and no
		// 3001 arrives.
		c[0].noEvent("3001", 1200);
	}

	@Test
	void roundStartRules() throws Exception {
		// not full: readiness alone does not start, and 1004 needs start_num (here every seat)
		int[] u = room(3, 2, 1000, "{}");
		Client[] c = joinAll(u);
		readyAll(c);
		// start_num defaults to every seat here, so 1004 does nothing; the chat round trip after
		// it shows the room thread has handled the request before status and round are checked.
		c[0].send("1004", "{}");
		c[0].send("1006", "{}");
		c[0].event("2017");
		assertEquals("0", roomHash(u[0], "status"));
		assertNull(roomHash(u[0], "round"));
	}
}
