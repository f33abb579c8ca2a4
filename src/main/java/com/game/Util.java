/*
 * Small helpers: reading a club member's hp from the group Redis store, and copying an Integer
 * list into a TArray.
 */
package com.game;

import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.List;

public class Util {
	/**
	 * 俱乐部成员当前炮数, 0 when the member has none.
	 */
	public static long readRedisHp(int groupId, int playerid) {
		String hp = Redis.use("group1_db10").hget(GroupMemberCache.genKey(groupId, playerid), "hp");
		// An absent or empty field reads as 0; non-numeric text throws NumberFormatException.
		return StringUtil.isNotEmpty(hp) ? Long.parseLong(hp) : 0;
	}

	public static ITArray toTArray(List<Integer> list) {
		ITArray array = TArray.newInstance();
		// Unboxing throws NullPointerException on a null element.
		for (int value : list) {
			array.addInt(value);
		}
		return array;
	}
}
