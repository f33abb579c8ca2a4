package com.game.player.state;

import com.game.data.Player;
import com.game.state.StateBase;

/**
 * The player sits out: it takes no commands and is left out of a round's settlement.
 */
public class PlayerPopupState extends StateBase<Player> {
}
