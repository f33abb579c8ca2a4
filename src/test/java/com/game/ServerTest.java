/*
 * Boots the game server once per JVM on a fixed local port and gives tests three kinds of tools.
 * room() writes a club room, its accounts, login tokens and club hp straight into Redis. Small
 * readers fetch the room hash, the db5 record, club hp and db8 events. Client is a line-based JSON
 * socket client. A test seeds a room, opens one Client per account with joinAll, readies with
 * readyAll or startRound, and uses onRoom to change room state on the room's own thread. The ids
 * counter is shared by every test in the JVM, so each seeded room gets ids no earlier call used.
 */
package com.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.data.cache.GroupMemberCache;
import com.game.data.Room;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.io.IOException;
import java.io.OutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;

import redis.clients.jedis.Jedis;

/**
 * Runs the server in this JVM on port 18630 against the Redis of this machine, and seeds rooms as
 * the hall leaves them, each with fresh account ids.
 */
abstract class ServerTest {
	static final int PORT = 18630;
	/**
	 * The seed is 880000 plus 100 for each unit of the epoch seconds modulo 1000, so ids start
	 * between 880001 and about 979901. For example, when the epoch seconds end in 123 the first id
	 * is 892301.
	 */
	static final AtomicInteger ids = new AtomicInteger(880000 + (int) (System.currentTimeMillis() / 1000 % 1000) * 100);

	@BeforeAll
	static synchronized void startServer() throws IOException {
		if (MainServer.instance == null) {
			MainServer.main(new String[] { "" + PORT });
		}
	}

