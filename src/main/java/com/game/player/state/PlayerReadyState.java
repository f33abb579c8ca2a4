/*
 * Marks the player ready, then sends a ready command to the room's state machine, which decides
 * whether the round starts.
 */
package com.game.player.state;

import com.game.data.Player;

/**
 * The player is ready; the room may start.
 */
public class PlayerReadyState extends PlayerBaseState {
	@Override
	public void enter(Player owner) {
		owner.ready = true;
		owner.room.stateMachine.execute("ready", 0, null);
	}
}
