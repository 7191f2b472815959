/*
 * Plays table scenes through Fake and checks the engine, the screen's fields and the lines the
 * client sends. It covers joining and choosing a seat, the deal and the board, turn actions and
 * the raise slider, and showdown results with their scrolling and labels.
 */
package app.hint;

import app.game.Player;

import core.graphics.Graphics;

import text.TextMetrics;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TableTest {
	private static int[] pixels(Fake f) {
		return f.screen.getImage().getRGB(0, 70, 240, 210, null, 0, 240);
	}

	@Test
	public void guestJoinsAndChoosesASeat() throws Exception {
		Fake f = Fake.atTable();
		f.key(-6);
		f.expect("join");
		// 138 is 10001010 in binary, so seats 1, 3 and 7 are free, and the cursor starts on 1.
		f.send("choose 138");
		f.until(() -> f.screen.engine.isChoosingSeat());
		assertEquals(1, Player.getLocal().getSeat());
		// -4 steps from 1 to 3 to 7 and then wraps to 1; -3 from 1 wraps back to 7, which fire
		// claims.
		f.key(-4);
		assertEquals(3, Player.getLocal().getSeat());
		f.key(-4);
		f.key(-4);
		assertEquals(1, Player.getLocal().getSeat());
		f.key(-3);
		f.key(-5);
		f.expect("sit 7");
	}

	@Test
	public void handIsDealtAndTheBoardSlidesIn() throws Exception {
		Fake f = Fake.seated();
		f.send("hand 0 15000", "blind 2 10 5", "blind 3 11 10", "deal", "cards 49 18");
		// While the deal is pending, Cid at seat 5 shows two pending cards; they clear once the
		// local card 49 is shown.
		f.until(() -> f.screen.pendingType == 8);
		assertEquals(2, Player.getAt(5).getPendingCards());
		f.until(() -> Player.getLocal().getCards()[0] == 49);
		assertEquals(0, Player.getAt(5).getPendingCards());
		assertEquals(11, Player.getAt(3).getStatus());
		assertEquals(10L, Player.getAt(3).getBet());
		f.send("phase 3 33 50 2 0 0", "turn 5 15000");
		// The phase line first shows banner 314 with no turn seat; the turn to seat 5 applies only
		// after that.
		f.until(() -> f.screen.bannerText == 314);
		assertEquals(-1, f.screen.engine.getTurnSeat());
		f.until(() -> f.screen.engine.getTurnSeat() == 5);
		assertTrue(f.screen.engine.getTimerPercent() > 0);
	}

	@Test
	public void turnActionsAreSent() throws Exception {
		Fake f = Fake.seated();
		f.send("hand 0 15000", "turn 3 15000", "actions 10 20 990 31 20 21 22");
		// A call of 10 is owed, and fire on the default action sends call.
		f.until(() -> f.screen.bannerText == 317);
		f.key(-5);
		f.expect("call");
		f.send("act 3 4 10 10 990", "turn 3 15000", "actions 0 10 990 19 21 22");
		f.until(() -> !f.screen.engine.isActionSent());
		f.key(-5);
		// After the act echo and a new turn with nothing to call, the sent flag clears and fire
		// sends check.
		f.expect("check");
		f.send("turn 3 15000", "actions 0 10 990 19 21 22");
		f.until(() -> !f.screen.engine.isActionSent() && f.screen.engine.getActions() != null);
		// Two -1 presses from the default reach all-in.
		f.key(-1);
		f.key(-1);
		f.key(-5);
		f.expect("allin");
	}

	@Test
	public void raiseSliderStepsWithinMinAndMax() throws Exception {
		Fake f = Fake.seated();
		f.send("hand 0 15000", "turn 3 15000", "actions 10 20 990 31 20 21 22");
		f.until(() -> f.screen.engine.getActions() != null);
		f.key(-1);
		f.key(-4);
		f.key(-4);
		f.key(-2);
		f.key(-1);
		f.key(-4);
		f.key(-1);
		f.key(-7);
		f.expect("raise 90");
		// With the minimum raise equal to the maximum of 990, one -4 step gives 990.
		f.send("turn 3 15000", "actions 10 990 990 31 20 21 22");
		f.until(() -> !f.screen.engine.isActionSent() && f.screen.engine.getActions() != null);
		f.key(-1);
		f.key(-4);
		f.key(-5);
		f.expect("raise 990");
	}

	@Test
	public void showdownRevealsThenResultsScrollAndEnd() throws Exception {
		Fake f = Fake.seated();
		f.send("hand 0 15000", "phase 7 33 50 2 20 40", "show 0 49 18", "show 5 17 19");
		// The server sends two hole cards, then five board cards. The screen keeps board cards at
		// 0 to 4 and hole cards at 5 and 6, so getResultCard(0,5) is Ann's 49 and (0,0) is 33.
		// Mask 31 marks the first five cards as sent, so index 5 is best and index 4, the last
		// board card, is not.
		String[] rows = { "2 60 0 49 18 33 50 2 20 40 31 Ann", "4 0 0 17 19 33 50 2 20 40 0 Cid",
				"3 0 1 0 0 33 50 2 20 40 0 Bob", "1 0 1 -2 -2 33 50 2 20 40 0 Me", "5 0 1 -2 -2 33 50 2 20 40 0 Dee",
				"6 0 1 -2 -2 33 50 2 20 40 0 Eve", "7 0 1 -2 -2 33 50 2 20 40 0 Fay" };
		for (String r : rows) {
			f.send("result " + r);
		}
		f.send("next 5000");
		f.until(() -> f.screen.resultCount == 7);
		assertTrue(f.screen.isShowdown());
		// One queue entry for each of the two show lines; the first entry is seat 0.
		assertEquals(2, f.screen.queueLength);
		assertEquals(0, f.screen.shownSeats[0]);
		assertTrue(f.screen.isWinner(0));
		assertTrue(f.screen.isFolded(2));
		assertEquals(49, f.screen.getResultCard(0, 5));
		assertEquals(33, f.screen.getResultCard(0, 0));
		assertTrue(f.screen.isBestCard(0, 5) && !f.screen.isBestCard(0, 4));
		f.key(-5);
		// Fire moves playIndex to 2, the length of the reveal queue.
		assertEquals(2, f.screen.playIndex);
		f.steps(2);
		int[] top = pixels(f);
		f.key(-2);
		f.steps(2);
		int[] down = pixels(f);
		assertFalse(Arrays.equals(top, down));
		f.key(-2);
		f.key(-2);
		f.key(-2);
		f.steps(2);
		int[] bottom = pixels(f);
		f.key(-2);
		f.steps(2);
		// After four -2 presses the list has stopped scrolling, so a fifth leaves the pixels as
		// they were.
		assertArrayEquals(bottom, pixels(f));
		f.key(-5);
		assertFalse(f.screen.isShowdown());
		f.send("hand 5 15000");
		f.until(() -> f.screen.engine.getDealerSeat() == 5);
	}

	@Test
	public void resultsLabelWinnersLosersAndFolds() throws Exception {
		Fake f = Fake.seated();
		// Rows are sent as Ann, Cid, Bob but drawn by net result, highest first: Ann 30 Won, Bob
		// -10 Fold, Cid -20 Lost.
		f.send("hand 0 15000", "phase 7 33 50 2 20 40", "result 2 30 0 49 18 33 50 2 20 40 31 Ann",
				"result 4 -20 0 17 19 33 50 2 20 40 0 Cid", "result 3 -10 1 0 0 33 50 2 20 40 0 Bob", "next 5000");
		f.until(() -> f.screen.resultCount == 3);
		StringBuilder drawn = new StringBuilder();
		((GameScreen) f.screen).paintOverlay(new Graphics(new BufferedImage(240, 320, 2).createGraphics()) {
			// Records each drawn text id's string followed by | instead of drawing it.
			public void drawString(int id, int x, int y, int anchor) {
				drawn.append(TextMetrics.getString(id)).append('|');
			}
		});
		assertTrue(drawn.toString(), drawn.toString().contains("|Ann|30|Won|Bob|-10|Fold|Cid|-20|Lost|"));
	}
}
