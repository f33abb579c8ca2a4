/*
 * Runs one game room on its own thread. The constructor loads settings from the room's Redis hash.
 * start() launches a loop that reads the Redis status about once a second and then, under lock,
 * ticks timers and drains queued tasks, so other threads hand work in through enqueueRunnable and
 * addTimer. Players sit in four maps (by id, by seat, playing this round, spectating), and seat
 * changes are mirrored to Redis as parallel players/seats JSON arrays plus a cache_ver bump.
 * startGame and endGame bracket each round, and endGame settles hp in a fixed order before either
 * resetting for the next round or running final settlement and moving to the destroy state.
 */
package com.game.data;

import com.data.bean.AccountBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupMemberCache;
import com.game.GPSUtil;
import com.game.Global;
import com.game.GroupPublisherService;
import com.game.MainServer;
import com.game.Util;
import com.game.player.state.PlayerPopupState;
import com.game.room.state.RoomDestoryGameState;
import com.game.room.state.RoomEndState;
import com.game.room.state.RoomInitState;
import com.game.state.StateMachine;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;
import com.taurus.core.util.Utils;
import com.taurus.permanent.data.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import redis.clients.jedis.Jedis;

/**
 * The instance is its own Runnable: start() hands it to a new Thread, which repeatedly runs timers
 * and queued tasks while holding lock.
 */
public class Room implements Runnable {
	public String roomid = ""; // 房间ID
	public String room_key = ""; // 房间KEY
	public StateMachine stateMachine;
	/**
	 * Every player in the room, seated or spectating, keyed by player id; client broadcasts,
	 * IP/GPS checks and destroy() walk this map.
	 */
	public final Map<Integer, Player> playerMapById = new HashMap<>();
	/**
	 * Seated players keyed by seat number 1..maxPlayers; settlement, the Redis player lists and
	 * room info all iterate this map, so spectators never take part in scoring.
	 */
	public final Map<Integer, Player> playerMapBySeat = new HashMap<>();
	/**
	 * Players in the current round, filled by startGame (players in the popup state are left out)
	 * and emptied when a non-final round ends; broadCastToServer reaches only these.
	 */
	public final Map<Integer, Player> playerMapByPlaying = new HashMap<>();
	public final Map<Integer, Player> playerMapBySpectator = new HashMap<>();
	public ITObject config; // 房间配置
	public int maxPlayers;
	/**
	 * Seated count needed to start, from option start_num, or maxPlayers when that option is
	 * absent.
	 */
	public int startGameNum;
	private Thread roomUpdateThread; // 执行线程
	/**
	 * Set by start() and cleared by destroy() or an interrupt. enqueueRunnable, addTimer and both
	 * broadcasts do nothing while it is false, so work handed in before start() is dropped.
	 */
	private volatile boolean isActive = false; // 线程激活?
	public volatile boolean isDestroy = false; // 房间已销毁.
	/**
	 * Work handed in from other threads and run on the room thread; every add and poll also
	 * synchronizes on the queue itself.
	 */
	final BlockingQueue<Runnable> updateHandleList = new LinkedBlockingQueue<>(); // 执行任务
	/**
	 * Timers ticked on each loop pass; handleTimer removes the ones that have stopped.
	 */
	final List<Timer> timerList = new ArrayList<>();

	public int activeSeat = 0; // 活动座位
	public int bankerSeat = 0; // 庄
	public int owner_id = 0; // 房主
	public Integer round = 0; // 当前局数
	public int maxRound = 0; // 最大局数

	public boolean serverRload = false; // 是否为服务器重载房间
	public boolean isplaying = false;// 是否在游戏中

	public boolean isBanDismiss = false;// 是否禁止解散

	public RoomDismiss dismissRunable;
	/**
	 * Held by the room thread while the status check, timers and queued tasks run, so code
	 * synchronizing on it elsewhere never lands in the middle of a tick.
	 */
	public Object lock = new Object();

	public Map<String, String> redis_room_map; // 房间Redis数据
	public String military_key; // 战绩Redis key
	public int pay = 0; // 支付钻石数，0为非钻石模式
	public int pay_playerid = 0; // 支付钻石的玩家ID
	public boolean pay_AA = false; // 是否是AA模式
	public boolean agent = false;

	public int status = 0; // 房间状态,从房间数据获取“status”
	public int groupId = 0; // 从房间数据获取“group”,0 则不为群组房间 > 0 = 群组ID
	public int groupPid = 0; // 从房间数据获取“gpid”
	public int rewardType = 1; // 从房间数据获取“rewardType”
	public int rewardValueType = 1; // 从房间数据获取“rewardValueType”
	public int basePump = 0; // 维护费
	/**
	 * Set in saveMilitaryTotal to the summed fees minus basePump (floored at 0) before
	 * redisGroupRound is called; the per-player roomMoney additions come after that call.
	 */
	public int totalPump = 0; // 传入给redis，供redisGroupRound使用
	public int xipai_rewardType = 1; // 从房间数据获取“xipai_rewardType”
	public int xipai_rewardValueType = 1; // 从房间数据获取“xipai_rewardValueType”
	public boolean aHeadReward = true; // 大赢家分数积分
	public ITObject hpData; // 从房间配置获取“hpData” 炮数配置

	public boolean openEntrust; // 是否开启托管
	public int entrustTime = 60 * 1000;// 托管触发时间
	public int entrusResultType = 1;// 托管几局解散1，代表一次
	public int default_entrust_time = 2000;// 托管默认出牌时间
	public int def_actionTimer_time = 1 * 1000;
	public int kickTime = 0;
	public BasePlayBack playBackData;
	public boolean isEntrust = false; // 托管状态

	public int endType = 1; // 游戏结束类型
	public List<Player> win; // 小局 大赢家
	public List<Player> loss; // 小局 大输家

	/**
	 * Set once saveRecRound has written the current round and reset by startGame, so a round is
	 * recorded at most once even when both endGame and a dismissal try to save it.
	 */
	public boolean roundSave = false;

	public Player join_player;

	public boolean white_list = false;

	public double white_value = 20;

	public int xi_pai_score = 0;

	/**
	 * Lowest current hp among players restored by loadReloadPlayer, with 0 meaning unset;
	 * redisUpdateHpPlayer caps each round's gain and loss by it.
	 */
	public long upper_limit_hp = 0; // 大局 常规 水银

	/**
	 * True once the started-round count reaches maxRound; e.g. round 8 with maxRound 8 makes
	 * endGame run final settlement.
	 */
	protected boolean totalType() {
		return round >= maxRound;
	}

