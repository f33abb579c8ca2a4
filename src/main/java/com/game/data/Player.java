/*
 * Per-room player record: identity, seat, connection, ready and entrust flags, vote state, and
 * score and hp tallies held in two nested holders. Each player owns a StateMachine whose shared
 * states read and change these fields. setSender registers the session with MainServer so its
 * requests reach this player. destroy removes the player from its room and unbinds the session.
 * response and sendEvent send only while connected, and getInfo is the public view used by peers
 * and playbacks.
 */
package com.game.data;

import com.game.MainServer;
import com.game.state.StateMachine;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.permanent.data.Session;

import java.util.Collections;

public class Player {
	public int playerid;
	public Room room;
	public String session_id; // 账号KEY p:<id>
	/**
	 * Seat numbers run from 1 to room.maxPlayers; 0 means unseated.
	 */
	public int seat = 0; // 座位, 0 为未入座
	public int nextSeat = 0; // 下家座位
	public String nick = "";
	public String portrait = "";
	public int sex = 0;
	public String ip = "";
	public String gps_pos;
	public Session sender;
	/**
	 * Kept equal to sender != null by setSender.
	 */
	public boolean isConnect = false;
	public long offlineTime = 0;
	public boolean isReload = false; // 服务器重载的玩家
	public boolean spectator = false; // 观战
	public boolean ready = false;
	public int already_round = 0; // 房间内玩家游戏局数
	public boolean entrust = false; // 托管中
	public boolean manualAutoCard = false; // 手动自动出牌
	public int entrust_round = 0; // 连续托管局数
	public int dismissState = 0; // 解散投票 0 未投 1 同意
	public boolean xi_pai = false; // 洗牌
	public int xi_pai_total = 0; // 洗牌扣分累计
	public int practicalHpPump = 0; // 积分抽水
	public int practicalHpPumpReal = 0; // 实际抽水
	public String prs;
	public boolean is_white = false;
	public int black_white_status = 0;
	public int black_white_rate = 0;
	public boolean check_exit_limit = false;
	public String score_key;
	public String net_key;
	public StateMachine stateMachine;
	public final Hp hp = new Hp();
	public final Score score = new Score();

	public static class Hp {
		public long cur_hp = 0; // 当前炮数
		public int total_hp = 0; // 房间内累计输赢
		public int round_actual_hp = 0; // 本局实际输赢
		public int round_answer_hp = 0; // 本局应输赢
		public boolean upper_limit = false; // 水银标记
	}

	public static class Score {
		public int total_score = 0;
		public int round_score = 0;
		public double d_real_score = 0; // 补正分数
		public boolean negative_score = false; // 输光
	}

	public Player(int playerid, Room room, String session_id) {
		this.playerid = playerid;
		this.room = room;
		this.session_id = session_id;
		// Per-player keys, for example score_42 and net_42 for player 42.
		this.score_key = "score_" + playerid;
		this.net_key = "net_" + playerid;
		// Each player has its own machine; the states are shared singletons, so all per-player
		// data lives in these fields.
		this.stateMachine = new StateMachine(this);
	}

	/**
	 * A null sender marks the player offline; a session is also registered in MainServer, so its
	 * later requests reach this player.
	 */
	public void setSender(Session sender) {
		this.sender = sender;
		this.isConnect = sender != null;
		if (sender != null) {
			MainServer.instance.bindPlayer(sender, this);
		}
	}

	/**
	 * Replies are dropped without notice while the player is offline.
	 */
	public void response(ITObject param, int gid, int result) {
		if (isConnect) {
			MainServer.instance.sendResponse(gid, result, param, sender);
		}
	}

	public void sendEvent(String cmd, ITObject param) {
		if (isConnect) {
			MainServer.instance.sendEvent(cmd, param, Collections.singletonList(sender));
		}
	}

	public ITObject getInfo() {
		ITObject data = new TObject();
		data.putInt("aid", playerid);
		data.putInt("seat", seat);
		data.putUtfString("nick", nick);
		data.putUtfString("portrait", portrait);
		data.putInt("sex", sex);
		data.putUtfString("ip", ip);
		data.putUtfString("pos", gps_pos);
		data.putBoolean("ready", ready);
		data.putInt("online", isConnect ? 1 : 0);
		data.putInt("score", score.total_score);
		// cur_hp is a long but is sent as an int.
		data.putInt("hp", (int) hp.cur_hp);
		return data;
	}

	/** 重连数据; the game rules add the hands, the player's own in full. */
	public ITObject getReloadInfo(boolean self) {
		ITObject data = getInfo();
		data.putInt("round_score", score.round_score);
		data.putBoolean("entrust", entrust);
		return data;
	}

	/** 下家: the next taken seat after this one, round the table. */
	public void initSeat() {
		// Walks the seats after this one and wraps round. With maxPlayers 4, seat 3 checks 4, 1, 2
		// and then 3 itself. If no other seat is taken the player's own seat is found last; if
		// none is taken, nextSeat is left unchanged.
		for (int i = 1; i <= room.maxPlayers; i++) {
			int next = (seat - 1 + i) % room.maxPlayers + 1;
			if (room.playerMapBySeat.containsKey(next)) {
				nextSeat = next;
				return;
			}
		}
	}

	/** 重置当局数据 */
	public void clear() {
		// total_score is not reset, so it carries across rounds.
		score.round_score = 0;
		score.d_real_score = 0;
		score.negative_score = false;
	}

	public void clearHp() {
		hp.round_actual_hp = 0;
		hp.round_answer_hp = 0;
	}

	/** 抽水排名用的分数 */
	public int hpPumpValue() {
		return totalHp();
	}

	public int totalHp() {
		return hp.total_hp;
	}

	public boolean isEntrust() {
		return entrust;
	}

	/** 手动托管从头计局数 */
	public void setEntrustData(ITObject param) {
		// param is not read; only the consecutive entrust count starts again from 0.
		entrust_round = 0;
	}

	public void exitEntrust() {
		entrust = false;
	}

	/** 离开房间 */
	public void destroy(boolean sysredis) {
		// The player leaves the room first; then the session loses its hash id and its MainServer
		// entry, so its later non-validate requests reach no player.
		room.removePlayer(this, sysredis);
		if (sender != null) {
			sender.setHashId(null);
			MainServer.instance.unbindPlayer(sender, this);
		}
	}

	@Override
	public String toString() {
		return "player:" + playerid + " " + room;
	}
}
