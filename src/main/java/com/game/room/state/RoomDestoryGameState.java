/*
 * Entering this state removes the room from RoomManager and destroys it, with sendEvt true.
 */
package com.game.room.state;

import com.game.Global;
import com.game.data.Room;
import com.game.state.StateBase;

/**
 * The room is over: it is destroyed.
 */
public class RoomDestoryGameState extends StateBase<Room> {
	@Override
	public void enter(Room owner) {
		Global.roomMgr.dismissRoom(owner.roomid, true);
	}
}
