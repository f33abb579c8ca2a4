/*
 * One-shot delay driven by polling: start records the time, and the room thread's tick calls
 * executeTask, which runs the task once the delay has passed unless stop came first.
 */
package com.game.data;

/**
 * Runs its task once on the room thread when its time is up (Room.addTimer).
 */
public class Timer {
	private final long delay;
	private final Runnable task;
	private long startTime;
	/**
	 * volatile, so a change made on one thread is seen by threads that call isRuning.
	 */
	private volatile boolean runing = false;

	public Timer(long delay, Runnable task) {
		this.delay = delay;
		this.task = task;
	}

	public void start() {
		startTime = System.currentTimeMillis();
		runing = true;
	}

	public void stop() {
		runing = false;
	}

	public boolean isRuning() {
		return runing;
	}

	/** Milliseconds until the task runs. */
	public long leftTime() {
		// Never negative; before start, startTime is 0, so the result is 0.
		return Math.max(0, startTime + delay - System.currentTimeMillis());
	}

	/** Called by the room thread each tick. */
	public void executeTask() {
		if (runing && leftTime() == 0) {
			// The flag is cleared before the task runs, so later ticks do not run it again.
			runing = false;
			task.run();
		}
	}
}
