// Stand-in for the hall's game cache (no registry serves it): reads the hash "game:<id>" in db0,
// whose fields "pay<opt>_<seats>" are prices.
package com.data.cache;

import com.data.bean.GameBean;

import java.util.Map;

public class GameCache {
	/** The game, or null when there is none. */
	public static GameBean getGame(int gameId) {
		Map<String, String> map = BaseCache.read("group1_db0", "game:" + gameId);
		if (map.isEmpty()) {
			return null;
		}
		GameBean gb = new GameBean();
		map.forEach((field, value) -> {
			if (field.startsWith("pay")) {
				gb.pay.put(field, Integer.parseInt(value));
			}
		});
		return gb;
	}
}
