/*
 * After a round, every seated player goes back to the not-ready state; commands are then handled
 * as in RoomInitState.
 */
package com.game.room.state;

import com.game.Global;
import com.game.data.Player;
import com.game.data.Room;
import com.game.player.state.PlayerInitState;

import java.util.ArrayList;

/**
 * A round has ended: its players ready up again for the next one.
 */
public class RoomEndState extends RoomInitState {
	@Override
	public void enter(Room owner) {
		// A copy is iterated, so state changes that alter the seat map cannot disturb the loop.
		for (Player player : new ArrayList<>(owner.playerMapBySeat.values())) {
			player.stateMachine.changeState(Global.getState(PlayerInitState.class));
		}
	}
}
