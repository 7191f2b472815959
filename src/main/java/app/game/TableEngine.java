/*
 * Applies server events, in arrival order, to the static Player seats and to its own table state:
 * phase, dealer, turn, board, pots and the allowed actions. HELLO has to come first, because it
 * clears the seats and creates the local player that the later cases update. During seat choice,
 * the local player's seat field acts as a cursor that moves only across seats that are both marked
 * in freeMask and empty. Turn and next-hand timers use the wall clock captured when their events
 * arrive.
 */
package app.game;

public class TableEngine {
	private static final int[] CHIPS = {500, 100, 25, 5, 1};

	private int phase, dealer = -1, turn = -1, freeMask, chipStyle;
	private boolean choosing, actionSent;
	private int[] actions;
	private long call, minRaise, maxRaise, turnStart, turnTime, nextAt;
	private byte[] board;
	private long[] pots;

	public void apply(GameEvent e) {
		int t = e.getType();
		// Only these event types carry a seat number in argument 1; for every other type p stays
		// null.
		Player p = t == GameEvent.LEAVE || t == GameEvent.BLIND || t == GameEvent.TURN || t == GameEvent.ACT
				|| t == GameEvent.SHOW ? Player.getAt(e.getInt(1)) : null;
		Player local = Player.local;
		switch (t) {
			case GameEvent.HELLO:
				Player.reset();
				// The new local player gets status 8, the same value LEAVE gives it on leaving the
				// table.
				local = Player.local = new Player(e.getInt(1));
				local.status = 8;
				choosing = false;
				freeMask = 0;
				break;
			case GameEvent.SEAT:
				seat(e);
				break;
			case GameEvent.LEAVE:
				if (p != null) {
					Player.seats[p.seat] = null;
					if (p == local) {
						p.seat = -2;
						p.setStatus(8);
						p.playing = false;
						p.cards = null;
						p.bet = -1;
					}
				}
				// The seat is marked free even when no player was found in it.
				freeMask |= 1 << e.getInt(1);
				break;
			case GameEvent.CHOOSE:
				choosing = true;
				// Replaces the mask with the server's bitmask, where bit i set means seat i is
				// offered. Starting the cursor at -1 makes the first step check seat 0; with mask
				// 6 the cursor lands on seat 1.
				freeMask = e.getInt(1);
				if (local != null) {
					local.seat = -1;
					moveSeatCursor(1);
				}
				break;
			case GameEvent.SAT:
				choosing = false;
				if (local != null) {
					local.seat = e.getInt(1);
					Player.seats[local.seat] = local;
					local.setStatus(0);
				}
				break;
			case GameEvent.HAND:
				dealer = e.getInt(1);
				// A new hand clears the board, pots, turn and actions. Every seated player joins
				// with a zero bet. The local player gets two blank card slots and the others get
				// -2 in both, which SHOW later replaces.
				board = new byte[5];
				pots = null;
				turn = -1;
				actions = null;
				actionSent = false;
				nextAt = 0;
				for (Player q : Player.seats) {
					if (q != null) {
						q.playing = true;
						q.setStatus(0);
						q.pending = 0;
						q.bet = 0;
						q.amount = 0;
						q.cards = q == local ? new byte[2] : new byte[] {-2, -2};
					}
				}
				break;
			case GameEvent.BLIND:
				if (p != null) {
					// Argument 2 is the status and argument 3 the blind amount, which is deducted
					// from chips here rather than sent as a new total.
					p.setStatus(e.getInt(2));
					p.amount = e.getLong(3);
					p.bet = p.amount;
					p.chips -= p.amount;
				}
				break;
			case GameEvent.DEAL:
				// Phase 2 starts, and each playing player expects two cards.
				phase = 2;
				for (Player q : Player.seats) {
					if (q != null && q.playing) q.pending = 2;
				}
				break;
			case GameEvent.CARDS:
				if (local != null) local.cards = new byte[] {(byte) e.getInt(1), (byte) e.getInt(2)};
				break;
			case GameEvent.PHASE:
				// Argument 1 is the phase and arguments 2..6 are the five board cards; missing
				// words read as 0. Bets go back to 0 for the new betting round.
				phase = e.getInt(1);
				board = new byte[5];
				for (int i = 0; i < 5; i++) board[i] = (byte) e.getInt(i + 2);
				turn = -1;
				for (Player q : Player.seats) {
					if (q != null && q.playing) q.bet = 0;
				}
				break;
			case GameEvent.TURN:
				turn = e.getInt(1);
				// The start time is stored so getTimerPercent can work out the remaining time. The
				// old action list is dropped so the previous turn's choices do not show.
				turnStart = System.currentTimeMillis();
				turnTime = e.getLong(2);
				actionSent = false;
				actions = null;
				if (p != null) p.setStatus(2);
				break;
			case GameEvent.ACTIONS:
				call = e.getLong(1);
				minRaise = e.getLong(2);
				maxRaise = e.getLong(3);
				// Arguments 1..3 are the call, minimum raise and maximum raise, and the rest are
				// action codes. actions[0] holds the code count. For example, "actions 10 20 500 1
				// 3" gives {2, 1, 3}.
				actions = new int[e.size() - 3];
				actions[0] = actions.length - 1;
				for (int i = 1; i < actions.length; i++) actions[i] = e.getInt(i + 3);
				break;
			case GameEvent.ACT:
				if (p != null) {
					p.setStatus(e.getInt(2));
					p.amount = e.getLong(3);
					// Unlike BLIND, ACT sends absolute bet and chip totals, which overwrite the
					// local values.
					p.bet = e.getLong(4);
					p.chips = e.getLong(5);
				}
				if (turn == e.getInt(1)) turn = -1;
				break;
			case GameEvent.POTS:
				// One pot amount per word after the command.
				pots = new long[e.size() - 1];
				for (int i = 0; i < pots.length; i++) pots[i] = e.getLong(i + 1);
				break;
			case GameEvent.SHOW:
				if (p != null) {
					p.cards = new byte[] {(byte) e.getInt(2), (byte) e.getInt(3)};
					// Status 9 is set only if the player is not already in status 8 or 9, so
					// lastStatus keeps the status from before the showdown.
					if (p.status != 8 && p.status != 9) p.setStatus(9);
				}
				break;
			case GameEvent.NEXT:
				// Argument 1 is the delay in milliseconds before the next hand.
				nextAt = System.currentTimeMillis() + e.getLong(1);
				break;
		}
	}

