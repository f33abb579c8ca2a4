// Stand-in for the club service's member cache (no registry serves it).
package com.data.cache;

public class GroupMemberCache {
	/** The key of a club member's hash in db10. */
	public static String genKey(int gid, int uid) {
		return "group_member:" + gid + ":" + uid;
	}
}
