/*
 * Builds game events as JSON objects and pushes them onto Redis lists in the group1_db8 instance,
 * where other processes can consume them. Group events (types 6, 7 and 8) go to one of ten lists
 * chosen by group id, and per-player events (types 4 and 5) go to one of ten lists chosen by user
 * id. redisFag also changes a member's hp balance in group1_db10 before reporting it. Each public
 * method builds a fresh object, so calls share no state apart from the Player and Room fields they
 * read or adjust.
 */
package com.game;

import com.data.bean.GameBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.game.data.Player;
import com.game.data.Room;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.List;

public class EventController {
	private static final String GROUP_EVT_KEY = "evt_group_";
	private static final String EVT_KEY = "event_";
	private static final String CACHE_KEY = "group1_db8";
	private static final String EVT_TYPE = "E";
	private static final String EVT_GID = "gid";
	private static final String EVT_UID = "uid";
	
	
	/**
	 * Stamps the group id and event type into the caller's object, then pushes it onto the list
	 * for the id's last digit; for example, gid 1234 goes to evt_group_4. The caller's object is
	 * changed, not copied.
	 */
	private static void sendGroupEvt(int type, int gid, ITObject data) {
		int id = gid % 10;
		data.putInt(EVT_GID, gid);
		data.putInt(EVT_TYPE, type);
		Redis.use(CACHE_KEY).lpush(GROUP_EVT_KEY + id, data.toJson());
	}
	
	/**
	 * Works like sendGroupEvt but keys by user id under event_, so uid 57 goes to event_7.
	 */
	private static void sendEvt(int type, int uid, ITObject data) {
		int id = uid % 10;
		data.putInt(EVT_UID, uid);
		data.putInt(EVT_TYPE, type);
		Redis.use(CACHE_KEY).lpush(EVT_KEY + id, data.toJson());
	}
	
	public void redisEvent(int uid, int type, int num) {
		ITObject data = TObject.newInstance();
		data.putInt("N", num);
		sendEvt(type, uid, data);
	}
	
	/**
	 * Sends a type 6 round summary for a group room. The winner is the top scorer, and is named
	 * only if that player is also in the valid player list.
	 */
	public void redisGroupRound(Room room,int gid, int pid, int valid) {
		ITObject data = TObject.newInstance();
		data.putInt("pid", pid);
		data.putInt("valid", valid);
		List<Player> list = room.scoreDesc();
		// A room where nobody has played a round sends no round event; else the first entry is the top scorer.
		if (list.isEmpty()) {
			return;
		}
		Player winner = list.get(0);
		for(int i=0;i<room.getValidPlayerList().size();i++) {
			if(winner.playerid==room.getValidPlayerList().getInt(i)) {
				data.putInt("win_player", winner.playerid);
			}
		}
		data.putTArray("player_list", room.getValidPlayerList());
		data.putInt("perfect_round", room.endType==1? 1:0);
		
		int maxPlayer = room.getValidPlayer();// 参与人数
 
		Global.logger.info("maxPlayer:"+maxPlayer);
		Global.logger.info("valid:"+valid);
		// valid_count is 1 for a valid round with players; otherwise it is 0 only when the
		// winner's total hp is 0.
		if(valid==1 && maxPlayer>0) {
			data.putInt("valid_count", 1); 
		}else if(winner.totalHp() == 0) {
			data.putInt("valid_count", 0);  
		} else {
			data.putInt("valid_count", 1);
		} 
 
		// Integer share per participant, for example 4 players give 25.
		if(maxPlayer > 0) data.putInt("all_count", 100 / maxPlayer);
		//个人钻石局：可对战数=钻石数/总人数，都0也算缴费量。 群打赏：可对战数=100/总人数
		try {
			GroupPlayBean gpb = GroupCache.getPlay(gid,pid);
			if(gpb!=null) {
				int maxPlayers = gpb.maxPlayers;
				ITObject configData = TObject.newFromJsonData(gpb.config);
				int opt = configData.getInt("opt");
				int gameId = gpb.gameId;
				GameBean gb = GameCache.getGame(gameId);
				if(gb!=null) {
					// The pay table key joins the option and seat count, for example opt 1 with 4
					// seats reads pay1_4; valid_diamo then becomes pay*100/participants, so pay 3
					// over 4 players gives 75.
					Integer pay = (Integer)gb.pay.get("pay"+opt+"_"+maxPlayers);
					if(pay!=null&&pay>0&&maxPlayer > 0) {
						data.putInt("valid_diamo", pay*100 / maxPlayer);
					}
				}
			}
		}catch(Exception ex){
			Global.logger.error(ex);
		}
		
		sendGroupEvt(6, gid, data);
		
	}
	
