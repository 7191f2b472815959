/*
 * Unit tests that drive a TableEngine directly with parsed protocol lines, with no socket or
 * screen, and check its chip split, the seat-choosing cursor and the player state through one
 * hand. Each test gets a fresh engine from setUp. The apply helper turns a text line into the word
 * array a GameEvent carries, so field positions match the wire format.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TableEngineTest {
	private TableEngine engine;

	@Before
	public void setUp() {
		engine = new TableEngine();
	}

	/**
	 * The command word stays at index 0, so index 1 is the first value after it.
	 */
	private void apply(int type, String line) {
		engine.apply(new GameEvent(type, line.split(" ")));
	}

	@Test
	public void splitChips() {
		assertArrayEquals(new int[] {2, 2, 1, 1, 4}, engine.splitChips(10, 1234));
		assertArrayEquals(new int[] {10, 10, 0, 0, 0}, engine.splitChips(10, 6000));
		assertArrayEquals(new int[] {2, 2, 2, 2, 2}, engine.splitChips(2, 1700));
		// In every case no slot exceeds the first argument, and a zero amount yields five zeros
		// rather than a shorter array.
		assertArrayEquals(new int[] {0, 0, 0, 0, 0}, engine.splitChips(10, 0));
	}

	@Test
	public void seatCursorSkipsTakenSeatsAndWraps() {
		apply(GameEvent.HELLO, "hello 1 1");
		apply(GameEvent.SEAT, "seat 1 2 1000 0 Ann");
		apply(GameEvent.SEAT, "seat 3 3 1000 0 Bob");
		// 245 is 11110101 in binary, so bits 1 and 3 are clear, matching the seats Ann and Bob
		// hold, and the cursor starts on seat 0.
		apply(GameEvent.CHOOSE, "choose 245");
		assertTrue(engine.isChoosingSeat());
		assertEquals(0, Player.getLocal().getSeat());
		engine.moveSeatCursor(1);
		assertEquals(2, Player.getLocal().getSeat());
		engine.moveSeatCursor(1);
		assertEquals(4, Player.getLocal().getSeat());
		// Cid taking seat 4 while the cursor is on it pushes the cursor on to the next free seat,
		// 5.
		apply(GameEvent.SEAT, "seat 4 4 1000 0 Cid");
		assertEquals(5, Player.getLocal().getSeat());
		// Going back from 5 skips 4 and 3, both taken now, and lands on 2.
		engine.moveSeatCursor(-1);
		assertEquals(2, Player.getLocal().getSeat());
		// From 2 the cursor skips 1 to reach 0, then wraps below 0 to the highest free seat, 7.
		engine.moveSeatCursor(-1);
		engine.moveSeatCursor(-1);
		assertEquals(7, Player.getLocal().getSeat());
		// Moving the cursor changes only the local player's seat number; getAt finds the player
		// there only after the sat line.
		assertNull(Player.getAt(7));
		apply(GameEvent.SAT, "sat 7");
		assertEquals(Player.getLocal(), Player.getAt(7));
	}

	@Test
	public void handBlindActPhase() {
		apply(GameEvent.HELLO, "hello 1 0");
		apply(GameEvent.SEAT, "seat 0 1 1000 0 Me");
		apply(GameEvent.SEAT, "seat 2 2 1000 0 Ann");
		apply(GameEvent.NEXT, "next 5000");
		apply(GameEvent.HAND, "hand 2 15000");
		Player me = Player.getAt(0), ann = Player.getAt(2);
		assertEquals(2, engine.getDealerSeat());
		assertEquals(0, engine.getCountdown());
		assertTrue(me.isPlaying() && ann.isPlaying());
		// Both players are in the hand, and each card holds the placeholder value -2.
		assertArrayEquals(new byte[] {-2, -2}, ann.getCards());
		assertEquals(0L, ann.getBet());

		// Status 10 is set, and 5 moves out of the chips (1000 to 995) into both the bet and the
		// last action amount.
		apply(GameEvent.BLIND, "blind 2 10 5");
		assertEquals(10, ann.getStatus());
		assertEquals(5L, ann.getBet());
		assertEquals(5L, ann.getActionAmount());
		assertEquals(995L, ann.getChips());

		apply(GameEvent.TURN, "turn 2 15000");
		assertEquals(2, engine.getTurnSeat());
		assertEquals(2, ann.getStatus());
		assertTrue(engine.getTimerPercent() > 90);
		// The act fields are seat, status, amount, total bet and chips; the old status 2 becomes
		// the last status, and the turn and timer are cleared.
		apply(GameEvent.ACT, "act 2 4 5 10 990");
		assertEquals(4, ann.getStatus());
		assertEquals(2, ann.getLastStatus());
		assertEquals(10L, ann.getBet());
		assertEquals(990L, ann.getChips());
		assertEquals(-1, engine.getTurnSeat());
		assertEquals(0, engine.getTimerPercent());

		apply(GameEvent.TURN, "turn 0 15000");
		apply(GameEvent.ACTIONS, "actions 0 10 990 19 21 22");
		// The first entry is 3, matching the three codes 19, 21 and 22 listed after the three
		// amounts.
		assertEquals(3, engine.getActions()[0]);
		assertTrue(engine.hasAction(21) && !engine.hasAction(20));
		assertEquals(990L, engine.getMaxRaise());

		// Phase 3 copies all five board values, zeros included, and resets each player's bet for
		// the new round.
		apply(GameEvent.PHASE, "phase 3 1 18 35 0 0");
		assertEquals(3, engine.getPhase());
		assertArrayEquals(new byte[] {1, 18, 35, 0, 0}, engine.getBoardCards());
		assertEquals(0L, ann.getBet());
	}
}
