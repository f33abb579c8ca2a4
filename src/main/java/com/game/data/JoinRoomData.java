/*
 * Carries the inputs of one join (room, account key, session and reported position) from
 * RoomManager to GameController.joinRoom on the room thread.
 */
package com.game.data;

import com.taurus.permanent.data.Session;

public class JoinRoomData {
	public Room room;
	public String session_key;
	public Session sender;
	public String gps_pos;

	public JoinRoomData(Room room, String session_key, Session sender, String gps_pos) {
		this.room = room;
		this.session_key = session_key;
		this.sender = sender;
		this.gps_pos = gps_pos;
	}
}
