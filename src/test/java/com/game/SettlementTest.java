/*
 * Drives rooms of game 17 through the running server. Clients join and ready over sockets, then
 * endRound or pumped sets scores or hp totals on the room thread and calls the room's end logic
 * directly, so no game is actually played. Each test then reads what the server wrote: club hp in
 * db10, the record in db5, events in db8, and the room hash's status and round. Every test seeds
 * its own room with fresh ids, so tests share only the server and Redis.
 */
package com.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.data.cache.GroupMemberCache;
import com.game.data.Player;
import com.game.data.Room;
import com.game.room.state.RoomEndState;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class SettlementTest extends ServerTest {
	/**
	 * type is pasted in unquoted, so "2" becomes the number 2. The result is one whole JSON object
	 * with a single reward tier.
	 */
	static String hpData(String type, int limitPump, int upperLimit, int proportion) {
		return "{\"hpData\":{\"limitInRoom\":100,\"limitPlay\":100,\"times\":1,\"type\":" + type + ",\"limitPump\":"
				+ limitPump + ",\"rewards_list\":[{\"UpperLimit\":" + upperLimit + ",\"pumpProportion\":" + proportion
				+ ",\"UpperLimitReward\":0}]}}";
	}

	/** Sets each seated player's round score, in seat order, and ends the round as the game rules do. */
	static void endRound(int roomid, int... scores) throws Exception {
		onRoom(roomid, room -> {
			// Seats count from 1, so scores[0] goes to seat 1; every seat up to scores.length must
			// be filled.
			for (int seat = 1; seat <= scores.length; seat++) {
				room.playerMapBySeat.get(seat).score.round_score = scores[seat - 1];
			}
			room.endGame();
		});
	}

	@Test
	void roundEndsAndTheNextStarts() throws Exception {
		int[] u = room(2, 2, 1000, hpData("2", 0, 0, 10));
		Client[] c = joinAll(u);
		startRound(u[0], c);
		endRound(u[0], 30, -30);
		// Round one of four moves the full 30 with no pump, unlike the last round in
		// lastRoundSavesTheTotals.
		assertEquals(1030, hp(u[0]));
		assertEquals(970, hp(u[1]));
		assertTrue(record(u[0], "round_1").contains("\"hp\":30"));
		assertNotNull(record(u[0], "rec_1"));
		// Both players ready again, and the round field turning 2 shows the next round began.
		c[0].send("1003", "{}");
		c[1].send("1003", "{}");
		await(() -> "2".equals(roomHash(u[0], "round")));

		// a room without hpData ends its round too, and moves no hp
		int[] plain = room(2, 2, 1000, "{}");
		Client[] p = joinAll(plain);
		startRound(plain[0], p);
		endRound(plain[0], 30, -30);
		assertEquals(1000, hp(plain[0]));
		assertTrue(record(plain[0], "round_1").contains("\"hp\":0"));
	}

	@Test
	void lastRoundSavesTheTotals() throws Exception {
		// times 1 makes this first round the last.
		int[] u = room(2, 2, 1000, hpData("2", 0, 0, 10), "times", "1");
		Client[] c = joinAll(u);
		startRound(u[0], c);
		endRound(u[0], 30, -30);
		// Waiting for 2008 orders the hp reads after the server sent it.
		c[1].event("2008");
		// 30 won, 3 pumped (10%)
		assertEquals(1027, hp(u[0]));
		// The loser pays exactly 30, as limitPump 0 pumps only the winner.
		assertEquals(970, hp(u[1]));
		assertTrue(record(u[0], "totalScore").contains("\"accId\":" + u[0]));
		// Event 5 for the owner names the same db5 key that record() reads.
		ITObject over = event(u[0], 5);
		assertEquals(1, over.getInt("is_rec"));
		assertEquals("military_" + u[0] + "1765000000", over.getUtfString("rec_key"));
		assertEquals(u[0], event(-1, 6).getInt("win_player"));
		assertNotNull(event(-1, 7));
		assertNotNull(event(-1, 8));
	}

	@Test
	void playersLeftInEntrustEndTheRoom() throws Exception {
		int[] u = room(2, 2, 1000, "{\"tuoguan_active_time\":10,\"tuoguan_result_type\":1,"
				+ hpData("2", 0, 0, 10).substring(1));
		Client[] c = joinAll(u);
		startRound(u[0], c);
		c[0].send("1303", "{\"autoCard\":true}");
		// Each 3003 is awaited before the next request, so both requests are handled before
		// endRound runs.
		c[0].event("3003");
		c[1].send("1301", "{\"ok\":true}");
		c[0].event("3003");
		endRound(u[0], 0, 0);
		c[0].event("2008");
	}

	@Test
	void lastPlayerLeavingDeletesTheRoom() throws Exception {
		int[] u = room(2, 1, 1000, "{}");
		joinAll(u)[0].send("1005", "{}");
		// pay 2 is the room's "pay" default from room().
		assertEquals(2, event(u[0], 4).getInt("pay"));
		await(() -> roomHash(u[0], "status") == null);

		// a fake room gives its robots back and pays nothing
		int[] fake = room(2, 1, 1000, "{}", "fake", "1", "players", "[7001,7002]");
		try (Jedis jedis1 = Redis.use("group1_db1").getJedis()) {
			jedis1.sadd("used_robot", "7001", "7002");
		}
		GameController.delRoom(1, "" + fake[0]);
		// Unlike the normal delete above, the hash stays and its status becomes "2".
		assertEquals("2", roomHash(fake[0], "status"));
		assertFalse(Redis.use("group1_db1").sismember("used_robot", "7001"));
	}

	@Test
	void reloadAfterARestart() throws Exception {
		// first is the id room() will hand out next, so players can name the accounts before they
		// are created.
		int first = ids.get() + 1;
		int[] u = room(2, 2, 1000, hpData("2", 0, 0, 10), "players", "[" + first + "," + (first + 1) + "]",
				"seats", "[1,2]", "round", "2", "status", "1", "score_" + first, "5");
		try (Client a = new Client(u[0]); Client b = new Client(u[1])) {
			ITObject reply = a.join(null).getTObject("param");
			assertTrue(reply.getBoolean("reload"));
			assertEquals(2, reply.getTObject("reloadInfo").getTArray("info_list").size());
			ITObject table = reply.getTObject("tableInfo");
			assertEquals(1, table.getInt("round"));
			assertEquals(5, table.getTArray("playerData").getTObject(0).getInt("score"));
			// The second account has not joined yet, so it shows offline.
			assertEquals(0, table.getTArray("playerData").getTObject(1).getInt("online"));
			// a round after the reload moves hp
			assertEquals(0, b.join(null).getInt("result"));
			// readyAll is used, not startRound, since the hash's status is already "1".
			readyAll(a, b);
			endRound(u[0], -10, 10);
			assertEquals(990, hp(u[0]));
			assertEquals(1010, hp(u[1]));
		}
	}

	@Test
	void roomThreadFollowsRedis() throws Exception {
		int[] closed = room(2, 1, 1000, "{}");
		Client a = joinAll(closed)[0];
		// Status "3" written from outside, with no request, is enough for the client to get 2008.
		Redis.use().hset("room:" + closed[0], "status", "3");
		a.event("2008");

		int[] gone = room(2, 1, 1000, "{}");
		Client b = joinAll(gone)[0];
		try (Jedis jedis0 = Redis.use().getJedis()) {
			jedis0.del("room:" + gone[0]);
		}
		b.event("2008");
	}

	@Test
	void mainPrintsTheHash() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is restored in finally, so a failing main still leaves output going to the
		// console.
		System.setOut(new PrintStream(printed));
		try {
			Room.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("0e2c419dde95eb4d56139e849061773f", printed.toString().trim());
	}

	/** What each of three players, with these room totals, is pumped at the end. */
	static long[] pumped(String options, int... totals) throws Exception {
		int[] u = room(3, 3, 1000, options, "times", "1");
		startRound(u[0], joinAll(u));
		onRoom(u[0], room -> {
			for (int i = 0; i < 3; i++) {
				// Totals are set in memory only, so the hp each account loses is what the pump
				// took. With totals 40,30,20 at 10% and limitPump 0, only the winner pays 4.
				room.playerMapById.get(u[i]).hp.total_hp = totals[i];
			}
			room.saveMilitaryTotal(false);
		});
		return new long[] { 1000 - hp(u[0]), 1000 - hp(u[1]), 1000 - hp(u[2]) };
	}

	@Test
	void pumpRules() throws Exception {
		// type 2: a share of the score; limitPump 0 winner, 1 all, 2 the top two, 3 the top three, 4 none
		assertArrayEquals(new long[] { 4, 0, 0 }, pumped(hpData("2", 0, 0, 10), 40, 30, 20));
		assertArrayEquals(new long[] { 4, 3, 2 }, pumped(hpData("2", 1, 0, 10), 40, 30, 20));
		assertArrayEquals(new long[] { 4, 3, 0 }, pumped(hpData("2", 2, 0, 10), 40, 30, 20));
		assertArrayEquals(new long[] { 4, 3, 2 }, pumped(hpData("2", 3, 0, 10), 40, 30, 20));
		assertArrayEquals(new long[] { 0, 0, 0 }, pumped(hpData("2", 4, 0, 10), 40, 30, 20));
		// type 1: a fixed pump from UpperLimit on; limitPump 4 shares it among all
		assertArrayEquals(new long[] { 4, 4, 0 }, pumped(hpData("1", 1, 20, 4), 40, 30, 10));
		// A fixed 9 is split three ways, 3 each.
		assertArrayEquals(new long[] { 3, 3, 3 }, pumped(hpData("1", 4, 10, 9), 40, 30, 20));
	}

	@Test
	void loserWhoCannotPayIsCorrectedAndEndsTheRoom() throws Exception {
		int[] u = room(3, 3, 1000, hpData("2", 0, 0, 0));
		// The loser can pay only 150 of the 300 it lost.
		Redis.use("group1_db10").hset(GroupMemberCache.genKey(1, u[2]), "hp", "150");
		Client[] c = joinAll(u);
		startRound(u[0], c);
		// 150 lost in all, shared 2:1 by the winners
		endRound(u[0], 200, 100, -300);
		c[0].event("2008");
		// The 150 is split 200:100, so the winners gain 100 and 50 and the loser ends at 0.
		assertEquals(1100, hp(u[0]));
		assertEquals(1050, hp(u[1]));
		assertEquals(0, hp(u[2]));
	}

	@Test
	void balanceAboveIntMaxGoesToTheBank() throws Exception {
		int[] u = room(2, 2, 1000, hpData("2", 0, 0, 0));
		String gm_key = GroupMemberCache.genKey(1, u[0]);
		Redis.use("group1_db10").hset(gm_key, "hp", "2147483600");
		Client[] c = joinAll(u);
		startRound(u[0], c);
		endRound(u[0], 100, -100);
		assertEquals(Integer.MAX_VALUE, hp(u[0]));
		// hp starts 47 below 2147483647, so winning 100 would reach 2147483700. hp stops at
		// Integer.MAX_VALUE and the 53 over it goes to bank_hp.
		assertEquals("53", Redis.use("group1_db10").hget(gm_key, "bank_hp"));
	}

	@Test
	void entrustRoundCount() throws Exception {
		// tuoguan_result_type 2: a player in entrust for two rounds ends the room
		int[] u = room(2, 2, 1000, "{\"tuoguan_active_time\":10,\"tuoguan_result_type\":2,"
				+ hpData("2", 0, 0, 0).substring(1));
		Client[] c = joinAll(u);
		for (int round = 1; round <= 2; round++) {
			String r = "" + round;
			startRound(u[0], c);
			// Each pass waits for the hash's round to match before ending it.
			await(() -> r.equals(roomHash(u[0], "round")));
			onRoom(u[0], room -> {
				Player player = room.playerMapById.get(u[1]);
				player.entrust = true;
				room.isEntrust = true;
				room.endGame();
				// The check runs on the room thread right after endGame, so it sees the state
				// endGame left.
				assertEquals(room.round == 1, room.stateMachine.curState instanceof RoomEndState);
			});
		}
		c[0].event("2008");
	}
}
