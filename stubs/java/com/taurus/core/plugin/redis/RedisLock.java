// Stand-in for the game framework's Redis lock (no registry serves it): a lock key "lock:<key>"
// set only when absent, with a time-out so a dead holder cannot keep it. unlock() also gives the
// connection back to its pool, as its callers never close it themselves.
package com.taurus.core.plugin.redis;

import java.util.Collections;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class RedisLock {
	private static final String UNLOCK = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0";
	private static final int HOLD_MILLIS = 10000;

	private final String lockKey;
	private final Jedis jedis;
	private final String token = UUID.randomUUID().toString();

	public RedisLock(String key, Jedis jedis) {
		this.lockKey = "lock:" + key;
		this.jedis = jedis;
	}

	public void lock() {
		while (jedis.set(lockKey, token, SetParams.setParams().nx().px(HOLD_MILLIS)) == null) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("interrupted waiting for " + lockKey, e);
			}
		}
	}

	public void unlock() {
		try {
			jedis.eval(UNLOCK, Collections.singletonList(lockKey), Collections.singletonList(token));
		} finally {
			jedis.close();
		}
	}
}