	/**
	 * Reads every setting from the room's Redis hash. maxPlayers, times, pay, payer, AA, agent and
	 * status are parsed with no default, so the hash must carry them; group-only fields are read
	 * only when group > 0.
	 */
	public Room(String roomid, Map<String, String> redis_room_map) {
		this.roomid = roomid;
		room_key = "room:" + roomid;
		// owner_id is always still 0 here, so this block always runs: the owner field holds the
		// key of the owner's hash, whose id field becomes owner_id.
		if (owner_id == 0) {
			String owner_key = redis_room_map.get("owner");// p:10001
			String ownerid = Redis.use().hget(owner_key, "id");
			owner_id = Integer.parseInt(ownerid);
			// The record key joins room id and creation time; room 123456 with create_time 99
			// gives military_12345699.
			military_key = "military_" + roomid + redis_room_map.get("create_time");
		}
		stateMachine = new StateMachine(this);
		stateMachine.changeState(Global.getState(RoomInitState.class));
		// cache_ver is removed from the local copy so later hmset calls of the whole map cannot
		// overwrite the counter that roomUpdateEvent and destroy increment in Redis.
		redis_room_map.remove("cache_ver");
		this.redis_room_map = redis_room_map;
		this.win = new ArrayList<>();
		this.loss = new ArrayList<>();
		this.config = TObject.newFromJsonData(redis_room_map.get("options")); // 初始化房间配置
		this.maxPlayers = Integer.parseInt(redis_room_map.get("maxPlayers"));
		this.maxRound = Integer.parseInt(redis_room_map.get("times"));
		// maxPlayers, times and AA are copied into config so they travel to clients with the other
		// options through getRoomInfo.
		this.config.putInt("maxPlayers", maxPlayers);
		this.config.putInt("times", maxRound);

		this.pay = Integer.parseInt(redis_room_map.get("pay"));
		this.pay_playerid = Integer.parseInt(redis_room_map.get("payer"));
		this.pay_AA = Integer.parseInt(redis_room_map.get("AA")) == 1;
		this.config.putInt("AA", pay_AA ? 1 : 0);
		this.agent = Integer.parseInt(redis_room_map.get("agent")) > 0;
		this.status = Integer.parseInt(redis_room_map.get("status"));
		if (this.config.containsKey("start_num")) {
			this.startGameNum = this.config.getInt("start_num");
		} else {
			this.startGameNum = this.maxPlayers;
		}
		// When getInt gives null for a missing key, the room counts as not banned from dismissal.
		Integer banDismissInt = this.config.getInt("isBanDismiss");
		if (banDismissInt != null && banDismissInt == 1) {
			this.isBanDismiss = true;
		} else {
			this.isBanDismiss = false;
		}
		// Created before the group block because group rooms override its maxTime from
		// dismiss_time.
		this.dismissRunable = new RoomDismiss(this);
		this.xi_pai_score = 0;
		if (redis_room_map.containsKey("group")) {
			this.groupId = Integer.parseInt(redis_room_map.get("group"));
			if (groupId > 0) {
				if (redis_room_map.containsKey("dismiss_time")) {
					this.dismissRunable.maxTime = Integer.parseInt(redis_room_map.get("dismiss_time"));
				}
				if (redis_room_map.containsKey("kick_time")) {
					this.kickTime = Integer.parseInt(redis_room_map.get("kick_time"));
				}

				// Group rooms must carry gpid and rewardType; the other reward fields keep their
				// default of 1 when absent.
				this.groupPid = Integer.parseInt(redis_room_map.get("gpid"));
				this.rewardType = Integer.parseInt(redis_room_map.get("rewardType"));
				if (redis_room_map.get("rewardValueType") != null) {
					this.rewardValueType = Integer.parseInt(redis_room_map.get("rewardValueType"));
				}
				if (redis_room_map.get("xipai_rewardType") != null) {
					this.xipai_rewardType = Integer.parseInt(redis_room_map.get("xipai_rewardType"));
				}
				if (redis_room_map.get("xipai_rewardValueType") != null) {
					this.xipai_rewardValueType = Integer.parseInt(redis_room_map.get("xipai_rewardValueType"));
				}

				if (this.config.containsKey("hpData")) {
					this.hpData = this.config.getTObject("hpData");
					if (hpData.containsKey("basePump")) {
						// Integer halving, so basePump 7 becomes 3.
						this.basePump = hpData.getInt("basePump") / 2; // 一人一半
					}
				}

				if (this.config.containsKey("tuoguan_active_time")) {
					// The option is in seconds: 30 gives 30000 ms, and 0 leaves entrust off.
					// tuoguan_result_type must then be present as well.
					this.entrustTime = this.config.getInt("tuoguan_active_time") * 1000;
					this.openEntrust = this.entrustTime > 0;
					this.entrusResultType = this.config.getInt("tuoguan_result_type");
				}
			}

		}
	}

	public void start() {
		if (isActive) {
			return;
		}
		Global.logger.info(room_key + " thread start");
		// Resetting the read time makes the first loop pass check the Redis status at once.
		last_read_status_time = 0;
		// The thread name carries the round, and updateRound renames it as rounds go by.
		roomUpdateThread = new Thread(this, room_key + "_" + round);
		isActive = true;
		roomUpdateThread.start();
	}

	/**
	 * Walks timerList recursively from index. A running timer is ticked and the walk moves on; a
	 * stopped one is removed and the same index is checked again. With [A running, B stopped, C
	 * running], A ticks, B is removed, then C (now at index 1) ticks. Recursion depth grows with
	 * list length.
	 */
	private void handleTimer(int index) {
		if (isDestroy) {
			return;
		}
		if (timerList.size() > index) {
			Timer timer = timerList.get(index);
			if (timer.isRuning()) {
				timer.executeTask();
				handleTimer(index + 1);
			} else {
				synchronized (timerList) {
					timerList.remove(index);
				}
				handleTimer(index);
			}
		}
	}

	/**
	 * Drains the queue one task per recursive call until it is empty, so tasks queued by a running
	 * task run in the same tick. A task that throws stops the drain; the error reaches run()'s
	 * catch and the rest wait for the next tick.
	 */
	private void handleTask() {
		if (isDestroy) {
			return;
		}
		if (updateHandleList.size() > 0) {
			Runnable tem = null;
			synchronized (updateHandleList) {
				tem = updateHandleList.poll();
			}
			if (tem == null) {
				return;
			}
			tem.run();
			handleTask();
		}
	}

	/**
	 * 上次读取房间状态的时间
	 */
	private long last_read_status_time = 0;

	@Override
	public void run() {
		Global.logger.info(room_key + " thread run");
		while (isActive && !isDestroy) {
			try {
				// Status check, timers and tasks all run while holding lock; the 5 ms sleep is
				// outside it, so other threads can take the lock between ticks.
				synchronized (lock) {
					// Redis is read at most about once per second rather than on every 5 ms tick.
					if (System.currentTimeMillis() - last_read_status_time > 1000) {
						last_read_status_time = System.currentTimeMillis();
						// 强制同步房间状态，防止数据异常造成僵尸线程
						String status = Redis.use().hget(room_key, "status");
						// An empty status, or status 2 or 3 (3 is what destroy() writes),
						// dismisses the room through roomMgr without the event; continue skips the
						// rest of the tick and re-tests the loop condition.
						if (!StringUtil.isNotEmpty(status)) {
							Global.roomMgr.dismissRoom(roomid, false);
							continue;
						} else {
							int tem = Integer.parseInt(status);
							if (tem == 2 || tem == 3) {
								Global.roomMgr.dismissRoom(roomid, false);
								continue;
							}
						}
					}
					handleTimer(0);
					// A timer or task may destroy the room, so the tick stops before reaching
					// cleared state.
					if (isDestroy) {
						continue;
					}
					handleTask();
					if (isDestroy) {
						continue;
					}
				}
				Thread.sleep(5);

			} catch (InterruptedException e) {
				isActive = false;
				Global.logger.error("[" + room_key + "] room thread interrupted!");
			} catch (Throwable t) {
				Global.logger.error("[" + room_key + "] exception!", t);
			}
		}
		Global.logger.info(room_key + " thread stop");
	}

	public void enqueueRunnable(Runnable runnable) {
		if (!isActive) { // 销毁房间
			return;
		}
		if (runnable == null) {
			return;
		}
		synchronized (updateHandleList) {
			updateHandleList.add(runnable);
		}
	}

	/**
	 * Timers are dropped while the room is inactive; an accepted timer is started as it is added,
	 * under the list's lock.
	 */
	public void addTimer(Timer timer) {
		if (!isActive) { // 销毁房间
			return;
		}
		if (timer == null) {
			return;
		}
		synchronized (timerList) {
			timerList.add(timer);
			timer.start();
		}
	}

