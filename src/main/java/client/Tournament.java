/*
 * Holds the tournament level and running flag; the session's reader thread writes them and other
 * threads read them through volatile fields.
 */
package client;

public class Tournament {
	private volatile int level;
	private volatile boolean running;

	void set(int level, boolean running) {
		this.level = level;
		this.running = running;
	}

	public int getLevel() {
		return level;
	}

	public boolean isRunning() {
		return running;
	}
}
