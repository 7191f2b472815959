/*
 * Holds one server line as an event type plus its space-split words. Word 0 is the command name
 * and arguments start at index 1. Numbers are parsed only when a getter asks for them.
 */
package app.game;

public class GameEvent {
	public static final int HELLO = 1, SEAT = 2, LEAVE = 3, CHOOSE = 4, SAT = 5, HAND = 31, BLIND = 7, DEAL = 8,
			CARDS = 9, PHASE = 10, TURN = 11, ACTIONS = 12, ACT = 13, POTS = 14, SHOW = 15, RESULT = 16, NEXT = 17,
			CHAT = 18, FORM = 19, ANSWER = 20, LEVEL = 21;

	private final int type;
	private final String[] words;

	public GameEvent(int type, String[] words) {
		this.type = type;
		this.words = words;
	}

	public int getType() {
		return type;
	}

	public int size() {
		return words.length;
	}

	public int getInt(int i) {
		return (int) getLong(i);
	}

	/**
	 * A missing index reads as 0, so short lines give zeros rather than errors; a word that is not
	 * a number throws NumberFormatException.
	 */
	public long getLong(int i) {
		return i < words.length ? Long.parseLong(words[i]) : 0;
	}

	/**
	 * Joins the words from i to the end with single spaces, so names containing spaces survive; an
	 * i past the end gives "".
	 */
	public String getText(int i) {
		StringBuilder sb = new StringBuilder();
		for (int k = i; k < words.length; k++) {
			if (k > i) sb.append(' ');
			sb.append(words[k]);
		}
		return sb.toString();
	}
}
