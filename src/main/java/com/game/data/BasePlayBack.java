/*
 * Snapshot taken when a round starts: the round number and each player's getInfo object, held in
 * one TObject that getData returns.
 */
package com.game.data;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;

/**
 * 当局录像: the round and its seated players as the round starts.
 */
public class BasePlayBack {
	private final ITObject data = TObject.newInstance();

	public BasePlayBack(Room room) {
		data.putInt("round", room.round);
		ITArray playerData = TArray.newInstance();
		// Only players in playerMapBySeat are recorded, in that map's iteration order.
		for (Player player : room.playerMapBySeat.values()) {
			playerData.addTObject(player.getInfo());
		}
		data.putTArray("playerData", playerData);
	}

	public ITObject getData() {
		return data;
	}
}