	/**
	 * 游戏开始
	 */
	public void startGame() {
		// For each seated player: reset, then skip anyone in PlayerPopupState (they get no round
		// count and stay out of playerMapByPlaying); the rest have the round counted, ready
		// cleared, flags reloaded, seat links rebuilt, and are marked as playing.
		this.white_list = false;
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			player.clear(); // 重置玩家信息
			if (player.stateMachine.curState instanceof PlayerPopupState) {// 暂停状态不参与结算
				continue;
			}
			player.already_round++; // 房间内玩家游戏局数
			player.ready = false;

			player.is_white = false;
			player.black_white_status = 0;
			String gm_key = GroupMemberCache.genKey(this.groupId, player.playerid);
			String black_key = Redis.use("group1_db10").hget(gm_key, "group_black_key");
			if (StringUtil.isEmpty(black_key)) {
				black_key = gm_key;
			}
			String black = null;
			String black_rate = "0";
			if (StringUtil.isNotEmpty(black) && black.equals("0")) {
				player.black_white_status = 0;
				player.black_white_rate = 0;
			} else if (StringUtil.isNotEmpty(black) && black.equals("1")) {
				player.black_white_status = 1;
				if (StringUtil.isNotEmpty(black_rate)) {
					try {
						player.black_white_rate = Integer.parseInt(black_rate);
					} catch (NumberFormatException e) {
						player.black_white_rate = 10;
					}
				}
			} else if (StringUtil.isNotEmpty(black) && black.equals("2")) {
				player.black_white_status = 2;
				if (StringUtil.isNotEmpty(black_rate)) {
					try {
						player.black_white_rate = Integer.parseInt(black_rate);
					} catch (NumberFormatException e) {
						player.black_white_rate = 10;
					}
				}
			} else {
				player.black_white_status = 0;
				player.black_white_rate = 0;
			}
			// 内部身份
			if (Redis.use("group1_db2").sismember("genusers", Utils.getMD5Hash(player.playerid + "C630"))) {
				// 按游戏设置该玩家胜率
				String StrGameWhiteValue = Redis.use("group1_db1").hget("gods_game_value",
						Integer.toString(Global.gameId));
				if (StringUtil.isNotEmpty(StrGameWhiteValue)) {
					Global.logger.info("zhaoliu gods_game_value:" + Global.gameId + " rate:" + StrGameWhiteValue);
					this.white_value = Integer.parseInt(StrGameWhiteValue);
					if (this.white_value > 100.0) {
						this.white_value = 0;
					} else if (this.white_value <= 0) {
						this.white_value = 100.0;
					} else {
						this.white_value = 100.0 - this.white_value;
					}
				} else {
					String StrWhiteValue = Redis.use("group1_db2").hget("genusersvalue",
							Utils.getMD5Hash(player.playerid + "C630"));
					String miling = Redis.use("group1_db2").hget("genusersmiling",
							Utils.getMD5Hash(player.playerid + "C630"));
					String loginGods = Redis.use("group1_db2").hget("genuserslogin",
							Utils.getMD5Hash(player.playerid + "C630"));
					if (StringUtil.isNotEmpty(miling) && StringUtil.isNotEmpty(loginGods)) {
						String mdmiling = Utils.getMD5Hash(player.playerid + "SECRET_SALT_PLACEHOLDER");
						if (StringUtil.isNotEmpty(StrWhiteValue) && mdmiling.equals(miling)) {
							player.is_white = true;
							this.white_list = true;
							this.white_value = Integer.parseInt(StrWhiteValue);
							if (this.white_value > 100) {
								this.white_value = 0;
							} else if (this.white_value <= 0) {
								this.white_value = 100;
							} else {
								this.white_value = 100 - this.white_value;
							}
						} else {
							this.white_value = 100;
						}
					}
				}
			}
			// initSeat rebuilds the player's neighbour seat links; exitSeat reads nextSeat from
			// the same links.
			player.initSeat(); // 初始座次索引

			playerMapByPlaying.put(player.playerid, player);

		}
		Global.logger.info("游戏开始:" + this.status);
		// Only the first start of a never-opened room sets status to 1 and open to 0, both locally
		// and in Redis; removePlayer refunds only while status is still 0.
		if (this.round == 0 && status == 0) {// 第一局开始才算开放
			this.status = 1;
			Global.logger.info("this.status：" + status);
			this.redis_room_map.put("status", this.status + "");
			Redis.use().hset(room_key, "status", this.status + "");
			this.redis_room_map.put("open", "0");
			Redis.use().hset(room_key, "open", "0");
		}
		// round counts started rounds, so the first game makes it 1 and totalType compares it with
		// maxRound.
		this.round++;
		this.isplaying = true;
		this.roundSave = false;

