// Stand-in for the game framework's Redis plugin (no registry serves it). A name "group1_dbN" is
// Redis database N on the host and port of server.properties, through a Jedis pool.
package com.taurus.core.plugin.redis;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class Redis {
	private static final Map<String, Redis> uses = new ConcurrentHashMap<>();
	private static final Properties settings = new Properties();

	static {
		try (InputStream in = Redis.class.getResourceAsStream("/server.properties")) {
			if (in != null) {
				settings.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private final JedisPool pool;

	private Redis(int database) {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(64);
		pool = new JedisPool(config, settings.getProperty("redis.host", "localhost"),
				Integer.parseInt(settings.getProperty("redis.port", "6379")), Protocol.DEFAULT_TIMEOUT, null, database);
	}

	public static Redis use() {
		return use("group1_db0");
	}

	public static Redis use(String name) {
		return uses.computeIfAbsent(name, n -> new Redis(Integer.parseInt(n.substring(n.lastIndexOf("db") + 2))));
	}

	/** A pooled connection on this database; the caller closes it. */
	public Jedis getJedis() {
		return pool.getResource();
	}

	/** Runs command on a pooled connection and gives the connection back. */
	private <T> T call(Function<Jedis, T> command) {
		try (Jedis jedis = getJedis()) {
			return command.apply(jedis);
		}
	}

	public String hget(String key, String field) {
		return call(jedis -> jedis.hget(key, field));
	}

	public long hset(String key, String field, String value) {
		return call(jedis -> jedis.hset(key, field, value));
	}

	public long hdel(String key, String... fields) {
		return call(jedis -> jedis.hdel(key, fields));
	}

	public String hmset(String key, Map<String, String> hash) {
		return call(jedis -> jedis.hmset(key, hash));
	}

	public long hincrBy(String key, String field, long value) {
		return call(jedis -> jedis.hincrBy(key, field, value));
	}

	public long lpush(String key, String... values) {
		return call(jedis -> jedis.lpush(key, values));
	}

	public boolean sismember(String key, String member) {
		return call(jedis -> jedis.sismember(key, member));
	}

	public long srem(String key, String... members) {
		return call(jedis -> jedis.srem(key, members));
	}

	public long expire(String key, int seconds) {
		return call(jedis -> jedis.expire(key, seconds));
	}
}