	/**
	 * Finds the player by id, checking the local player first and then the seats, and creates one
	 * if none matches. It clears the player's old slot so a moved player is not left in two seats.
	 * The name is everything from word 5 onward, and the seat's free bit is cleared.
	 */
	private void seat(GameEvent e) {
		int s = e.getInt(1), id = e.getInt(2);
		Player p = Player.local != null && Player.local.id == (byte) id ? Player.local : null;
		for (int i = 0; i < 8 && p == null; i++) {
			if (Player.seats[i] != null && Player.seats[i].id == (byte) id) p = Player.seats[i];
		}
		if (p == null) p = new Player(id);
		if (p.isOnline()) Player.seats[p.seat] = null;
		p.seat = s;
		p.chips = e.getLong(3);
		p.avatar = e.getInt(4);
		p.name = e.getText(5);
		Player.seats[s] = p;
		freeMask &= ~(1 << s);
		Player local = Player.local;
		// If another player takes the seat the local cursor is on, the cursor moves on to the next
		// free seat.
		if (choosing && local != null && p != local && local.seat == s) moveSeatCursor(1);
	}

	public int getPhase() {
		return phase;
	}

	public int getDealerSeat() {
		return dealer;
	}

	public int getTurnSeat() {
		return turn;
	}

	public boolean isActionSent() {
		return actionSent;
	}

	public void setActionSent() {
		actionSent = true;
	}

	public int[] getActions() {
		return actions;
	}

	/**
	 * The scan starts at index 1 because index 0 holds the count, not a code.
	 */
	public boolean hasAction(int a) {
		for (int i = 1; actions != null && i < actions.length; i++) {
			if (actions[i] == a) return true;
		}
		return false;
	}

	public long getCallAmount() {
		return call;
	}

	public long getMinRaise() {
		return minRaise;
	}

	public long getMaxRaise() {
		return maxRaise;
	}

	public byte[] getBoardCards() {
		return board;
	}

	public long[] getPots() {
		return pots;
	}

	public boolean isChoosingSeat() {
		return choosing;
	}

	/**
	 * A seat counts as free only if the server marked it and no player object sits in it.
	 */
	public boolean isSeatFree(int i) {
		return (freeMask >> i & 1) != 0 && Player.getAt(i) == null;
	}

	/**
	 * Steps d seats at a time, wrapping around, for at most eight tries, and stays put if no seat
	 * is free. For example, from seat 7 with d=1 it checks seat 0 first, and from seat 0 with d=-1
	 * it checks seat 7.
	 */
	public void moveSeatCursor(int d) {
		Player local = Player.local;
		if (local == null) return;
		int s = local.seat;
		for (int k = 0; k < 8; k++) {
			s = (s + d + 8) % 8;
			if (isSeatFree(s)) {
				local.seat = s;
				return;
			}
		}
	}

	/**
	 * Gives the remaining turn time as a percentage of the full time; with a turn time of 20000 ms
	 * and 5000 ms elapsed it returns 75.
	 */
	public int getTimerPercent() {
		if (turn < 0 || turnTime <= 0) return 0;
		long left = turnStart + turnTime - System.currentTimeMillis();
		return left <= 0 ? 0 : (int) (left * 100 / turnTime);
	}

	/**
	 * Milliseconds until the next hand, or 0 when none is scheduled or the time has passed.
	 */
	public int getCountdown() {
		return nextAt == 0 ? 0 : (int) Math.max(0, nextAt - System.currentTimeMillis());
	}

	/**
	 * Splits the amount greedily into 500, 100, 25, 5 and 1 chips, capping each count at max, so
	 * any excess spills into smaller chips. For 1234 with max 10 the result is {2, 2, 1, 1, 4}.
	 * With max 1 it is {1, 1, 1, 1, 1}, and 603 is not represented.
	 */
	public int[] splitChips(int max, long amount) {
		int[] r = new int[5];
		for (int i = 0; i < 5; i++) {
			r[i] = (int) Math.max(0, Math.min(max, amount / CHIPS[i]));
			amount -= (long) r[i] * CHIPS[i];
		}
		return r;
	}

	public int getChipStyle() {
		return chipStyle;
	}

	public void setOption(byte v) {
		chipStyle = v;
	}
}
