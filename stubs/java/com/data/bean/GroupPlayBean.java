// Stand-in for the club service's play bean (no registry serves it): one play of a club.
package com.data.bean;

public class GroupPlayBean {
	public int gameId;
	public int maxPlayers;
	/** The play's options, JSON. */
	public String config;
}
