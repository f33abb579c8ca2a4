// Stand-in for the club service's cache (no registry serves it): reads the play hash
// "group_play:<gid>:<pid>" (gameId, maxPlayers, config) in db10.
package com.data.cache;

import com.data.bean.GroupPlayBean;

import java.util.Map;

public class GroupCache {
	/** The play, or null when there is none. */
	public static GroupPlayBean getPlay(int gid, int pid) {
		Map<String, String> map = BaseCache.read("group1_db10", "group_play:" + gid + ":" + pid);
		if (map.isEmpty()) {
			return null;
		}
		GroupPlayBean gpb = new GroupPlayBean();
		gpb.gameId = Integer.parseInt(map.get("gameId"));
		gpb.maxPlayers = Integer.parseInt(map.get("maxPlayers"));
		gpb.config = map.get("config");
		return gpb;
	}
}
