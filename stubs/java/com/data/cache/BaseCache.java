// Stand-in for the hall's cache base (no registry serves it).
package com.data.cache;

import com.taurus.core.plugin.redis.Redis;

import java.util.Map;

import redis.clients.jedis.Jedis;

public class BaseCache {
	/** Tells other readers of the hash at key that it changed. */
	public static void updateCacheVer(Jedis jedis, String key) {
		jedis.hincrBy(key, "cache_ver", 1);
	}

	static Map<String, String> read(String db, String key) {
		try (Jedis jedis = Redis.use(db).getJedis()) {
			return jedis.hgetAll(key);
		}
	}
}
