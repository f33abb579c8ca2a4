/*
 * State of a seated player who has not readied. Entering it may arm a kick timer for club rooms
 * before the start. It handles ready commands and passes every other command to the shared base.
 */
package com.game.player.state;

import com.game.Global;
import com.game.data.Player;
import com.game.data.Timer;

/**
 * The player is in the room and not ready.
 */
public class PlayerInitState extends PlayerBaseState {
	@Override
	public void enter(Player owner) {
		// 俱乐部房间: 开局前 kick_time 秒内未准备则踢出
		if (owner.room.groupId > 0 && owner.room.kickTime > 0 && owner.room.status == 0) {
			// kickTime 1 gives a 1000 ms timer. Every entry into this state adds another timer, so
			// the task checks that this same player object is still in the room and still not
			// ready; a player who readied, left or rejoined in the meantime stays.
			owner.room.addTimer(new Timer(owner.room.kickTime * 1000L, () -> {
				if (owner.room.playerMapById.get(owner.playerid) == owner
						&& owner.stateMachine.curState instanceof PlayerInitState) {
					// gid 0, since no request is being answered.
					Global.gameCtr.exitRoom(owner, 0, true);
				}
			}));
		}
	}

	@Override
	public void execute(Player owner, String cmd, int gid, Object param) {
		switch (cmd) {
		case "ready":
			Global.gameCtr.ready(owner);
			break;
		case "ready_and_xipai":
			Global.gameCtr.readyAndXipai(owner);
			break;
		default:
			super.execute(owner, cmd, gid, param);
		}
	}
}