	/**
	 * 通知玩家打赏和领取次数
	 * @param owner
	 * @param pid
	 * @param win
	 */
	public void redisGroupMemberRound(Player owner, int pid, boolean win, boolean hpPump, int cur_hp) {
		Room room = owner.room;
		ITObject data = TObject.newInstance();
		data.putInt("pid", pid);
		data.putInt("uid", owner.playerid);
		// Rooms with hp data report the hp total; others fall back to the plain score total.
		if (owner.hp != null) {
			data.putInt("score", owner.hp.total_hp);
		} else {
			data.putInt("score", owner.score.total_score);
		}
		data.putInt("time", (int)(System.currentTimeMillis()/1000)); 
		data.putInt("pump", owner.practicalHpPump);// 实际抽水
        data.putInt("pumpReal", owner.practicalHpPumpReal);// 实际抽水
        data.putInt("pumpBase", room.basePump);// 保底抽水
        data.putInt("xi_pai_total", owner.xi_pai_total);// 洗牌扣水
        

        data.putInt("win", win?1:0);
        data.putInt("perfect_round", owner.room.endType==1? 1:0);  
        data.putInt("cur_hp", cur_hp);
        
        data.putUtfString("room", room.roomid );
        
        int maxPlayer = owner.room.getValidPlayer();// 参与人数
        // Integer percentage per valid participant, for example 3 players give 33.
        data.putInt("valid_count", 100 / maxPlayer);
		
		sendGroupEvt(7, owner.room.groupId, data);
		
	}
	
