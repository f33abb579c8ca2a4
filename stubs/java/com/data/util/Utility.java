// Stand-in for the hall's helpers (no registry serves it).
package com.data.util;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

public class Utility {
	/** Pushes a pay event of the given type for uid to "event_<uid%10>" in db8, for the hall. */
	public static void payDiamo(int type, int uid, int gameId, int pay, int groupId, int pid) {
		ITObject data = TObject.newInstance();
		data.putInt("pay", pay);
		data.putInt("game", gameId);
		if (groupId > 0) {
			data.putInt("group", groupId);
			data.putInt("pid", pid);
		}
		data.putInt("uid", uid);
		data.putInt("E", type);
		Redis.use("group1_db8").lpush("event_" + uid % 10, data.toJson());
	}
}
