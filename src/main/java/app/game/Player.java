/*
 * Holds one table participant, with a static eight-slot seat array and a static reference to the
 * local player. TableEngine writes the fields as events arrive, and the UI reads them through the
 * getters. reset must run before a fresh session so that no stale seats or local player remain.
 */
package app.game;

import java.util.Arrays;

public class Player {
	/**
	 * Indexed by seat number 0..7; a null slot is empty.
	 */
	static final Player[] seats = new Player[8];
	static Player local;

	byte id;
	/**
	 * A seat of -2 means not at the table and -1 means the local player is choosing a seat, as
	 * TableEngine sets them.
	 */
	int seat = -2, avatar, status, lastStatus, pending;
	long chips, bet = -1, amount;
	String name;
	byte[] cards;
	boolean playing;

	Player(int id) {
		this.id = (byte) id;
	}

	public static Player getLocal() {
		return local;
	}

	public static Player getAt(int seat) {
		return seat >= 0 && seat < 8 ? seats[seat] : null;
	}

	public static void reset() {
		local = null;
		Arrays.fill(seats, null);
	}

	/**
	 * Keeps the previous status so the UI can compare it with the new one, for example after a
	 * showdown.
	 */
	void setStatus(int s) {
		lastStatus = status;
		status = s;
	}

	public byte getId() {
		return id;
	}

	public int getSeat() {
		return seat;
	}

	public String getName() {
		return name;
	}

	public int getAvatarId() {
		return avatar;
	}

	public void setAvatar(int id) {
		avatar = id;
	}

	public long getChips() {
		return chips;
	}

	public long getBet() {
		return bet;
	}

	public long getActionAmount() {
		return amount;
	}

	public int getStatus() {
		return status;
	}

	public int getLastStatus() {
		return lastStatus;
	}

	public byte[] getCards() {
		return cards;
	}

	public void setCard(int i, byte card) {
		if (cards != null) cards[i] = card;
	}

	public int getPendingCards() {
		return pending;
	}

	public void setPendingCards(int n) {
		pending = n;
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * True only while this exact object fills its seat slot, so a player who was moved or removed
	 * reads as offline.
	 */
	public boolean isOnline() {
		return seat >= 0 && seats[seat] == this;
	}
}
