/*
 * Routes client game actions to player and room state machines, and does the broadcasting and
 * Redis work those states call back into. Joining starts in routerJoinRoom, which checks a
 * session/token pair against a Redis hash and then hands off to the room manager. joinRoom then
 * either reattaches a known player or admits a new one after seat, GPS/IP and score checks, and
 * answers with table state. The ready handlers reread the player's score from Redis and, on round
 * 0, can destroy the room and set ban flags. delRoom and delRoomSeat change shared Redis hashes
 * while holding a RedisLock on that hash's key.
 */
package com.game;

import com.data.bean.AccountBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.game.data.JoinRoomData;
import com.game.data.Player;
import com.game.data.Room;
import com.game.player.state.PlayerInitState;
import com.game.player.state.PlayerReadyState;
import com.game.room.state.RoomDestoryGameState;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.routes.ActionKey;
import com.taurus.core.routes.IController;
import com.taurus.core.util.StringUtil;
import com.taurus.permanent.data.Session;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class GameController implements IController {

	@ActionKey("1006")
	public void routerChat(Session sender, ITObject params, int gid, Player owner) {
		owner.room.broadCastToClient(0, "2017", params);
	}

	@ActionKey("1003")
	public void routerReady(Session sender, ITObject params, int gid, Player owner) {
		owner.stateMachine.execute("ready", gid, params);
	}

	@ActionKey("201004")
	public void routerReadyAndXiPai(Session sender, ITObject params, int gid, Player owner) {
		owner.stateMachine.execute("ready_and_xipai", gid, params);// 201004
	}

	@ActionKey("1004")
	public void routerStartGame(Session sender, ITObject params, int gid, Player owner) {
		owner.room.stateMachine.execute("start_game", gid, params);
	}

	@ActionKey("20836")
	public void RouterXiPai(Session sender, ITObject params, int gid, Player owner) {
		// Both state machines get the shuffle event, the player's first, and each is passed gid 0
		// rather than the request's gid.
		owner.stateMachine.execute("xi_pai", 0, params);
		owner.room.stateMachine.execute("xi_pai", 0, params);
	}

	@ActionKey("1301")
	public void routerEntrust(Session sender, ITObject params, int gid, Player owner) {
		// The toggle applies only while room status is 1 and entrust is enabled. Otherwise the
		// request is dropped and no response is sent.
		if (owner.room.status == 1 && owner.room.isEntrust()) {
			owner.entrust = params.getBoolean("ok");
			// The new entrust flag goes to everyone before the player's state enters or leaves
			// entrust.
			Global.gameCtr.updatePlayerEntrust(owner);

			Global.logger.info(owner + " manual " + (owner.entrust ? "entrust" : "quitEntrust"));
			if (owner.entrust) {
				// The request params are stored on the player before the current state handles the
				// "entrust" event.
				owner.setEntrustData(params);
				owner.stateMachine.curState.execute(owner, "entrust", gid, params);
			} else {
				owner.exitEntrust();
			}
		}
	}

	@ActionKey(value = "1002", validate = 1)
	public void routerJoinRoom(Session sender, ITObject params, int gid) {

		String session_id = params.getUtfString("session");

		String token = null;
		if (StringUtil.isEmpty(session_id)) {
			Global.logger.info("---------------参数session为null，参数params：{}", params);
			session_id = "";
		}
		// token模式时把 session字段和token字段一起赋值，以,作为分隔符号，示例：session_id="x",token="y"，字段为 session_id,y
		else {
			String[] sourceStrArray = session_id.split(",");
			// Only a value that splits into exactly two parts sets a token. "abc,xyz" gives
			// session "abc" and token "xyz", while "abc" alone leaves token null and is rejected
			// with code 2 below.
			if (sourceStrArray.length == 2) {
				session_id = sourceStrArray[0];
				token = sourceStrArray[1];
			}

			if (StringUtil.isNotEmpty(token) && StringUtil.isNotEmpty(session_id)) {
				// 取缓存对比
				String token_session = Redis.use("group1_db0").hget(token, "user");
				if (StringUtil.isEmpty(token_session)) {
					MainServer.instance.sendResponse(gid, 2, null, sender);
					return;
				}

				if (!token_session.equals(session_id)) {
					MainServer.instance.sendResponse(gid, 2, null, sender);
					return;
				}
			} else {
				MainServer.instance.sendResponse(gid, 2, null, sender);
				return;
			}
		}

		sender.setHashId(session_id);

		// The room manager does the join, and the "pos" string is passed through unparsed.
		String pos = params.getUtfString("pos");
		Global.roomMgr.joinRoom(sender, session_id, gid, pos);
	}

	@ActionKey("1303")
	public void routerAutoCard(Session sender, ITObject params, int gid, Player owner) {
		owner.manualAutoCard = params.getBoolean("autoCard");
		// Auto-card can always be switched off, but switching it on in a room whose openEntrust is
		// false is reverted silently, with no broadcast or response.
		if (owner.manualAutoCard && !owner.room.openEntrust) {
			owner.manualAutoCard = false;
			return;
		}
		// Auto-card and entrust share one flag, so this request overrides any earlier
		// routerEntrust choice.
		owner.entrust = owner.manualAutoCard;
		Global.gameCtr.updatePlayerEntrust(owner);

		Global.logger.info(owner + " manualAutoCard " + (owner.entrust ? "entrust" : "quitEntrust"));
		if (owner.manualAutoCard) {
			owner.stateMachine.curState.execute(owner, "entrust", gid, params);
		} else {
			owner.exitEntrust();
		}
	}

	@ActionKey(value = "1000", validate = 1)
	public void routerRemoveRoom(Session sender, ITObject params, int gid) {
		try {
			String roomid = params.getUtfString("room");
			Global.logger.info(roomid + " is destroy!");
			MainServer.instance.sendResponse(gid, 0, null, sender);
		} catch (Exception e) {
			Global.logger.error(e);
			MainServer.instance.sendResponse(gid, 1, null, sender);
		}
	}

	@ActionKey("1005")
	public void routerExitRoom(Session sender, ITObject params, int gid, Player owner) {
		owner.stateMachine.execute("exit_room", gid, params);
	}

	@ActionKey("1007")
	public void routerAskDismiss(Session sender, ITObject params, int gid, Player owner) {
		owner.room.dismissRunable.askDismiss(owner, gid);
	}

	@ActionKey("1008")
	public void routerDismissRoomVote(Session sender, ITObject params, int gid, Player owner) {
		boolean agree = params.getBoolean("result");
		owner.room.dismissRunable.responseDismiss(owner, agree);
	}

	@ActionKey("1001")
	public void routerUpdatePos(Session sender, ITObject params, int gid, Player owner) {
		owner.gps_pos = params.getUtfString("pos");
		updatePlayerPos(owner);
	}

	@ActionKey("1302")
	public void routerJoinSeat(Session sender, ITObject params, int gid, Player owner) {
		Global.gameCtr.joinSeat(owner, gid);
	}

	/**
	 * Returns 0 on success, or an error code: 10 when the room is full, 55, 54 or 53 for failed
	 * GPS/IP checks, and 1026 when the score is below the room limit. On each error except 10
	 * nothing in the room is changed, and the account's Redis room/seat record is cleared.
	 */
	public int joinRoom(JoinRoomData parm, int gid) {
		Room owner = parm.room;
		String session_key = parm.session_key;
		Session sender = parm.sender;
		String gps_pos = parm.gps_pos;

		AccountBean acc = AccountCache.getAccount(session_key);
		int playerid = acc.id;

		// Counts seated players only, and this matters only for accounts not already in
		// playerMapById, so a returning player can always rejoin a full room.
		boolean full = owner.playerMapBySeat.size() >= owner.maxPlayers;
		Global.logger.info("owner.status:" + owner.status);
		// Status 1 marks a reconnect into a running game. The response then carries reloadInfo,
		// and the dismissal and room-state reload hooks run below.
		boolean reload = owner.status == 1;
		String ip = acc.ip;
		// The IP stored on the account is preferred, and the socket address is used only when that
		// is empty.
		if (StringUtil.isEmpty(ip)) {
			ip = sender.getAddress();
		}

		Player player = null;
		boolean new_player = false;
		if (owner.playerMapById.containsKey(playerid)) {
			player = owner.playerMapById.get(playerid);
			// A player flagged isReload is put back into PlayerInitState before being reattached
			// to the new session.
			if (player.isReload) {
				player.isReload = false;
				player.stateMachine.changeState(Global.getState(PlayerInitState.class));
			}
			player.setSender(sender);
			Global.gameCtr.playerNetState(player);
			Global.gameCtr.updatePlayerPos(player);
		} else {
			if (full) {
				// The hash id set by routerJoinRoom is cleared so the rejected session is no
				// longer bound to this account.
				sender.setHashId(null);

				delRoomSeat(session_key, owner.room_key);

				return 10;
			}

			boolean openGps = owner.isOpenGPSCheck();
			boolean openIP = owner.isOpenIPCheck();
			if (openGps || openIP) {
				// The first failing check wins and later checks are skipped. With both checks on
				// and GPS not enabled on the client, the result is 55 and the IP is never checked.
				int errResult = 0;
				if (openGps) {
					Global.warn("room:{},playid:{},gps:{}", owner.room_key, playerid, gps_pos);
					if (!GPSUtil.isOpenGPS(gps_pos)) {
						errResult = 55;
					}

					if (errResult == 0) {
						if (owner.checkGps(gps_pos)) {

							errResult = 54;
						}
					}
				}

				if (openIP) {
					if (errResult == 0) {
						if (owner.checkIp(ip)) {
							errResult = 53;
						}
					}
				}

				if (errResult != 0) {
					delRoomSeat(session_key, owner.room_key);

					return errResult;
				}
			}

			// onseat is always true here, so the score check runs whenever the room has hpData.
			boolean onseat = true;
			long cur_hp = 0;
			// 房卡扣分
			if (onseat && owner.hpData != null) {
				// Without hpData, cur_hp stays 0 and the new player starts with a score of 0.
				cur_hp = Util.readRedisHp(owner.groupId, playerid);
				// 判断房间内的分数限制
				if (!checkHplimitInRoom(owner, cur_hp)) {
					// 分数不足
					delRoomSeat(session_key, owner.room_key);
					return 1026;
				}
			}

			player = MainServer.instance.newPlayer(playerid, owner, session_key);
			// upper_limit_hp keeps the lowest starting score among joiners, and a value of 0
			// counts as unset. With joiners holding 500 and then 300, it ends at 300.
			if (player.room.upper_limit_hp == 0 || player.room.upper_limit_hp > cur_hp) {
				player.room.upper_limit_hp = cur_hp;
			}
			player.hp.cur_hp = cur_hp;
			owner.addPlayer(player, false, onseat);
			player.setSender(sender);
			player.stateMachine.changeState(Global.getState(PlayerInitState.class));
			new_player = true;
		}

		player.nick = acc.nick;
		player.portrait = acc.portrait;
		player.sex = acc.sex;
		player.ip = ip;
		// A reconnect that sends no position keeps the position already stored for the player.
		if (StringUtil.isNotEmpty(gps_pos)) {
			player.gps_pos = gps_pos;
		}

		ITObject data = new TObject();
		if (reload) {
			data.putTObject("reloadInfo", owner.getReloadInfo(player));
		}
		data.putBoolean("reload", reload);
		data.putInt("owner", owner.owner_id);
		data.putInt("agent", owner.agent ? 1 : 0);
		// create_time must be a numeric string in the room's Redis map, or parseInt throws.
		data.putInt("createTime", Integer.parseInt(owner.redis_room_map.get("create_time")));
		data.putTObject("tableInfo", owner.getRoomInfo(player));
		player.response(data, gid, 0);

		// Only newly admitted players who hold a seat are announced to the others with 2001.
		// Players at seat 0 and reconnecting players are not announced.
		if (new_player && player.seat != 0) {
			owner.broadCastToClient(player.playerid, "2001", player.getInfo());
		}

		Global.logger.info("reload:" + reload);
		player.stateMachine.curState.reload(player);

		// join_player is set only while the dismissal and room-state reload calls run, and is
		// cleared right after them.
		if (reload) {
			owner.join_player = player;
			owner.dismissRunable.reload(player);

			owner.stateMachine.curState.reload(owner);

			owner.join_player = null;
		}

		return 0;
	}

	/**
	 * Locks on the account's session key and deletes its room and seat fields only if they still
	 * point at room_key, so a record that already names another room is left alone.
	 */
	public void delRoomSeat(String session_key, String room_key) {
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		RedisLock lock = new RedisLock(session_key, jedis0);
		try {
			lock.lock();

			String cur_room = jedis0.hget(session_key, "room");
			if (StringUtil.isNotEmpty(cur_room) && cur_room.equals(room_key)) {
				jedis0.hdel(session_key, "room", "seat");
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns false only when hpData exists and cur_hp is below limitInRoom. With a limit of 100,
	 * a score of 99 fails and 100 passes.
	 */
	public boolean checkHplimitInRoom(Room room, long cur_hp) {
		// 房卡扣分
		if (room.hpData != null) {
			int limitInRoom = room.hpData.getInt("limitInRoom");
			if (cur_hp < limitInRoom) {
				// 分数不足
				return false;
			}
		}
		return true;
	}

	/**
	 * Does the same check as checkHplimitInRoom, for an int score.
	 */
	public boolean checkHplimitPlay(Room room, int cur_hp) {
		// 房卡扣分
		if (room.hpData != null) {
			int limitInRoom = room.hpData.getInt("limitInRoom");
			if (cur_hp < limitInRoom) {
				// 分数不足
				return false;
			}
		}
		return true;
	}

	public void joinSeat(Player owner, int gid) {
		// When the room accepts the seat, the player gets their info with code 0 and the others
		// get 2001. When it refuses, the player gets code 1 with no data.
		if (owner.room.joinSeat(owner)) {
			owner.response(owner.getInfo(), gid, 0);
			owner.room.broadCastToClient(owner.playerid, "2001", owner.getInfo());
		} else {
			owner.response(null, gid, 1);
		}
	}

	public void chat(Player owner, ITObject params) {
		owner.room.broadCastToClient(0, "2017", params);
	}

	public void entrust(Player owner, int time) {
		ITObject broadParam = new TObject();
		broadParam.putInt("aid", owner.playerid);
		broadParam.putInt("time", time);
		owner.room.broadCastToClient(0, "22010", broadParam);

		Global.info("{} Ready Entrust, left time:{}", owner.playerid, time);
	}

	public void cancelEntrust(Player owner) {
		ITObject broadParam = new TObject();
		broadParam.putInt("aid", owner.playerid);
		owner.room.broadCastToClient(0, "22011", broadParam);
	}

	/**
	 * Broadcasts 2009 with the player's id and a start flag, then moves the player to
	 * PlayerReadyState.
	 */
	public void ready(Player owner) {
		ITObject broadParam = new TObject();
		broadParam.putInt("aid", owner.playerid);
		long cur_hp = Util.readRedisHp(owner.room.groupId, owner.playerid);
		// 房卡扣分
		if (cur_hp < owner.hp.cur_hp) {
			Global.logger.error("cur hp:" + cur_hp + " < hp.cur_hp:" + owner.hp.cur_hp + " playerId:" + owner.playerid);
			// 首局分数不足时解散房间并封禁
			if (owner.room.round == 0 && (!checkHplimitInRoom(owner.room, cur_hp) || cur_hp == 0)) {
				owner.room.saveMilitaryTotal(true);
				owner.room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
				String gm_key = GroupMemberCache.genKey(owner.room.groupId, owner.playerid);
				Redis.use("group1_db10").hset(gm_key, "ban", "1");
				Redis.use("group1_db10").hset(gm_key, "group_ban", "1");
				return;
			}
		} 
		owner.hp.cur_hp = cur_hp;

		// start is 1 only when the room is full and every other player is already in
		// PlayerReadyState. The caller's own state is skipped because it switches to ready right
		// after the broadcast. With 4 of 4 present and 3 others ready, start is 1, and with 3 of 4
		// present it is 0.
		boolean flag = true;
		if (owner.room.maxPlayers == owner.room.playerMapById.size()) {
			for (Map.Entry<Integer, Player> entry : owner.room.playerMapById.entrySet()) {
				if (entry.getValue().playerid == owner.playerid) {
					continue;
				}
				if (!(entry.getValue().stateMachine.curState instanceof PlayerReadyState)) {
					flag = false;
					break;
				}
			}
		} else {
			flag = false;
		}

		if (flag) {
			broadParam.putInt("start", 1);
		} else {
			broadParam.putInt("start", 0);
		}

		owner.room.broadCastToClient(0, "2009", broadParam);

		owner.stateMachine.changeState(Global.getState(PlayerReadyState.class));
	}

	/**
	 * Works like ready, but also marks the player for a shuffle, broadcasts 202009, and enters the
	 * score branch when the score is 0 even if it has not dropped.
	 */
	public void readyAndXipai(Player owner) {

		if (!owner.xi_pai) {
			owner.xi_pai = true;
		}
		long cur_hp = Util.readRedisHp(owner.room.groupId, owner.playerid);
		// 房卡扣分
		if (cur_hp < owner.hp.cur_hp || cur_hp == 0) {
			Global.logger.error(
					"cur hp:" + cur_hp + " < >>>>> hp.cur_hp:" + owner.hp.cur_hp + " playerId:" + owner.playerid);
			// 首局分数不足时解散房间并封禁
			if (owner.room.round == 0 && (!checkHplimitInRoom(owner.room, cur_hp) || cur_hp == 0)) {
				owner.room.saveMilitaryTotal(true);
				owner.room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
				String gm_key = GroupMemberCache.genKey(owner.room.groupId, owner.playerid);
				Redis.use("group1_db10").hset(gm_key, "ban", "1");
				Redis.use("group1_db10").hset(gm_key, "group_ban", "1");
				return;
			}
		} 
		owner.hp.cur_hp = cur_hp;

		ITObject broadParam = new TObject();
		broadParam.putInt("aid", owner.playerid);

		boolean flag = true;
		if (owner.room.maxPlayers == owner.room.playerMapById.size()) {
			for (Map.Entry<Integer, Player> entry : owner.room.playerMapById.entrySet()) {
				if (entry.getValue().playerid == owner.playerid) {
					continue;
				}
				if (!(entry.getValue().stateMachine.curState instanceof PlayerReadyState)) {
					flag = false;
					break;
				}
			}
		} else {
			flag = false;
		}

		if (flag) {
			broadParam.putInt("start", 1);
		} else {
			broadParam.putInt("start", 0);
		}

		owner.room.broadCastToClient(0, "202009", broadParam);

		owner.stateMachine.changeState(Global.getState(PlayerReadyState.class));
	}

	/**
	 * Builds the 2005 vote payload with the requester, the time and each listed player's
	 * dismissState. It is sent to one player when sender is given, or to the whole room otherwise.
	 */
	public void dismissRoom(Player askPlayer, Player sender, List<Player> playerList, int time) {
		ITObject parm = TObject.newInstance();
		parm.putInt("req_aid", askPlayer.playerid);
		parm.putInt("time", time);

		ITArray list = TArray.newInstance();
		parm.putTArray("list", list);

		for (Player player : playerList) {
			ITObject tem = TObject.newInstance();
			tem.putInt("aid", player.playerid);
			tem.putInt("result", player.dismissState);
			list.addTObject(tem);
		}

		if (sender != null) {
			sender.sendEvent("2005", parm);
		} else {
			askPlayer.room.broadCastToClient(0, "2005", parm);
		}
	}

	/**
	 * After a successful exit, the player's seat becomes 0, everyone gets 3002, and the room state
	 * machine gets "ready" with gid 0 and no params.
	 */
	public void joinSpectator(Player owner) {
		if (owner.room.exitSeat(owner)) {
			if (Global.loggerDebug) {
				Global.logger.info(owner + " exit seat!");
			}

			owner.seat = 0;
			ITObject data = new TObject();
			data.putInt("aid", owner.playerid);
			owner.room.broadCastToClient(0, "3002", data);
			owner.room.stateMachine.execute("ready", 0, null);
		}
	}

	public void dismisRoomFail(Room owner) {
		owner.broadCastToClient(0, "2027", null);
	}

	public void exitRoom(Player owner, int gid, boolean kick) {
		// A kicked player gets event 3001, and a player who left by choice gets a normal response
		// with code 0.
		if (kick) {
			owner.sendEvent("3001", null);
		} else {
			owner.response(null, gid, 0);
		}

		// Removal happens only before play (status 0) or for spectators. If a non-agent room's
		// owner leaves, the room is destroyed.
		if (owner.room.status == 0 || owner.spectator) {
			int owner_id = owner.room.owner_id;
			if (!owner.room.agent && owner.playerid == owner_id) {
				owner.room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
			} else {
				// If the leaving player's seat is the last occupied one, the Redis room record is
				// closed, the player is destroyed, and the room key is deleted. A failure in
				// delRoom is printed and does not stop the cleanup.
				if (owner.room.playerMapBySeat.containsKey(owner.seat) && owner.room.playerMapBySeat.size() == 1) {
					ITObject data = new TObject();
					data.putInt("aid", owner.playerid);
					owner.room.broadCastToClient(owner.playerid, "2002", data);

					// 删除缓存中的房间
					int groupId = owner.room.groupId;
					String roomid = owner.room.roomid;
					try {
						delRoom(groupId, roomid);
					} catch (Exception e) {
						e.printStackTrace();
					}
					owner.destroy(true);
					GroupPublisherService.delRoomEvt(groupId, roomid);

					Jedis jedis0 = Redis.use("group1_db0").getJedis();
					jedis0.del("room:" + roomid);
					jedis0.close();
				} else if (owner.room.playerMapBySeat.containsKey(owner.seat)) {
					ITObject data = new TObject();
					data.putInt("aid", owner.playerid);
					owner.room.broadCastToClient(owner.playerid, "2002", data);
					owner.destroy(true);
				}
			}
		}
	}

	/**
	 * The room's offline record is updated before the other players get 2003 with online set to 1
	 * or 0 from isConnect.
	 */
	public void playerNetState(Player owner) {
		ITObject param = new TObject();
		param.putInt("aid", owner.playerid);
		param.putInt("online", owner.isConnect ? 1 : 0);
		owner.room.updatePlayerOffline(owner);
		owner.room.broadCastToClient(owner.playerid, "2003", param);
	}

	public void updatePlayerPos(Player owner) {
		ITObject param = new TObject();
		param.putInt("seat", owner.seat);
		param.putUtfString("pos", owner.gps_pos);
		owner.room.broadCastToClient(owner.playerid, "2000", param);
	}

	public void updatePlayerEntrust(Player owner) {
		ITObject param = new TObject();
		param.putInt("aid", owner.playerid);
		param.putInt("type", 5);
		param.putBoolean("entrust", owner.entrust);
		owner.room.broadCastToClient(0, "3003", param);
	}

	/**
	 * Under a lock on "room:<id>", this settles and closes the room record by setting status to 2,
	 * bumping its cache version and publishing a delete event.
	 */
	public final static ITObject delRoom(int groupId, String roomId) throws Exception {
		String tag_key = "room:" + roomId;

		// 加锁后删除
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis0);
		try {
			lock.lock();

			List<String> list = jedis0.hmget(tag_key,
					new String[] { "AA", "payer", "pay", "group", "game", "status", "gpid", "fake", "players" });

			// The list indexes follow the requested field order: 0 AA, 1 payer, 2 pay, 3 group, 4
			// game, 5 status, 6 gpid, 7 fake, 8 players. status must be numeric, or parseInt
			// throws before any change is made.
			String status = list.get(5);
			int _status = Integer.parseInt(status);

			String group = list.get(3);
			int _gid = 0;
			if (StringUtil.isNotEmpty(group)) {
				_gid = Integer.parseInt(group);
			}

			String strGpid = list.get(6);
			int _gpid = 0;
			if (StringUtil.isNotEmpty(strGpid)) {
				_gpid = Integer.parseInt(strGpid);
			}

			String strFake = list.get(7);

			// Payment runs only for a room closed at status 0 that has no fake field. In that case
			// it runs only when AA is not 1, and then it charges pay to payer.
			if (_status == 0 && strFake == null) {
				int gameId = Integer.parseInt(list.get(4));

				boolean pay_AA = (Integer.parseInt(list.get(0)) == 1);
				if (!pay_AA) {
					int payer = Integer.parseInt(list.get(1));
					int pay = Integer.parseInt(list.get(2));

					Utility.payDiamo(4, payer, gameId, pay, groupId, _gpid);
				}
			}

			// For rooms with a fake field, each id in the players JSON array is removed from the
			// used_robot set. Any parse or Redis error is swallowed, so closing goes on
			// regardless.
			if (strFake != null) {
				try {
					ITArray players = TArray.newFromJsonData(list.get(8));
					for (int i = 0; i < players.size(); i++) {
						int player_id = players.getInt(i);
						Redis.use("group1_db1").srem("used_robot", new String[] { player_id + "" });
					}
				} catch (Exception e) {
				}
			}

			jedis0.hset(tag_key, "status", "2");
			BaseCache.updateCacheVer(jedis0, tag_key);

			// 发布删除房间事件
			GroupPublisherService.delRoomEvt(groupId,roomId);

			return TObject.newInstance();
		} finally {
			lock.unlock();
		}
	}

}
