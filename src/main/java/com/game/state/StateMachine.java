/*
 * Holds an owner's current state and calls its hooks: changeState runs exit on the old state and
 * then enter on the new one, and execute forwards commands, ignoring them until a first state is
 * set.
 */
package com.game.state;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class StateMachine {
	private final Object owner;
	public StateBase curState;

	public StateMachine(Object owner) {
		this.owner = owner;
	}

	public void changeState(StateBase state) {
		if (curState != null) {
			curState.exit(owner);
		}
		// curState is set before enter, so a state that changes state again inside enter leaves
		// the later one current.
		curState = state;
		state.enter(owner);
	}

	public void execute(String cmd, int gid, Object param) {
		if (curState != null) {
			curState.execute(owner, cmd, gid, param);
		}
	}
}
