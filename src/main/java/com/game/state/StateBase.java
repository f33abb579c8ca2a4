/*
 * Base of every room and player state. Each hook does nothing by default, so a subclass overrides
 * only the hooks it needs.
 */
package com.game.state;

/**
 * A state of a room or a player. One instance serves every owner (Global.getState), so a state
 * keeps its data on the owner.
 */
public abstract class StateBase<T> {
	public void enter(T owner) {
	}

	public void exit(T owner) {
	}

	public void execute(T owner, String cmd, int gid, Object param) {
	}

	/** The owner's client came back; sends what it needs to go on. */
	public void reload(T owner) {
	}
}
