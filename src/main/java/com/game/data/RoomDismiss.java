/*
 * Runs a room dismissal vote. askDismiss adds a room timer, counts the asker as agreeing and sends
 * the vote state to the room. responseDismiss records a yes, or cancels the vote on a no. reload
 * resends a running vote to a returning player. The room is dismissed when every seated player has
 * agreed or when the timer fires.
 */
package com.game.data;

import com.game.Global;
import com.game.room.state.RoomDestoryGameState;

import java.util.ArrayList;

/**
 * 解散投票: every seated player must agree within maxTime seconds; when the time runs out the room
 * is dismissed.
 */
public class RoomDismiss {
	public int maxTime = 60; // 投票时限(秒), 俱乐部房间取 dismiss_time
	private final Room room;
	private Player askPlayer;
	private Timer timer;

	public RoomDismiss(Room room) {
		this.room = room;
	}

	private boolean isVoting() {
		return timer != null && timer.isRuning();
	}

	public void askDismiss(Player owner, int gid) {
		// A room that bans dismissal, or a vote already running, gets result 1 and nothing
		// changes.
		if (room.isBanDismiss || isVoting()) {
			owner.response(null, gid, 1);
			return;
		}
		owner.response(null, gid, 0);
		askPlayer = owner;
		for (Player player : room.playerMapBySeat.values()) {
			player.dismissState = 0;
		}
		owner.dismissState = 1;
		// maxTime 60 gives a 60000 ms timer whose task is dismiss.
		timer = new Timer(maxTime * 1000L, this::dismiss);
		room.addTimer(timer);
		sendVotes(null);
		// With one seated player the asker's own vote completes the count, and the room is
		// dismissed at once.
		checkAllAgree();
	}

	public void responseDismiss(Player owner, boolean agree) {
		if (!isVoting()) {
			return;
		}
		if (!agree) {
			// One no stops the timer and ends the vote; the dismissState values stay until the
			// next ask resets them.
			timer.stop();
			Global.gameCtr.dismisRoomFail(room);
			return;
		}
		owner.dismissState = 1;
		sendVotes(null);
		checkAllAgree();
	}

	/** A rejoining player gets the running vote. */
	public void reload(Player player) {
		if (isVoting()) {
			sendVotes(player);
		}
	}

	private void sendVotes(Player sender) {
		// The time left is sent in whole seconds, rounded down; 59400 ms left sends 59.
		Global.gameCtr.dismissRoom(askPlayer, sender, new ArrayList<>(room.playerMapBySeat.values()),
				(int) (timer.leftTime() / 1000));
	}

	private void checkAllAgree() {
		for (Player player : room.playerMapBySeat.values()) {
			if (player.dismissState != 1) {
				return;
			}
		}
		dismiss();
	}

	private void dismiss() {
		// The timer is stopped first, so it cannot fire dismiss again; totals are saved before the
		// room enters its destroy state.
		timer.stop();
		room.saveMilitaryTotal(true);
		room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
	}
}