	/**
	 * A club room (group 1, agent, 4 rounds) and its accounts, each with token "t<id>" and hp in
	 * db10; the room id is the first account's id. fields override the room's defaults.
	 */
	static int[] room(int seats, int accounts, long hp, String options, String... fields) {
		// The first new id becomes the owner, the payer and the room id.
		int[] uids = new int[accounts];
		for (int i = 0; i < accounts; i++) {
			uids[i] = ids.incrementAndGet();
		}
		// Map.of takes at most ten pairs and is immutable, so the defaults are split over two
		// calls and copied into a HashMap that fields can change.
		Map<String, String> map = new HashMap<>(Map.of("owner", "p:" + uids[0], "create_time", "1765000000",
				"options", options, "maxPlayers", "" + seats, "times", "4", "pay", "2", "payer", "" + uids[0], "AA", "0",
				"agent", "1", "status", "0"));
		map.putAll(Map.of("game", "17", "group", "1", "gpid", "1", "rewardType", "1"));
		// fields is read as key, value pairs, and a later pair overrides a default. An odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int k = 0; k < fields.length; k += 2) {
			map.put(fields[k], fields[k + 1]);
		}
		try (Jedis jedis0 = Redis.use().getJedis()) {
			// The old hash is deleted first so fields from an earlier run that reused this id do
			// not survive the hset.
			jedis0.del("room:" + uids[0]);
			jedis0.hset("room:" + uids[0], map);
			for (int uid : uids) {
				jedis0.del("p:" + uid);
				// Each account hash points back at the room, and the token key "t<id>" names the
				// account; join's session "p:<id>,t<id>" refers to both.
				jedis0.hset("p:" + uid, Map.of("id", "" + uid, "nick", "n" + uid, "room", "room:" + uids[0]));
				jedis0.hset("t" + uid, "user", "p:" + uid);
			}
		}
		for (int uid : uids) {
			String gm_key = GroupMemberCache.genKey(1, uid);
			// Ban fields and bank_hp are removed so nothing an earlier run left on the member
			// carries over before hp is set.
			Redis.use("group1_db10").hdel(gm_key, "ban", "group_ban", "bank_hp");
			Redis.use("group1_db10").hset(gm_key, "hp", "" + hp);
		}
		return uids;
	}

	static String roomHash(int roomid, String field) {
		return Redis.use().hget("room:" + roomid, field);
	}

	/** A field of the room's record in db5. */
	static String record(int roomid, String field) {
		// The key is "military_" plus the room id plus the default create_time, so a room seeded
		// with another create_time gives null here.
		return Redis.use("group1_db5").hget("military_" + roomid + "1765000000", field);
	}

	static long hp(int uid) {
		return Util.readRedisHp(1, uid);
	}

	/** The newest event pushed for uid (or for the club, uid < 0) of type E; waits up to 3 s for it. */
	static ITObject event(int uid, int type) throws InterruptedException {
		// Player events share ten lists by the last digit of uid (uid 892305 reads event_5), so
		// the uid field is checked too. Club events all go to one list.
		String key = uid < 0 ? "evt_group_1" : "event_" + uid % 10;
		// 300 passes 10 ms apart give about 3 s; the sleep in the update clause runs only after a
		// pass that found nothing.
		for (int i = 0; i < 300; i++, Thread.sleep(10)) {
			try (Jedis jedis8 = Redis.use("group1_db8").getJedis()) {
				// Only the first 201 entries are read. lrange reads from the head, where lpush
				// puts the newest entry, so the first match is the newest.
				for (String json : jedis8.lrange(key, 0, 200)) {
					ITObject evt = TObject.newFromJsonData(json);
					if (evt.getInt("E") == type && (uid < 0 || evt.getInt("uid") == uid)) {
						return evt;
					}
				}
			}
		}
		return null;
	}

	/** Runs task on the room's own thread and waits for it. */
	static void onRoom(int roomid, Consumer<Room> task) throws Exception {
		Room room = Global.roomMgr.roomMap.get("" + roomid);
		CompletableFuture<Void> done = new CompletableFuture<>();
		// Queuing the task on the room keeps it from racing the room's own handling of requests.
		room.enqueueRunnable(() -> {
			try {
				task.accept(room);
				done.complete(null);
			} catch (Throwable t) {
				// An assertion failing inside task reaches the test through get, wrapped in
				// ExecutionException, instead of being lost on the room thread.
				done.completeExceptionally(t);
			}
		});
		// A task still unfinished after 5 s makes get throw TimeoutException.
		done.get(5, TimeUnit.SECONDS);
	}

	/** Waits up to 3 s for cond. */
	static void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		// The condition is checked once more after the loop, so the test fails only if it is still
		// false after about 3 s.
		assertTrue(cond.getAsBoolean());
	}

	/** Every client readies; the first has seen each ready (2009). */
	static void readyAll(Client... clients) throws IOException {
		for (Client c : clients) {
			c.send("1003", "{}");
		}
		for (Client c : clients) {
			// clients[0] takes one 2009 per client, so with two clients it waits for two. The
			// other clients' 2009 events stay queued for later takes.
			clients[0].event("2009");
		}
	}

	/** Every client readies; the round has started. */
	static void startRound(int roomid, Client... clients) throws Exception {
		readyAll(clients);
		await(() -> "1".equals(roomHash(roomid, "status")));
	}

	/** Joins every account of a room in order; the clients are returned in that order. */
	static Client[] joinAll(int... uids) throws IOException {
		Client[] clients = new Client[uids.length];
		for (int i = 0; i < uids.length; i++) {
			clients[i] = new Client(uids[i]);
			// Joins run one at a time, so seats are taken in account order.
			assertEquals(0, clients[i].join("116.40000,39.90000").getInt("result"));
		}
		return clients;
	}

	static class Client implements AutoCloseable {
		final int uid;
		final Socket socket;
		final OutputStream out;
		final BlockingQueue<ITObject> queue = new LinkedBlockingQueue<>();
		/**
		 * Holds messages a take() passed over, in arrival order, for a later take(). Only the test
		 * thread touches it.
		 */
		final List<ITObject> seen = new ArrayList<>();
		int gid = 0;

		Client(int uid) throws IOException {
			this.uid = uid;
			socket = new Socket("localhost", PORT);
			out = socket.getOutputStream();
			// The thread stops at end of stream or on an IOException, such as the one close()
			// causes. A line that is not valid JSON ends it with the JSONException.
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = in.readLine()) != null) {
						queue.add(TObject.newFromJsonData(line));
					}
				} catch (IOException e) {
				}
			});
			// A daemon thread does not keep the JVM alive when a Client is left open.
			reader.setDaemon(true);
			reader.start();
		}

		/** Sends a request; its gid is returned. */
		int send(String cmd, String param) throws IOException {
			// param is pasted in as raw JSON, so it must be valid. For example, the first
			// send("1003", "{}") writes {"cmd":"1003","gid":1,"param":{}} and a newline.
			out.write(("{\"cmd\":\"" + cmd + "\",\"gid\":" + (++gid) + ",\"param\":" + param + "}\n")
					.getBytes(StandardCharsets.UTF_8));
			out.flush();
			return gid;
		}

		ITObject join(String pos) throws IOException {
			return join("p:" + uid + ",t" + uid, pos);
		}

		ITObject join(String session, String pos) throws IOException {
			ITObject param = TObject.newInstance();
			param.putUtfString("session", session);
			param.putUtfString("pos", pos);
			return reply(send("1002", param.toJson()));
		}

		ITObject request(String cmd, String param) throws IOException {
			return reply(send(cmd, param));
		}

		/** The reply to request gid. */
		ITObject reply(int gid) {
			// Replies carry no cmd and echo the request's gid, which tells them apart from pushed
			// events.
			return take(m -> !m.containsKey("cmd") && m.getInt("gid") == gid, 5000);
		}

		/** The param of the next event cmd. */
		ITObject event(String cmd) {
			ITObject m = take(e -> cmd.equals(e.getUtfString("cmd")), 5000);
			assertNotNull(m, uid + " got no " + cmd);
			return m.getTObject("param");
		}

		void noEvent(String cmd, long millis) {
			// Waits the whole time given and fails if a matching event arrives in it.
			assertNull(take(e -> cmd.equals(e.getUtfString("cmd")), millis), uid + " got " + cmd);
		}

		private ITObject take(Predicate<ITObject> match, long millis) {
			// Messages skipped by earlier takes are checked first and removed when they match, so
			// none is returned twice.
			for (Iterator<ITObject> it = seen.iterator(); it.hasNext();) {
				ITObject m = it.next();
				if (match.test(m)) {
					it.remove();
					return m;
				}
			}
			long end = System.currentTimeMillis() + millis;
			try {
				// left is recomputed from a fixed deadline, so stashing messages does not extend
				// the wait. With 5000 ms and a stash after 1200 ms, the next poll waits 3800 ms.
				for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
					ITObject m = queue.poll(left, TimeUnit.MILLISECONDS);
					if (m == null) {
						return null;
					}
					if (match.test(m)) {
						return m;
					}
					// Stashing non-matches means an event that arrives before a reply is not lost.
					seen.add(m);
				}
			} catch (InterruptedException e) {
				// The interrupt flag is set again and the take gives null, as on a time-out.
				Thread.currentThread().interrupt();
			}
			return null;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
