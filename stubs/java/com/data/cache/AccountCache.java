// Stand-in for the hall's account cache (no registry serves it): reads the hash "p:<id>" in db0.
package com.data.cache;

import com.data.bean.AccountBean;

import java.util.Map;

public class AccountCache {
	/** The account at key, or null when there is none. */
	public static AccountBean getAccount(String key) {
		Map<String, String> map = BaseCache.read("group1_db0", key);
		if (map.isEmpty()) {
			return null;
		}
		AccountBean acc = new AccountBean();
		acc.id = Integer.parseInt(map.get("id"));
		acc.nick = map.get("nick");
		acc.portrait = map.get("portrait");
		acc.sex = map.containsKey("sex") ? Integer.parseInt(map.get("sex")) : 0;
		acc.ip = map.get("ip");
		acc.redis_key = key;
		return acc;
	}

	public static AccountBean getAccount(int id) {
		return getAccount("p:" + id);
	}
}