	/**
	 * 
	 * @param owner
	 * @param hp
	 * @param xipai_score 洗牌扣分
	 * @param xipai
	 * @return
	 */
	public long redisFag(Player owner, int hp, boolean hpPump, boolean mengzhu_reward, int xipai_score, boolean xipai, String desc, int baodiHp
            ) {
        Room room = owner.room;
        //更新群成员积分并获取
        String gm_key = GroupMemberCache.genKey(room.groupId, owner.playerid);
        
        long cur_hp = 0;

        // Three exclusive ways to change the balance: deduct the round pump, deduct the shuffle
        // fee, or add the round result.
        if (hpPump) {
            String strCurHp = Redis.use("group1_db10").hget(gm_key, "hp");
            if (StringUtil.isNotEmpty(strCurHp)) {
                cur_hp = Long.parseLong(strCurHp);
                // 当抽水比可抽分多时,洗牌或大结算计算下
                if (cur_hp < owner.practicalHpPumpReal) {
                	owner.practicalHpPumpReal = (int) cur_hp;// 实际抽水等于自己可用积分
                	owner.practicalHpPump = (int) cur_hp / 2;// 积分抽水减半
                	
                	if(owner.practicalHpPumpReal < 0) {//判断小于0的时候强制=0
                		owner.practicalHpPumpReal = 0;
                	}
                }
            }            
            Global.logger.info("当前cur_hp:"+cur_hp);
            Global.logger.info("当前owner.practicalHpPumpReal:"+owner.practicalHpPumpReal);
            cur_hp = Redis.use("group1_db10").hincrBy(gm_key, "hp", -owner.practicalHpPumpReal);
            Global.logger.info("修改后cur_hp:"+owner.hp.total_hp);
            Global.logger.info("owner.hp.total_hp:"+owner.hp.total_hp);
            
        } else {
            if (xipai) {
                String strCurHp = Redis.use("group1_db10").hget(gm_key, "hp");
                if (StringUtil.isNotEmpty(strCurHp)) {
                    cur_hp = Long.parseLong(strCurHp);
                    // 当抽水比可抽分多时,洗牌下
                    if (cur_hp < xipai_score) {
                    	xipai_score = (int) cur_hp;// 实际抽水等于自己可用积分
                    	
                    	if(xipai_score < 0) {
                    		xipai_score = 0;
                    	}
                    }
                }
                cur_hp = Redis.use("group1_db10").hincrBy(gm_key, "hp", -xipai_score);
            }
            else {
                Global.logger.info("当前cur_hpgm_key-hp:"+hp);
                // A baodiHp of -1 adds 0, which leaves the balance unchanged and only reads it
                // back.
                cur_hp = Redis.use("group1_db10").hincrBy(gm_key, "hp", baodiHp == -1 ? 0 : hp);
                Global.logger.info("修改后cur_hpgm_key:"+cur_hp);
            }
        }
        //超过int最大值的部分转入银行
        
        ITObject data = TObject.newInstance();
        // Any balance above Integer.MAX_VALUE moves into bank_hp so that it fits in an int; for
        // example 2147483657 moves 10.
        if(cur_hp > Integer.MAX_VALUE) {
        	long del_value = cur_hp - Integer.MAX_VALUE;
        	cur_hp = Redis.use("group1_db10").hincrBy(gm_key, "hp", -del_value);
        	Redis.use("group1_db10").hincrBy(gm_key, "bank_hp", del_value);
        	data.putInt("hp_than_max_value", (int)del_value);
        } 
         
        //写结果日志
        Global.logger.info("hp:"+hp);
        Global.logger.info("cur_hp:"+cur_hp); 
        Global.logger.info("owner.prs:"+owner.prs);
        Global.logger.info("owner.hp.total_hp:"+owner.hp.total_hp);
        // A positive hp is reported with baodiHp added.
        data.putInt("hp", hp > 0 ? hp + baodiHp : hp);
        // Reports the returned balance minus hp.
        data.putInt("cur_hp", (int)cur_hp - hp);
        data.putInt("pid", room.groupPid);
        data.putInt("uid", owner.playerid);
        data.putInt("time", (int)(System.currentTimeMillis()/1000)); 
        data.putUtfString("room", room.roomid );
        data.putUtfString("desc", StringUtil.isNotEmpty(desc)? desc:Global.gameName +" "+ room.roomid);
        data.putInt("rewardType", room.rewardType);// 扣水方式
        data.putInt("rewardValueType", room.rewardValueType);// 打赏带出的分配方式
        data.putInt("xipai_rewardType", room.xipai_rewardType);
        data.putInt("xipai_rewardValueType", room.xipai_rewardValueType);
        if(xipai) {
            data.putInt("xipai", xipai_score);
            int xipai_reward_value = 0;
            if(room.xipai_rewardValueType == 1) {// 按积分
                xipai_reward_value = xipai_score;                
            }
            data.putInt("max_player", room.maxPlayers);
            data.putInt("xipai_reward_type", room.xipai_rewardType);
            data.putInt("xipai_reward_value",xipai_reward_value);
        }
        
        //===  抽水计算
        int readScore = xipai ? owner.hp.total_hp - xipai_score : owner.hp.total_hp;
        ITArray rewards_list =  room.hpData.getTArray("rewards_list");
        int UpperLimit = 0;
        int UpperLimitReward = 0;
        // With an empty rewards_list both limits stay 0, so neither of the next two branches can
        // match.
        if(rewards_list.size() > 0) {
        	UpperLimit = rewards_list.getTObject(0).getInt("UpperLimit");
        	UpperLimitReward = rewards_list.getTObject(0).getInt("UpperLimitReward");
        } 
        
        data.putInt("pumpReal", 0);
        
        //平局时直接做保底抽水
        if(UpperLimit > readScore && mengzhu_reward && readScore == 0 && !xipai) {        	
        	Global.logger.info("平局抽水:"+room.basePump);
        	Redis.use("group1_db10").hincrBy(gm_key, "hp", -room.basePump);
        	data.putInt("pumpBase", room.basePump);        
        } else if(owner.hp.total_hp != 0 && UpperLimit > Math.abs(readScore) && mengzhu_reward) {        	
        	Global.logger.info("保底抽水:"+UpperLimitReward);
        	data.putInt("pumpBase", UpperLimitReward);
        	data.putInt("pumpReal", owner.practicalHpPumpReal);

        	data.putInt("pumpBaseWin", UpperLimitReward);//直接输赢的保底抽水        	
        } else { 
        	if(hpPump){
        		// In a pump round the real pump is replaced by the configured pumpProportion.
        		owner.practicalHpPumpReal = rewards_list.getTObject(0).getInt("pumpProportion");
        	}
        	 
        	data.putInt("pumpBase", 0);
        	data.putInt("pumpReal", owner.practicalHpPumpReal);
        	
        	data.putInt("hpReal", hp);
        	Global.logger.info("输赢抽水:"+owner.practicalHpPumpReal);
        } 
        
        
        
        if(hpPump||room.basePump != 0) {
        	data.putInt("pump", owner.practicalHpPump);// 轮抽水，实际按此操作
            /**
             * 打赏值计算（仅按积分打赏时）：
             * 	rewardType为1：个人抽水 - 保底抽水 * 个人抽水 / （公共奖池 + 保底抽水）
             * 	否则：公共奖池 / 打赏人数，不超过个人抽水扣除人均保底抽水
             * 	max_player: 打赏人数
             */        	
        	
        	int reward_value = 0;	
        	int max_player = room.getValidPlayer();
        	if(room.rewardValueType == 1) {// 按积分
	    		if(room.rewardType == 1) {
	    			// Takes the player's share of the base pump off their pump. For example, pump
	    			// 30, base 10 and total 90 give 30 - 300/100 = 27; the zero check keeps the
	    			// divisor nonzero.
	    			if(room.totalPump + room.basePump != 0) {
	    				reward_value = owner.practicalHpPump - room.basePump * owner.practicalHpPump / (room.totalPump + room.basePump);
                    } else {
                    	reward_value = owner.practicalHpPump;
                    }
	    		} else {
	    			//奖池模式：打赏分数/把数
	            	 reward_value = room.totalPump / max_player;	            	
	            	 if(room.basePump > 0) {
	            		 if((reward_value + room.basePump / max_player) > owner.practicalHpPump) {
	            			 reward_value = owner.practicalHpPump - room.basePump / max_player;
	            			 if(reward_value < 0) {
	            				 reward_value = 0;
	            			 }
	            		 }
	            	 } else {
	            		 if(reward_value > owner.practicalHpPump) {
	            			 reward_value = owner.practicalHpPump;
	            		 }
	            	 }
	    		} 
	        }
	        
		    data.putInt("max_player", room.getValidPlayer()); // 有效参与人数
		    
		    data.putInt("reward_type", room.rewardType);// 抽水方式
		    data.putInt("reward_value", reward_value);// 奖池模式设置的值
        }
        
        
        if (StringUtil.isNotEmpty(owner.prs)) {
            data.putUtfString("prs", owner.prs);
        }
        Global.logger.info("记录："+data);
        sendGroupEvt(8, room.groupId, data);
        return cur_hp;
    }

    /**
     * Sends a type 4 refund with the amount negated, so pay 5 is sent as -5. Group fields are
     * added only for a positive group id.
     */
    public void refundDiamo(int uid, int pay, int groupId, int pid) {
        ITObject data = TObject.newInstance();
        data.putInt("pay", -pay);
        data.putInt("game", Global.gameId);
        if (groupId > 0) {
            data.putInt("group", groupId);
            data.putInt("pid", pid);
        }
        sendEvt(4, uid, data);
    }

    /**
     * Sends a type 5 game-over event; room and record details are included only when a record key
     * is given.
     */
    public void redisOver(Player owner, int time, String rec_key) {
        Room room = owner.room;
        ITObject data = TObject.newInstance();
        if(StringUtil.isNotEmpty(rec_key)) {
            data.putInt("is_rec", 1);
            data.putUtfString("roomid", room.roomid);
            data.putInt("gid", room.groupId);
            data.putUtfString("rec_key", rec_key);
            data.putInt("time", time);
        }
        else {
            data.putInt("is_rec", 0);
        }
        sendEvt(5, owner.playerid, data);
    }
}
