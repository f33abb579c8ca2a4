/*
 * Commands shared by the ready and not-ready player states: leaving the room, marking a shuffle
 * request, and entrust. Any other command is ignored.
 */
package com.game.player.state;

import com.game.Global;
import com.game.data.Player;
import com.game.state.StateBase;

/**
 * The commands a seated player has in the states around a round.
 */
public abstract class PlayerBaseState extends StateBase<Player> {
	@Override
	public void execute(Player owner, String cmd, int gid, Object param) {
		switch (cmd) {
		case "exit_room":
			Global.gameCtr.exitRoom(owner, gid, false);
			break;
		case "xi_pai":
			owner.xi_pai = true;
			break;
		case "entrust":
			// 开局后开启托管的房间进入托管状态
			if (owner.room.status == 1 && owner.room.openEntrust) {
				owner.room.isEntrust = true;
			}
			break;
		}
	}
}