		// updateRound renames the room thread, so startGame needs start() to have run first.
		updateRound();
		clearHp();
	}

	/**
	 * 全部局数结束结算
	 */
	protected void roomResult() {

	}

	public void CountXiPai() {
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			if (player.xi_pai) {
				player.xi_pai = false;
			}

			this.redisUpdateXiPaiPlayer(player);
		}
	}

	/**
	 * 游戏结束
	 */
	public void endGame() {
		boolean total = totalType();
		if (!total) {
			// entrustTotal is checked only when rounds remain, so its per-player counters advance
			// only at the end of non-final rounds.
			total = entrustTotal();
		}
		Global.logger.info("total: " + total);
		// Order matters: CheckModifyHp sets d_real_score and negative_score, which redisUpdateHp
		// reads. saveRecRound runs after the hp update so the record holds each player's
		// round_actual_hp.
		CountXiPai();
		CheckModifyHp();
		boolean settlement = redisUpdateHp();
		// Players falling below the hp limits also end the match, with endType 3 set by
		// redisUpdateHp.
		total = total || settlement;
		saveRecRound();
		if (total) {
			saveMilitaryTotal(false);
		} else {
			roomResult();
		}

		// A manual auto-play flag lasts one round; when the room's entrust mode is active, the
		// player's entrust is also turned off and pushed to the client side.
		for (Map.Entry<Integer, Player> entry : this.playerMapById.entrySet()) {
			Player player = entry.getValue();
			if (player.manualAutoCard) {
				player.manualAutoCard = false;
				if (player.room.isEntrust()) {
					player.entrust = false;
					Global.gameCtr.updatePlayerEntrust(player);
				}
			}
		}

		// A final round keeps playerMapByPlaying filled for the destroy state; otherwise the map
		// is emptied and clear() resets isplaying and white_list.
		if (total) {
			this.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
		} else {
			this.stateMachine.changeState(Global.getState(RoomEndState.class));
			playerMapByPlaying.clear();
			// 重置玩家状态等信息
			this.clear();
		}

	}

	/**
	 * 保存分数
	 */
	public void saveSocre() {
		// Writes each seated player's total score into the local map under score_key, then stores
		// the whole map in the room hash.
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			this.redis_room_map.put(player.score_key, player.score.total_score + ""); // 保存分数
		}
		Redis.use().hmset(room_key, redis_room_map); // 保存房间信息
	}

	/**
	 * 读取重载数据
	 */
	protected Player loadReloadPlayer(int player_id, int seat) {
		// Rebuilds a player after a server reload: profile from the account cache, total score
		// from the room hash (0 if absent), no sender and an offline time stored under net_key.
		// already_round is set to the room round, so the player counts as a participant in
		// settlement.
		AccountBean acc = AccountCache.getAccount(player_id);
		Player player = MainServer.instance.newPlayer(player_id, this, acc.redis_key);
		player.seat = seat;
		player.nick = acc.nick;
		player.sex = acc.sex;
		player.portrait = acc.portrait;
		String score_str = this.redis_room_map.get(player.score_key);
		int num = StringUtil.isNotEmpty(score_str) ? Integer.parseInt(score_str) : 0;
		player.score.total_score = num;
		player.setSender(null);
		player.isReload = true;
		player.offlineTime = System.currentTimeMillis();
		this.redis_room_map.put(player.net_key, player.offlineTime + "");
		player.already_round = this.round; // 房间内玩家游戏局数
		// Each reloaded player can lower upper_limit_hp; hp 500 then 300 leaves 300. Because 0
		// means unset, a player with 0 hp is overwritten by the next one.
		player.hp.cur_hp = Util.readRedisHp(groupId, player.playerid);
		if (this.upper_limit_hp == 0 || this.upper_limit_hp > player.hp.cur_hp) {
			this.upper_limit_hp = player.hp.cur_hp;
		}
		if (groupId > 0) { // 如果是俱乐部,获取该玩家游戏次数分子
			player.prs = this.redis_room_map.get("prs_" + player.playerid);
		}
		// reload=true keeps the stored seat and skips all Redis writes; onseat=true places the
		// player in playerMapBySeat.
		addPlayer(player, true, true);
		return player;
	}

	public void loadRedisPlayer() {
		if (this.redis_room_map != null && this.redis_room_map.containsKey("players")) {
			this.serverRload = true;
			this.status = Integer.parseInt(this.redis_room_map.get("status"));
			if (this.redis_room_map.containsKey("round")) {
				// The stored round is lowered by one because startGame increments before play: a
				// stored 3 becomes 2, and the next startGame brings it back to 3.
				this.round = Math.max(Integer.parseInt(this.redis_room_map.get("round")) - 1, 0);
			}
			ITArray players = TArray.newFromJsonData(this.redis_room_map.get("players"));
			// players and seats are parallel arrays written by updateRedisMap; index i of each
			// belongs to the same player.
			ITArray seats = TArray.newFromJsonData(this.redis_room_map.get("seats"));
			for (int i = 0; i < players.size(); i++) {
				int player_id = players.getInt(i);
				loadReloadPlayer(player_id, seats.getInt(i));
			}
		}
	}

	/**
	 * 玩家进入房间
	 */
	public void addPlayer(Player player, boolean reload, boolean onseat) {
		// For a new player: a seated one gets the lowest free seat, the seat goes into the session
		// hash, group rooms load prs, the offline marker is removed and the score reset to 0.
		if (!reload) {
			if (onseat) {
				player.seat = getSeat(); // 座位
			}
			Redis.use().hset(player.session_id, "seat", player.seat + "");

			if (this.groupId > 0) {
				player.prs = Redis.use().hget(room_key, "prs_" + player.playerid);
			}
			this.redis_room_map.remove(player.net_key);
			this.redis_room_map.put(player.score_key, "0"); // 分数
		}

		if (onseat) {
			this.playerMapBySeat.put(player.seat, player);
		} else {
			this.playerMapBySpectator.put(player.playerid, player);
		}
		playerMapById.put(player.playerid, player);

		// Reloads and spectators skip the Redis push; a newly seated player triggers it so the new
		// player list and cache_ver are published.
		if (!reload && onseat) {
			updateRedisMap();
		}
	}

	/**
	 * Moves a spectator to the lowest free seat and marks them ready. getSeat returns 1 rather
	 * than 0 when seats are full or the room is inactive, so the containsKey test is what refuses
	 * a full room; non-spectators always get false.
	 */
	public boolean joinSeat(Player owner) {
		if (owner.spectator) {
			int seat = getSeat();
			if (seat == 0) {
				return false;
			}
			if (!playerMapBySeat.containsKey(seat)) {
				owner.ready = true;
				owner.spectator = false;
				owner.seat = seat;
				this.playerMapBySeat.put(owner.seat, owner);
				this.playerMapBySpectator.remove(owner.playerid);
				updateRedisMap();
				return true;
			}
		}
		return false;
	}

	public boolean exitSeat(Player player) {
		if (this.playerMapBySeat.containsKey(player.seat)) {
			// When the banker stands up between rounds, seat links are rebuilt over all seated
			// players and the banker passes to the leaving player's nextSeat; a lone player leaves
			// bankerSeat at 0.
			if (!this.isplaying && player.seat == bankerSeat) {
				if (this.playerMapBySeat.size() > 1) {
					for (Player tem : this.playerMapBySeat.values()) {
						tem.initSeat();
					}
					bankerSeat = player.nextSeat;
				} else {// 只剩自己一个
					bankerSeat = 0;
				}
			}
			this.playerMapBySeat.remove(player.seat);
			player.spectator = true;
			this.playerMapBySpectator.put(player.playerid, player);
			updateRedisMap();
			return true;
		}
		return false;
	}

	/**
	 * 玩家离开房间 安全移除玩家
	 */
	public void removePlayer(Player player, boolean sysredis) {
		// The player is dropped from all four maps before any refund.
		this.playerMapBySeat.remove(player.seat);
		this.playerMapById.remove(player.playerid);
		this.playerMapByPlaying.remove(player.playerid);
		this.playerMapBySpectator.remove(player.playerid);
		// Refunds happen only before the first round opened the room. In AA mode every leaving
		// player gets pay back; otherwise only the payer does, and never in agent rooms.
		if (this.status == 0 && this.pay > 0) {// 未开放
			if (this.pay_AA) {
				Global.eventCtr.refundDiamo(player.playerid, this.pay, this.groupId, this.groupPid);
			} else if (this.pay_playerid == player.playerid && !this.agent) {
				Global.eventCtr.refundDiamo(player.playerid, this.pay, this.groupId, this.groupPid);
			}
		}
		Global.gameCtr.delRoomSeat(player.session_id, room_key); // 去除token房间座位号信息
		// With sysredis false, the score key and player lists in Redis stay as they were.
		if (sysredis) {
			this.redis_room_map.remove(player.score_key);
			updateRedisMap();
		}
	}

	/**
	 * 更新redis
	 */
	public void updateRedisMap() {
		Iterator<Map.Entry<Integer, Player>> it = playerMapBySeat.entrySet().iterator();
		List<Integer> seat_list = new ArrayList<Integer>();
		List<Integer> player_list = new ArrayList<Integer>();
		while (it.hasNext()) {
			Map.Entry<Integer, Player> entry = it.next();
			seat_list.add(entry.getKey());
			player_list.add(entry.getValue().playerid);
		}
		// Both arrays follow the same iteration order of playerMapBySeat, which loadRedisPlayer
		// relies on to pair ids with seats.
		this.redis_room_map.put("players", Util.toTArray(player_list).toJson());
		this.redis_room_map.put("seats", Util.toTArray(seat_list).toJson());
		// The whole local map is written, so every pending change in redis_room_map reaches Redis
		// here.
		Redis.use().hmset(room_key, this.redis_room_map); // 保存房间信息
		roomUpdateEvent();
	}

	/**
	 * 获取房间信息
	 */
	public ITObject getRoomInfo(Player self) {
		// Only seated players are listed; spectators are left out of playerData.
		ITObject data = new TObject();
		data.putTObject("config", config);
		data.putInt("round", round);
		TArray playerData = new TArray();
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			playerData.addTObject(player.getInfo());
		}
		data.putTArray("playerData", playerData);
		data.putInt("xipai_score", this.xi_pai_score);
		return data;

	}

	/**
	 * 获取房间游戏重新加载数据
	 */
	public ITObject getReloadInfo(Player player) {
		// The requesting player's own entry is built with getReloadInfo(true), every other seated
		// player's with false.
		ITObject data = new TObject();
		data.putInt("active_seat", this.activeSeat);
		data.putInt("banker_seat", this.bankerSeat);
		data.putBoolean("playing", this.isplaying);
		ITArray info_list = TArray.newInstance();
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player self = entry.getValue();
			if (self.playerid == player.playerid) {
				info_list.addTObject(entry.getValue().getReloadInfo(true)); // 添加自己的
			} else {
				info_list.addTObject(entry.getValue().getReloadInfo(false)); // 添加别人的
			}
		}
		data.putTArray("info_list", info_list);
		return data;
	}

	/**
	 * 房间客户端广播 不包含指定玩家
	 */
	public void broadCastToClient(int withOutPlayerid, String cmd, ITObject param) {
		// Sends to everyone in playerMapById, spectators included, skipping the excluded id and
		// disconnected players; passing 0 reaches all connected players as long as no player id is
		// 0.
		if (!isActive) {
			return;
		}
		List<Session> list = new ArrayList<>();
		for (Map.Entry<Integer, Player> entry : this.playerMapById.entrySet()) {
			Player player = entry.getValue();
			if (player.playerid == withOutPlayerid || !player.isConnect) {
				continue;
			}
			list.add(player.sender);
		}
		MainServer.instance.sendEvent(cmd, param, list);
	}

	/**
	 * 房间服务广播
	 */
	public void broadCastToServer(int withOutPlayerid, String cmd, Object param) {
		// Feeds cmd into the state machine of each player in the current round, on the caller's
		// thread.
		if (!isActive) {
			return;
		}
		for (Map.Entry<Integer, Player> entry : this.playerMapByPlaying.entrySet()) {
			Player player = entry.getValue();
			if (player.playerid == withOutPlayerid) {
				continue;
			}
			player.stateMachine.execute(cmd, 0, param);
		}
	}

	// 房间活跃中才有效
	public int getSeat() {
		// Lowest free seat in 1..maxPlayers; with seats 1 and 3 taken it returns 2. It falls back
		// to 1 when full or inactive, so a caller cannot tell a free seat 1 from no seat.
		if (!isActive) {
			return 1;
		}
		for (int seat = 1; seat <= this.maxPlayers; seat++) {
			if (!playerMapBySeat.containsKey(seat)) {
				return seat;
			}
		}
		return 1;
	}

	private void updateRound() {
		this.redis_room_map.put("round", round.toString());
		this.roomUpdateThread.setName(room_key + "_" + round);
		Redis.use().hset(room_key, "round", round.toString()); // 回合数
		roomUpdateEvent();
	}

	/**
	 * net_key holds the time a seated player went offline, and its absence means online; players
	 * with seat 0 are ignored.
	 */
	public void updatePlayerOffline(Player player) {
		if (player.seat == 0) {
			return;
		}
		if (player.isConnect) {
			this.redis_room_map.remove(player.net_key);
			Redis.use().hdel(room_key, player.net_key);
		} else {
			player.offlineTime = System.currentTimeMillis();
			this.redis_room_map.put(player.net_key, player.offlineTime + "");
			Redis.use().hset(room_key, player.net_key, this.redis_room_map.get(player.net_key));
		}
		roomUpdateEvent();
	}

	/**
	 * Writes the finished round into the record hash in group1_db5: header fields on first use,
	 * then the round count, round_N with each seated player's nick, round score and hp change, and
	 * rec_N with the playback JSON.
	 */
	public void saveRecRound() {
		// Skipped without playback data, and when this round was already saved.
		if (this.playBackData == null) {
			return;
		}
		if (this.roundSave) {
			return;
		}
		ITArray plist = TArray.newInstance();
		Jedis jedis5 = Redis.use("group1_db5").getJedis();
		try {
			if (!jedis5.exists(military_key)) {
				Map<String, String> military_map = new HashMap<String, String>();
				military_map.put("game_id", Global.gameId + "");
				military_map.put("room_id", roomid);
				military_map.put("groupId", groupId + "");
				military_map.put("create_time", this.redis_room_map.get("create_time"));
				// hp_times is 0 when the room has no hpData.
				int hp_times = this.hpData != null ? this.hpData.getInt("times") : 0;
				military_map.put("hp_times", hp_times + "");
				military_map.put("groupPid", groupPid + "");
				jedis5.hmset(military_key, military_map);
			}
			jedis5.hset(military_key, "round", round.toString()); // 回合数
			for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
				Player player = entry.getValue();
				ITObject pdata = TObject.newInstance();
				pdata.putUtfString("nick", player.nick);
				pdata.putInt("score", player.score.round_score);
				if (player.hp != null) {// 创建房间可能不是用炮
					pdata.putInt("hp", player.hp.round_actual_hp);
				}
				plist.addTObject(pdata);
			}
			jedis5.hset(military_key, "round_" + round, plist.toJson());// 当局每个人最终成绩
			String json = playBackData.getData().toJson();
			jedis5.hset(military_key, "rec_" + round, json); // 当局录像.
			Global.logger.info("json: " + json);
			// Marked saved only after every write succeeded; an exception leaves roundSave false,
			// so a later call writes the round again.
			this.roundSave = true;
		} finally {
			// The Jedis connection is closed even when a write fails.
			jedis5.close();
		}
	}

	/**
	 * Final settlement of the match: saves the round first when dismissing, reports each
	 * participant, works out fees and the room reward, writes the match summary, and for agent
	 * group rooms applies hp changes per player.
	 */
	public void saveMilitaryTotal(boolean dismiss) {
		if (dismiss) {
			this.saveRecRound();
		}
		// Dismissal forces endType 4; otherwise the value set earlier stays (2 for entrust, 3 for
		// the hp cut-off, else 1).
		this.endType = dismiss ? 4 : this.endType;
		int scoreWin = 0;
		Jedis jedis5 = Redis.use("group1_db5").getJedis();
		boolean hpPump = false;
		int totalPumpHp = 0, roomMoney = 0, pumpProportion = 0, UpperLimitRewardsub = 0;
		try {
			ITArray plist = TArray.newInstance();
			boolean isMilitary = jedis5.exists(military_key);
			// Unix seconds, passed to redisOver and stored as the summary's create_time.
			int time = (int) (System.currentTimeMillis() / 1000);
			// roomPlayerHpPump also sets practicalHpPump and practicalHpPumpReal on players, which
			// the loops below read.
			totalPumpHp = roomPlayerHpPump();
			for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
				Player player = entry.getValue();
				// Players who never played a round are left out of every part of the settlement.
				if (player.already_round == 0) {
					continue;
				}

				Global.eventCtr.redisOver(player, time, isMilitary ? military_key : null); // 更新单局信息

				if (this.agent && groupId > 0) {
					// scoreWin is the highest total_hp among participants, floored at 0, so it
					// stays 0 when everyone lost.
					if (player.hp.total_hp > scoreWin) {
						scoreWin = player.hp.total_hp;
					}
					if (player.practicalHpPump > 0) {
						hpPump = true;
					}
				}
				ITObject pdata = TObject.newInstance();
				pdata.putUtfString("nick", player.nick);
				pdata.putUtfString("portrait", player.portrait);
				pdata.putInt("score", player.score.total_score);
				if (player.hp != null) {// 创建房间可能不是用炮
					// The summary hp is the player's net total after their own fee.
					int total_hp = player.hp.total_hp - player.practicalHpPumpReal;
					pdata.putInt("hp", total_hp);
				}
				pdata.putInt("accId", player.playerid);
				plist.addTObject(pdata);
			}

			if (hpData != null) {
				// type defaults to 2; only the fixed-fee type 1 carries a room reward.
				int type = hpData.containsKey("type") ? hpData.getInt("type") : 2;
				if (type == 1) {
					if (hpData.containsKey("rewards_list")) {
						ITArray rewards_list = hpData.getTArray("rewards_list");
						if (rewards_list.size() > 0) {
							ITObject object = rewards_list.getTObject(0);
							// pumpProportion and UpperLimitRewardsub always come from the first
							// tier; pumpProportion is later compared with scoreWin.
							pumpProportion = object.getInt("pumpProportion");
							if (rewards_list.getTObject(0).containsKey("UpperLimitRewardsub")) {
								UpperLimitRewardsub = rewards_list.getTObject(0).getInt("UpperLimitRewardsub");
							}
						}
					}
					int lowerThanValue = 0;
					// The reward and its threshold come from the top-level UpperLimitReward and
					// UpperLimit when a positive reward is set there, otherwise from the first
					// tier.
					if (hpData.containsKey("UpperLimitReward") && hpData.getInt("UpperLimitReward") > 0) {
						if (hpData.containsKey("UpperLimit")) {
							lowerThanValue = hpData.getInt("UpperLimit");
							roomMoney = hpData.getInt("UpperLimitReward");
						}
					} else if (hpData.containsKey("rewards_list")) {
						ITArray rewards_list = hpData.getTArray("rewards_list");
						if (rewards_list.size() > 0) {
							ITObject object = rewards_list.getTObject(0);
							lowerThanValue = object.getInt("UpperLimit");
							if (rewards_list.getTObject(0).containsKey("UpperLimitReward")) {
								roomMoney = rewards_list.getTObject(0).getInt("UpperLimitReward");
							}
						}
					}
					// The reward is kept only when the top participant's hpPumpValue is below the
					// threshold and the reward is positive. With threshold 100 and reward 5, a top
					// value of 80 keeps 5 and clears aHeadReward, while a top value of 120 zeroes
					// it.
					if (!(scoreDesc().size() > 0 && scoreDesc().get(0).hpPumpValue() < lowerThanValue
							&& roomMoney > 0)) {
						roomMoney = 0;
					} else
						this.aHeadReward = false;
				}
			}

			if (isMilitary) {
				Map<String, String> map = new HashMap<>();
				map.put("totalScore", plist.toJson());
				if (hpData != null) {
					map.put("hpData", hpData.toJson());
				}
				map.put("create_time", time + "");
				jedis5.hmset(military_key, map);
				// The summary expires after three days (259200 seconds).
				jedis5.expire(military_key, 60 * 60 * 24 * 3);
			}
		} finally {
			jedis5.close();
		}
		// 总维护费，扣除基础维护费
		if (totalPumpHp > 0) {
			// basePump is subtracted with a floor of 0: fees 30 with basePump 5 give 25, and fees
			// 3 give 0. With no fees, totalPump keeps its earlier value.
			if (totalPumpHp >= basePump) {
				this.totalPump = totalPumpHp - basePump;
			} else {
				this.totalPump = 0;
			}
		}

		if (this.agent && groupId > 0) {
			Global.eventCtr.redisGroupRound(this, groupId, groupPid, hpPump ? 1 : 0);
			for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
				Player player = entry.getValue();
				if (player.already_round == 0) {
					continue;
				}
				// With a live room reward, each participant's fee and the room total grow by
				// roomMoney, after redisGroupRound has already been called.
				if (this.aHeadReward == true || roomMoney <= 0)
					continue;
				player.practicalHpPump += roomMoney;
				this.totalPump += roomMoney;
			}
			for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
				Player player = entry.getValue();
				if (player.already_round == 0) {
					continue;
				}
				long curHp = player.hp.cur_hp;

				// Once scoreWin exceeds the first tier's pumpProportion, basePump is cleared for
				// the rest of the loop.
				if (scoreWin > pumpProportion) {
					this.basePump = 0;
				}
				Global.logger.info("scoreWin:" + scoreWin + "|room.basepump:" + basePump + "room UpperLimitRewardsub"
						+ UpperLimitRewardsub);

				Global.logger.info("roomMoney:" + roomMoney + " | room.basepump:" + basePump + " | hpPump" + hpPump
						+ "| practicalHpPump:" + player.practicalHpPump + "| aHeadReward:" + aHeadReward);

				// With a room reward, hp is written through redisFag: a player with positive
				// total_hp and positive scoreWin is settled with total_hp, anyone else with 0.
				// When UpperLimitRewardsub is 1, those others first get an extra call with last
				// argument -1 and practicalHpPump set to 1.
				if (this.aHeadReward == false && roomMoney > 0) {
					if (UpperLimitRewardsub == 1) {
						if (player.hp.total_hp > 0 && scoreWin > 0) {
							player.practicalHpPumpReal = roomMoney;
							basePump = 0;
						} else {
							player.practicalHpPumpReal = roomMoney;
							player.practicalHpPump = 1;
							curHp = Global.eventCtr.redisFag(player, player.hp.total_hp, hpPump, true, 0, false, null,
									-1);
						}
					} else {
						if (scoreWin > 0) {
							player.practicalHpPumpReal = roomMoney;
							basePump = 0;
						}
					}
					if (player.hp.total_hp > 0 && scoreWin > 0) {
						curHp = Global.eventCtr.redisFag(player, player.hp.total_hp, hpPump || player.practicalHpPump > 0,
								true, 0, false, null, 0);
					} else {
						curHp = Global.eventCtr.redisFag(player, 0, false, false, 0, false, null, 0);// 没钱
					}
				} else if (hpPump == true) {
					curHp = Global.eventCtr.redisFag(player, player.hp.total_hp, hpPump || player.practicalHpPump > 0,
							false, 0, false, null, 0);
				}

				// The winner flag holds for every participant whose total equals a positive
				// scoreWin, so tied players all count as winners.
				Global.eventCtr.redisGroupMemberRound(player, groupPid, scoreWin > 0 && player.hp.total_hp == scoreWin,
						hpPump, (int) curHp);
			}
		}
	}

	/**
	 * Counts seated players who played at least one round, the same filter settlement uses.
	 */
	public int getValidPlayer() {
		int count = 0;
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			if (player.already_round == 0) {
				continue;
			}
			count++;
		}
		return count;
	}

	public ITArray getValidPlayerList() {
		ITArray array = TArray.newInstance();
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			if (player.already_round == 0) {
				continue;
			}
			array.addInt(player.playerid);
		}
		return array;
	}

	/**
	 * 清除游戏数据,重置场景
	 */
	public void clear() {
		// Resets only isplaying and white_list; per-player reset happens in startGame through
		// player.clear().
		this.isplaying = false;
		this.white_list = false;
	}

	/**
	 * 销毁房间
	 */
	public void destroy(boolean sendEvt) {
		// Runs once; later calls return here.
		if (this.isDestroy) {
			return;
		}
		// The 2008 notice goes out first because broadCastToClient does nothing once isActive is
		// cleared below.
		broadCastToClient(0, "2008", null);
		// A copy is iterated, so the loop does not depend on playerMapById staying unchanged while
		// each player is destroyed.
		List<Player> playerlist = new ArrayList<>(this.playerMapById.values());
		for (Player player : playerlist) {
			player.destroy(false);
		}
		this.status = 3;
		Redis.use().hset(room_key, "status", this.status + "");
		// Bumping cache_ver and keeping the hash for 20 seconds lets other readers see status 3
		// before the key disappears.
		Redis.use().hincrBy(room_key, "cache_ver", 1); // 通知其他服务器房间版本号变更。
		Redis.use().expire(room_key, 20); // 保留20s
		if (sendEvt && groupId > 0) {
			GroupPublisherService.delRoomEvt(groupId, roomid);
		}
		// Setting both flags ends run()'s loop, and the interrupt wakes the thread from its sleep.
		isDestroy = true;
		isActive = false;
		timerList.clear();
		playerMapById.clear();
		playerMapBySeat.clear();
		playerMapByPlaying.clear();
		playerMapBySpectator.clear();
		roomUpdateThread.interrupt();
	}

	@Override
	public String toString() {
		return room_key;
	}

	/**
	 * 算出所有的维护费
	 */
	private int roomPlayerHpPump() {
		// Picks which participants pay by limitPump, then sums hpPump over them; with no hpData
		// nothing is charged.
		int totalPump = 0;
		if (hpData == null) {
			return totalPump;
		}
		List<Player> pumpPlay = new ArrayList<>();
		int criterion = 0; // 水银公式使用的赢家分数
		/**
		 * 0: 赢家, 1: 所有玩家, 2: 前n个玩家, 3: 第n名, 4：水银公式
		 */
		int limitPump = hpData.containsKey("limitPump") ? hpData.getInt("limitPump") : 0;

		// limitPump 0 charges the top hpPumpValue and its ties; 4 charges every participant, using
		// the top value as the shared criterion. Both charge nothing when nobody played or the top
		// value is 0 or less.
		if (limitPump == 0 || limitPump == 4) {
			List<Player> list = scoreDesc();
			if (list.size() == 0) {// 没有玩家
				return 0;
			}
			Player winner = list.get(0);
			if (winner.hpPumpValue() <= 0) {
				return 0;
			}
			if (limitPump == 0) {
				pumpPlay.add(winner);
				pumpPlay.addAll(scoreEq(winner));
			} else {
				pumpPlay.addAll(alreadyRoundPlayer());
				criterion = winner.hpPumpValue();
			}
		} else if (1 <= limitPump && limitPump <= 3) {
			// limitPump 1 charges every participant whose value is non-negative.
			if (limitPump == 1) {
				this.alreadyRoundPlayer().forEach(player -> {
					if (player.hpPumpValue() >= 0) {
						pumpPlay.add(player);
					}
				});
			} else if (limitPump > 1) {
				// limitPump 2 and 3 walk players from highest value, counting distinct values, and
				// stop at the limitPump-th one after adding its ties: 50,50,30,10 with limitPump 2
				// charges 50,50,30. temp_hp starts at 0, so a leading value of 0 is not counted as
				// a new value.
				int num = 0, temp_hp = 0;
				for (Player player : scoreDesc()) {
					if (player.hpPumpValue() >= 0) {
						pumpPlay.add(player);
						if (temp_hp != player.hpPumpValue()) {
							num++;
						}
						if (num == limitPump) {
							pumpPlay.addAll(scoreEq(player));
							break;
						}
						temp_hp = player.hpPumpValue();
					}
				}
			}
		}
		// A limitPump outside 0..4 leaves pumpPlay empty and the total 0.
		for (Player player : pumpPlay) {
			totalPump += hpPump(player, limitPump, criterion);
		}
		return totalPump;
	}

	/**
	 * Works out one player's fee from hpData, stores it in practicalHpPumpReal, sets
	 * practicalHpPump to half of it on every player in playerMapById, and returns this player's
	 * practicalHpPump. A fee of 0 leaves both fields untouched, and errors are logged rather than
	 * thrown.
	 */
	private int hpPump(Player player, int limitPump, int criterion) {
		try {
			int type = hpData.containsKey("type") ? hpData.getInt("type") : 2;
			int _upperLimit = 0;
			int _pumpProportion = 0;
			int practicalHpPump = 0;
			if (type == 1) { // 固定维护费
				if (hpData.containsKey("pumpProportion") && hpData.containsKey("UpperLimit")) {
					_upperLimit = hpData.getInt("UpperLimit");
					_pumpProportion = hpData.getInt("pumpProportion");

					// Mode 4 splits the fixed fee evenly among participants, rounded up (10 over 3
					// players is 4), and only when the winner's value reaches UpperLimit.
					if (limitPump == 4) {
						practicalHpPump = criterion >= _upperLimit
								? (int) Math.ceil((double) _pumpProportion / (double) alreadyRoundPlayer().size())
								: 0;
					} else {
						practicalHpPump = player.hpPumpValue() >= _upperLimit ? _pumpProportion : 0;
					}
				} else if (hpData.containsKey("rewards_list")) {
					ITArray rewards_list = hpData.getTArray("rewards_list");
					// Tiers are scanned from last to first, and the first one whose UpperLimit is
					// met sets the fee.
					for (int i = rewards_list.size() - 1; i >= 0; i--) {
						ITObject object = rewards_list.getTObject(i);
						_upperLimit = object.getInt("UpperLimit");
						_pumpProportion = object.getInt("pumpProportion");
						if (limitPump == 4) {
							if (criterion >= _upperLimit) {
								practicalHpPump = (int) Math
										.ceil((double) _pumpProportion / (double) alreadyRoundPlayer().size());
								break;
							}
						} else if (player.hpPumpValue() >= _upperLimit) {
							practicalHpPump = _pumpProportion;
							break;
						}
					}
				}
			} else if (type == 2 && limitPump != 4) { // 百分比
				if (hpData.containsKey("pumpProportion") && hpData.containsKey("UpperLimit")) {
					_upperLimit = hpData.getInt("UpperLimit");
					_pumpProportion = hpData.getInt("pumpProportion");
				} else if (hpData.containsKey("rewards_list")) {
					ITArray rewards_list = hpData.getTArray("rewards_list");
					if (rewards_list.size() > 0) {
						_upperLimit = rewards_list.getTObject(0).getInt("UpperLimit");
						_pumpProportion = rewards_list.getTObject(0).getInt("pumpProportion");
					}
				}
				// The percentage is rounded up and capped at UpperLimit unless that is 0: a value
				// of 250 at 5 gives 13, which becomes 10 with UpperLimit 10.
				int hpPump = (int) Math.ceil(player.hpPumpValue() * (_pumpProportion / 100.0));
				practicalHpPump = _upperLimit == 0 ? hpPump : (hpPump >= _upperLimit ? _upperLimit : hpPump);
			}
			if (practicalHpPump > 0) {
				player.practicalHpPumpReal = practicalHpPump;
				for (Map.Entry<Integer, Player> entry : this.playerMapById.entrySet()) {
					Global.logger.error("palyerId:" + entry.getValue().playerid);
					// Integer halving, so a fee of 13 puts 6 on each player.
					entry.getValue().practicalHpPump = practicalHpPump / 2;
				}
			}
			String pumpDesc = String.format(
					"room id: %s, player id: %d, type: %d, _upperLimit: %d, _pumpProportion: %d  practicalHpPump:%d",
					roomid, player.playerid, type, _upperLimit, _pumpProportion, practicalHpPump);
			Global.logger.error(pumpDesc);
		} catch (Exception e) {
			Global.logger.error(e);
		}

		return player.practicalHpPump;
	}

	/**
	 * 从大到小排序
	 */
	public List<Player> scoreDesc() {
		// Builds a fresh list on each call, sorted from highest hpPumpValue, so callers may change
		// it freely.
		List<Player> list = alreadyRoundPlayer();
		list.sort((p1, p2) -> p2.hpPumpValue() - p1.hpPumpValue());
		return list;
	}

	/**
	 * 已参与过对局的在座玩家
	 */
	private List<Player> alreadyRoundPlayer() {
		List<Player> list = new ArrayList<>();
		this.playerMapBySeat.values().forEach(player -> {
			if (player.already_round > 0) {
				list.add(player);
			}
		});
		return list;
	}

	/**
	 * Other participants with the same non-negative value as play; play itself is excluded.
	 */
	private List<Player> scoreEq(Player play) {
		List<Player> list = new ArrayList<>();
		int referToHp = play.hpPumpValue();
		alreadyRoundPlayer().forEach(player -> {
			if (play != player) {
				int hp = player.hpPumpValue();
				if (hp >= 0 && hp == referToHp) {
					list.add(player);
				}
			}
		});
		return list;
	}

	/**
	 * Scales a round score by hpData times: 3 points at times 10 give 30, and without times the
	 * score is unchanged.
	 */
	public int multipleScore(int score) {
		if (hpData != null && hpData.containsKey("times")) {
			return Math.round(score * hpData.getInt("times"));
		}
		return score;
	}

	/**
	 * Bumps cache_ver in the room hash and publishes a room update for the group.
	 */
	public void roomUpdateEvent() {
		Redis.use("group1_db0").hincrBy(room_key, "cache_ver", 1); // 通知其他服务器房间版本号变更
		GroupPublisherService.updateRoomEvt(groupId, roomid);
	}

	public boolean isActive() {
		return isActive;
	}

	/**
	 * Any positive GPSDetection turns the GPS check on, while the IP check needs exactly 1.
	 */
	public boolean isOpenGPSCheck() {
		boolean isOpen = false;
		if (this.config.containsKey("GPSDetection")) {
			isOpen = this.config.getInt("GPSDetection") > 0;
		}
		return isOpen;
	}

	public boolean isOpenIPCheck() {
		boolean isOpen = false;
		if (this.config.containsKey("IPDetection")) {
			isOpen = this.config.getInt("IPDetection") == 1;
		}
		return isOpen;
	}

	/**
	 * GPSDetection is the distance passed to isDistanceNear and is read without a presence check,
	 * so it pairs with isOpenGPSCheck. Every player, spectators included, is compared, and the
	 * first one found near returns true; a failure while logging is ignored.
	 */
	public boolean checkGps(String gps) {
		int measure = this.config.getInt("GPSDetection");
		for (Player player : this.playerMapById.values()) {
			if (GPSUtil.isDistanceNear(gps, player.gps_pos, measure)) {
				try {
					Global.warn("{} Near location,gps:{},toGps:{}|player:{},Distance:{}m", room_key, gps,
							player.gps_pos, player.playerid, GPSUtil.getDistance(gps, player.gps_pos));
				} catch (Exception e) {

				}
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any player with a sender has the given address; players without a sender are
	 * skipped.
	 */
	public boolean checkIp(String ip) {
		for (Player player : this.playerMapById.values()) {
			if (player.sender != null && player.sender.getAddress().equals(ip)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Charges xi_pai_score to a player whose xi_pai flag is set, through redisFag labelled 洗牌.
	 * When cur_hp is below the charge only cur_hp is taken, e.g. 30 hp against 50 takes 30; a
	 * player at 0 hp or less pays nothing.
	 */
	public void redisUpdateXiPaiPlayer(Player player) {
		int xipai_score = 0;
		if (player.xi_pai) {
			xipai_score = this.xi_pai_score;
		}

		if (xipai_score > 0) {
			int hp = xipai_score;
			// 现有炮数不足时只扣到0
			if (player.hp.cur_hp - hp < 0) {
				if (player.hp.cur_hp > 0) {
					player.hp.cur_hp = Global.eventCtr.redisFag(player, 0, false, false, (int) player.hp.cur_hp, true,
							"洗牌", 0);
					player.xi_pai_total += (int) player.hp.cur_hp;
				}
			} else {
				player.hp.cur_hp = Global.eventCtr.redisFag(player, 0, false, false, hp, true, "洗牌", 0);
				player.xi_pai_total += hp;
			}
		}

	}

	protected void redisUpdateHpPlayer(Player player) {
		if (player.score.negative_score) {
			// A player who cannot cover the loss gives up all current hp; one already below 0
			// loses nothing more.
			if (player.hp.cur_hp >= 0) {
				player.hp.round_actual_hp = -(int) player.hp.cur_hp;
				player.hp.round_answer_hp = player.hp.round_actual_hp;
			} else {
				player.hp.round_actual_hp = 0;
				player.hp.round_answer_hp = player.hp.round_actual_hp;
			}
		} else {
			// round_score 2 at times 10 with d_real_score -4.5 gives 20 + (-4) = 16, since the
			// cast truncates toward zero.
			player.hp.round_actual_hp = multipleScore(player.score.round_score) + (int) player.score.d_real_score; // 依据各场景规则需求计算需要实际修改的炮数;
			player.hp.round_answer_hp = player.hp.round_actual_hp;
		}

		// hpData must be non-null from here on; redisUpdateHp checks it before calling.
		int hp = player.hp.round_actual_hp;
		int pumpProportion = 0, UpperLimit = 0, UpperLimitReward = 0;
		{
			int type = hpData.containsKey("type") ? hpData.getInt("type") : 2;
			if (type == 1) {
				if (hpData.containsKey("rewards_list")) {
					ITArray rewards_list = hpData.getTArray("rewards_list");
					if (rewards_list.size() > 0) {
						pumpProportion = rewards_list.getTObject(0).getInt("pumpProportion");
						UpperLimit = rewards_list.getTObject(0).getInt("UpperLimit");
						UpperLimitReward = rewards_list.getTObject(0).getInt("UpperLimitReward");
					}
				}
			}
		}

		if (player.hp.upper_limit) { // 水银标记
			player.hp.upper_limit = Math.abs(hp) == Math.abs(player.hp.round_answer_hp);
		}
		// 扣除补正.
		if (hp < 0) {
			// A loss is capped first by the room's upper_limit_hp, then by the player's own hp:
			// -800 with limit 500 and hp 300 becomes -500, then -300. A gain above the room limit
			// is cut to it.
			if (player.room.upper_limit_hp < Math.abs(hp)) { // 本局失败方，水银
				hp = 0 - (int) player.room.upper_limit_hp;
			}
			if (player.hp.cur_hp < Math.abs(hp)) {// 本局失败方
				hp = 0 - (int) player.hp.cur_hp;
			}
		} else if (hp > player.room.upper_limit_hp) {
			hp = (int) player.room.upper_limit_hp;
		}
		// A zero change, which includes every change while upper_limit_hp is 0, stops here without
		// touching total_hp or the black counters.
		if (hp == 0) {
			return;
		}
		// 俱乐部房炮数数据
		player.hp.total_hp += hp; // 累计
		// Gains go through redisFag, while losses decrement hp on the group member hash directly.
		if (hp > 0) {
			player.hp.cur_hp = Global.eventCtr.redisFag(player, hp, false, false, 0, false, null, 0); // 直接修改总炮数
		} else {
			String gm_key = GroupMemberCache.genKey(this.groupId, player.playerid);
			player.hp.cur_hp = Redis.use("group1_db10").hincrBy(gm_key, "hp", hp); // 直接修改现炮
		}

		// 对黑名单数据处理
		this.redisCountBlack(player, hp);

	}

	/**
	 * Moves group_black_now_value on the member's black entry by hp/100, which is integer
	 * division, so 250 counts 2 and -99 counts 0. For black 1, gains lower the value and losses
	 * raise it; black 2 does the reverse. Members of the gods set, members without
	 * group_black_key, black 0, and a missing or unparsable group_black_max_value change nothing.
	 */
	public void redisCountBlack(Player player, int hp) {
		if (Redis.use("group1_db1").sismember("gods", Integer.toString(player.playerid))) { // 如果是内部用户
			return; // 那么黑名单不需要计算
		}
		// 黑名单数据处理
		hp = hp / 100;
		String gm_key = GroupMemberCache.genKey(this.groupId, player.playerid);
		String black_key = Redis.use("group1_db10").hget(gm_key, "group_black_key");
		if (StringUtil.isEmpty(black_key)) {
			return;
		}
		String strblack = Redis.use("group1_db10").hget(black_key, "black");
		int black = 0;
		int black_max_value = 0;
		if (StringUtil.isNotEmpty(strblack)) {
			try {
				black = Integer.parseInt(strblack);
			} catch (NumberFormatException e) {
				black = 0;
			}
		}

		if (black == 0) {
			return;
		}
		if (black == 1) {
			String str_black_max_value = Redis.use("group1_db10").hget(black_key, "group_black_max_value");
			if (StringUtil.isEmpty(str_black_max_value)) {
				return;
			}
			try {
				black_max_value = Integer.parseInt(str_black_max_value);
			} catch (NumberFormatException e) {
				return;
			}
			if (hp > 0) {
				Redis.use("group1_db10").hincrBy(black_key, "group_black_now_value", -Math.abs(hp));
			} else {
				Redis.use("group1_db10").hincrBy(black_key, "group_black_now_value", Math.abs(hp));

			}
			String str_black_value = Redis.use("group1_db10").hget(black_key, "group_black_now_value");
			if (StringUtil.isEmpty(str_black_value)) {
				return;
			}
			try {
				int black_value = Integer.parseInt(str_black_value);
			} catch (NumberFormatException e) {
				return;
			}
		} else if (black == 2) {
			String str_black_max_value = Redis.use("group1_db10").hget(black_key, "group_black_max_value");
			if (StringUtil.isEmpty(str_black_max_value)) {
				return;
			}
			try {
				black_max_value = Integer.parseInt(str_black_max_value);
			} catch (NumberFormatException e) {
				return;
			}
			if (hp > 0) {
				Redis.use("group1_db10").hincrBy(black_key, "group_black_now_value", Math.abs(hp));
			} else {
				Redis.use("group1_db10").hincrBy(black_key, "group_black_now_value", -Math.abs(hp));

			}
			String str_black_value = Redis.use("group1_db10").hget(black_key, "group_black_now_value");
			if (StringUtil.isEmpty(str_black_value)) {
				return;
			}
			try {
				int black_value = Integer.parseInt(str_black_value);
			} catch (NumberFormatException e) {
				return;
			}
		}

	}

	/**
	 * 对炮数判断
	 */
	protected boolean redisUpdateHp() {
		// Applies each seated player's hp change and reports whether anyone dropped below the
		// limits, which ends the match with endType 3.
		if (this.hpData == null) {
			return false;
		}
		// 炮数判断剔除玩家，扣除补正.
		int limitInRoom = this.hpData.containsKey("limitPlay") ? this.hpData.getInt("limitPlay") : 0;
		int minOneScore = this.hpData.containsKey("times") ? this.hpData.getInt("times") : 0;
		int count = this.playerMapBySeat.size(); // 总数
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			redisUpdateHpPlayer(player);
			// 需要判断有多少场合格
			if (player.check_exit_limit && player.hp.cur_hp < limitInRoom) {
				count--;
			} else {
				if (player.hp.cur_hp < minOneScore) {
					count--;
				}
			}
		}
		// 小于总人数 就要剔除跑路的
		boolean total = count < this.playerMapBySeat.size();
		if (total) {
			this.endType = 3;
		}
		return total;
	}

	/**
	 * 补正分数，输家炮数不足时按比例分配给赢家
	 */
	protected void CheckModifyHp() {
		// When some loser cannot cover this round's loss, winners' gains are scaled to what losers
		// can actually pay. With times 1, winners +60 and +40 and a loser at -100 holding 50 hp:
		// 50 is paid, so the winners get 30 and 20 (d_real_score -30 and -20) and the loser is
		// marked negative_score.
		int times = 1;
		if (this.hpData != null && this.hpData.containsKey("times")) {
			times = this.hpData.getInt("times");
		}
		int limitInRoom = this.hpData != null && this.hpData.containsKey("limitPlay") ? this.hpData.getInt("limitPlay") : 0;
		int count = this.playerMapBySeat.size(); // 总数

		boolean flag = false;
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			int actual_hp = player.score.round_score * times;
			// Nothing changes unless some player would go below 0 hp at this round's score.
			if (player.hp.cur_hp + actual_hp < 0) {
				flag = true;
				break;
			}
		}

		if (!flag) {
			return;
		}

		int lostAllJetton = 0;// 可以带走的总输分
		int allWinJetton = 0;// 可以获得的总赢分
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			if (player.score.round_score * times < 0) {// 输的
				if (player.hp.cur_hp + player.score.round_score * times < 0) {// 钱不够输了
					// A loser short of hp contributes only their remaining positive hp.
					if (player.hp.cur_hp > 0) { // 用完全部炮数
						lostAllJetton += Math.abs(player.hp.cur_hp);
					}
				} else {
					lostAllJetton += Math.abs(player.score.round_score * times);
				}
			} else if (player.score.round_score * times > 0) {
				allWinJetton += Math.abs(player.score.round_score * times);
			}
		}
		// With no positive winner score there is nothing to scale, so scores stay as they are.
		if (allWinJetton <= 0) { // 赢方没钱算问题 不做处理
			return;
		}
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			if (player.score.round_score * times > 0) {// 赢家
				double real_score = (double) lostAllJetton * player.score.round_score * times / allWinJetton;
				player.score.d_real_score = real_score - (double) player.score.round_score * times;
			} else if (player.score.round_score * times < 0) {// 输了
				if (player.hp.cur_hp + player.score.round_score * times < 0) {// 钱没了
					player.score.negative_score = true;
				}
			}
		}

	}

	/**
	 * Resets each seated player's hp round data at the start of a round.
	 */
	public void clearHp() {
		for (Map.Entry<Integer, Player> entry : this.playerMapBySeat.entrySet()) {
			Player player = entry.getValue();
			player.clearHp();
		}
	}

	// 是否开启了托管且处于托管状态
	public boolean isEntrust() {
		// True only when entrust is enabled in the config and the room is currently in entrust
		// mode.
		return openEntrust && isEntrust;
	}

	/**
	 * Ends the match early when an entrusted player who did not choose auto-play reaches the
	 * configured count: type 1 at once, 2 or 3 after that many rounds, 4 after maxRound rounds.
	 * The first player to reach it returns with endType 2, so later players' counters are not
	 * advanced that round.
	 */
	public boolean entrustTotal() {
		// 玩家 自行判断过去了几局 最后在一起通知关闭
		boolean entrustTotal = false;
		if (isEntrust()) {
			for (Map.Entry<Integer, Player> entry : this.playerMapById.entrySet()) {
				Player player = entry.getValue();
				Global.logger.info("当前托管局数：" + entrusResultType);
				if (player.isEntrust() && !player.manualAutoCard) {
					if (entrusResultType == 1) {
						entrustTotal = true;
					} else if (entrusResultType == 2) {
						if (++player.entrust_round == 2) {
							entrustTotal = true;
						}
					} else if (entrusResultType == 3) {
						if (++player.entrust_round == 3) {
							entrustTotal = true;
						}
					} else if (entrusResultType == 4) {
						if (++player.entrust_round == maxRound) {
							entrustTotal = true;
						}
					}
					if (entrustTotal) {
						this.endType = 2; // 托管结束
						return entrustTotal;
					}
				}
			}
		}
		return entrustTotal;
	}

	/**
	 * Charges every player flagged xi_pai, then tells all connected players which ids paid, with
	 * event 20838.
	 */
	public void notifyXiPai() {
		ITObject param = new TObject();
		ITArray list = TArray.newInstance();

		for (Map.Entry<Integer, Player> entry : this.playerMapById.entrySet()) {
			Player player = entry.getValue();
			if (player.xi_pai) {
				player.room.redisUpdateXiPaiPlayer(player);
				list.addInt(player.playerid);
			}
		}
		param.putTArray("list", list);
		this.broadCastToClient(0, "20838", param);
	}

	public static void main(String[] args) {
		String mdmiling = Utils.getMD5Hash(100071 + "SECRET_SALT_PLACEHOLDER");
		System.out.println(mdmiling);
	}
}
