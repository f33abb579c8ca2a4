/*
 * Room state before a round. A full room starts once all seated players are ready. start_game can
 * start sooner, once at least startGameNum players are seated and all of them are ready.
 */
package com.game.room.state;

import com.game.data.BasePlayBack;
import com.game.data.Player;
import com.game.data.Room;
import com.game.state.StateBase;

/**
 * Waits for the players to ready up, then starts the round.
 */
public class RoomInitState extends StateBase<Room> {
	@Override
	public void execute(Room owner, String cmd, int gid, Object param) {
		switch (cmd) {
		case "ready":
			// 满员且全部准备后开局
			if (owner.playerMapBySeat.size() == owner.maxPlayers) {
				startGame(owner);
			}
			break;
		case "start_game":
			// 提前开局: 在座玩家全部准备且不少于 start_num
			if (owner.playerMapBySeat.size() >= owner.startGameNum) {
				startGame(owner);
			}
			break;
		case "xi_pai":
			owner.notifyXiPai();
			break;
		}
	}

	private void startGame(Room owner) {
		// isplaying keeps a second ready or start_game from starting a round twice.
		if (owner.isplaying) {
			return;
		}
		// Any unready seated player cancels the start; the next ready command checks again.
		for (Player player : owner.playerMapBySeat.values()) {
			if (!player.ready) {
				return;
			}
		}
		owner.startGame();
		// The playback snapshot is taken after startGame, so it records the round number that
		// startGame leaves.
		owner.playBackData = new BasePlayBack(owner);
	}
}
