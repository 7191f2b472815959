/*
 * Drives the in-game menu through Fake and checks form ids, list sizes, the static TextMetrics
 * slots and the lines the client sends. It covers opening and closing forms, where the menu rows
 * move once the player is seated and in a hand, chat typed with repeated key presses, a form
 * pushed by the server, and renaming. Some steps sleep in real time, because letter entry and the
 * drawing of the field depend on elapsed time.
 */
package app.hint;

import app.game.Player;
import core.graphics.Graphics;
import widget.Widget;

import org.junit.Test;

import text.TextMetrics;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
	// the right soft key opens the in-game menu, up moves to the row, fire runs it
	private static void row(Fake f, int r) {
		f.key(-7);
		for (int i = 0; i < r; i++) {
			f.key(-1);
		}
		f.key(-5);
	}

	private static int items(Fake f) {
		// Counts the rows of the list widget with id 9 on the current form.
		return f.screen.getForm().findList(9).getChildCount();
	}

	private static int[] field(Fake f) {
		// A 240x30 block of the screen image from y 40, compared across frames to see the text
		// field change.
		return f.screen.getImage().getRGB(0, 40, 240, 30, null, 0, 240);
	}

	private static Fake playing() throws Exception {
		Fake f = Fake.seated();
		f.send("hand 0 15000");
		f.until(() -> Player.getLocal().isPlaying());
		return f;
	}

	@Test
	public void menuOpensClosesAndRunsEachRow() throws Exception {
		Fake f = Fake.atTable();
		// The second -7 closes the menu again, so the following up and fire stay on form 41
		// instead of running row 1.
		f.key(-7);
		f.key(-7);
		f.key(-1);
		f.key(-5);
		assertEquals(41, f.screen.getFormId());
		row(f, 1);
		assertEquals(49, f.screen.getFormId());
		f.key(-8);
		assertEquals(41, f.screen.getFormId());
		// Once seated and in phase 10 the menu grows, and row 3 now opens form 32, a three-row
		// list.
		f.send("sat 3", "seat 3 1 1000 0 Me", "phase 10 0 0 0 0 0");
		f.until(() -> !f.session.isGuest() && f.screen.engine.getPhase() == 10);
		row(f, 3);
		assertEquals(32, f.screen.getFormId());
		assertEquals(3, items(f));
		f.key(-7);
		// Once the local player is in a hand, row 0 opens form 20, and its fire opens the four-row
		// form 43.
		f.send("hand 0 15000");
		f.until(() -> Player.getLocal().isPlaying());
		row(f, 0);
		assertEquals(20, f.screen.getFormId());
		f.key(-5);
		assertEquals(43, f.screen.getFormId());
		assertEquals(4, items(f));
		f.key(-7);
		f.key(-7);
		row(f, 1);
		assertEquals(48, f.screen.getFormId());
		assertEquals(3, items(f));
		f.key(-7);
		row(f, 2);
		assertEquals(47, f.screen.getFormId());
		f.key(-7);
		// In a hand form 49 moves to row 3; its fire sends leave and drops to start form 13.
		row(f, 3);
		assertEquals(49, f.screen.getFormId());
		f.key(-5);
		f.expect("leave");
		assertEquals(13, f.screen.getFormId());
	}

	@Test
	public void typedMessageGoesToItsTargetAndTheEchoShows() throws Exception {
		Fake f = playing();
		// The first row-2 pick and fire set the target and return to form 41; the message sent
		// later goes to the table.
		row(f, 2);
		f.key(-5);
		assertEquals(41, f.screen.getFormId());
		row(f, 2);
		// Two presses of 52 give h. The 2.1 s sleep ends that letter, so the next three presses
		// start a new one and give i.
		f.key(52);
		f.key(52);
		assertEquals("h", TextMetrics.getString(111));
		Thread.sleep(2100);
		f.key(52);
		f.key(52);
		f.key(52);
		assertEquals("hi", TextMetrics.getString(111));
		// -3 puts the caret between h and i, and -8 removes the h before it, leaving i with the
		// caret at 0.
		f.key(-3);
		f.key(-8);
		assertEquals("i", TextMetrics.getString(111));
		assertEquals(0, f.screen.getCaret());
		f.key(-4);
		assertEquals(1, f.screen.getCaret());
		// Alternating 50 and 51 starts a new letter on every press, yet only 14 of the 20 letters
		// are kept, so the text stops at 15 characters.
		for (int i = 0; i < 20; i++) {
			f.key(50 + i % 2);
		}
		assertEquals("iadadadadadadad", TextMetrics.getString(111));
		// The two samples are 600 ms apart with no key pressed, and they must differ, so the
		// field's drawing changes with time alone.
		Thread.sleep(2100);
		f.steps(1);
		int[] on = field(f);
		Thread.sleep(600);
		f.steps(1);
		assertFalse(Arrays.equals(on, field(f)));
		f.key(-5);
		// The server's echo has to land in banner slot 134 with a running banner time.
		assertEquals("chat table iadadadadadadad", f.read());
		f.send("chat 3 Me: iadadadadadadad");
		f.until(() -> f.screen.bannerText == 134 && f.screen.bannerTime >= 0);
		assertEquals("Me: iadadadadadadad", TextMetrics.getString(134));
		assertEquals(41, f.screen.getFormId());
		// The second row of form 48 addresses the message as chat seat 3, and form 48 stays open
		// after sending.
		row(f, 1);
		f.key(-2);
		f.key(-5);
		f.key(50);
		f.key(-5);
		assertEquals("chat seat 3 a", f.read());
		assertEquals(48, f.screen.getFormId());
		f.key(-11);
		f.key(-11);
		f.key(-2);
		f.key(-2);
		f.key(-2);
		f.key(-2);
		f.key(-5);
		f.key(-5);
		f.key(-5);
		f.key(-7);
		assertEquals(32, f.screen.getFormId());
		f.key(-5);
		// A single press of 53 gives j.
		f.key(53);
		f.key(-5);
		assertEquals("chat player Ann j", f.read());
	}

	@Test
	public void serverFormAsksForItsValueThenSubmits() throws Exception {
		// TextMetrics slots are static, so slot 135 is cleared to let this test see only what this
		// screen writes there.
		TextMetrics.setString(135, null);
		Fake f = Fake.atTable();
		f.send("form Your name|Bob");
		// The title before | and the default after it land in the messenger's form data.
		f.until(() -> "Your name".equals(f.session.getMessenger().getFormData().get("form_title")));
		row(f, 0);
		f.key(-2);
		f.key(-5);
		assertEquals(45, f.screen.getFormId());
		// Before any value is entered, form 45 shows text 301 in slot 135.
		assertEquals(TextMetrics.getString(301), TextMetrics.getString(135));
		f.key(-2);
		f.key(-5);
		assertEquals(46, f.screen.getFormId());
		assertEquals(TextMetrics.getString(321), TextMetrics.getString(110));
		f.key(-7);
		assertEquals(45, f.screen.getFormId());
		f.key(-5);
		assertEquals("Your name", TextMetrics.getString(110));
		assertEquals("Bob", TextMetrics.getString(111));
		// Three -4 presses move the caret past Bob, so 50 appends A; fire returns to form 45 with
		// BobA in slot 135.
		f.key(-4);
		f.key(-4);
		f.key(-4);
		f.key(50);
		f.key(-5);
		assertEquals(45, f.screen.getFormId());
		assertEquals("BobA", TextMetrics.getString(135));
		f.key(-2);
		f.key(-5);
		// The submit sends form and the value, then waits until the answer line; fire after the
		// answer clears busy.
		f.expect("form BobA");
		assertTrue(f.session.isWaiting());
		f.send("answer Thank you, BobA");
		f.until(() -> !f.session.isWaiting());
		assertEquals("Thank you, BobA", f.session.getMessage());
		f.key(-5);
		assertFalse(f.session.isBusy());

		// a default too wide for the field keeps its start, and the cursor stays after the third letter
		f.send("form Your name|WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
		f.until(() -> f.session.getMessenger().getFormData().toString().contains("WWWW"));
		f.key(-1);
		f.key(-5);
		assertEquals(46, f.screen.getFormId());
		f.key(-3);
		// The field's drawing is recorded by a Graphics that notes the x of a fill in colour
		// 0x888888, which the test takes as the cursor.
		Widget field = f.screen.getForm().getChild(2).getChild(0);
		int[] at = {-1};
		Graphics g = new Graphics(new BufferedImage(240, 320, 2).createGraphics()) {
			public void fillRect(int x, int y, int w, int h) {
				if (getColor() == 0x888888) at[0] = x;
			}
		};
		field.paintTree(g, null);
		String s = TextMetrics.getString(133);
		int w = TextMetrics.getStringWidth(133, 6);
		// The shown text in slot 133 keeps its leading Ws, ends in W..., and is at most 188 wide.
		assertTrue(s, s.startsWith("WWW") && s.endsWith("W...") && w <= 188);
		// left + (width + w) / 2 is the right end of text of width w centred in the field. Taking
		// off the width from the fourth letter on gives the x just after the third letter, and the
		// cursor must be there or 10 pixels to the left.
		int d = field.bounds.left + (field.bounds.getWidth() + w >> 1) - TextMetrics.measureFrom(133, 3, 6) - at[0];
		assertTrue("" + d, d == 0 || d == 10);

		// a shorter default after it still draws, the cursor left after the third letter
		f.key(-7);
		f.send("form Your name|Al");
		f.until(() -> f.session.getMessenger().getFormData().toString().contains("Al"));
		f.key(-5);
		assertEquals("Al", TextMetrics.getString(111));
		// The screen is stepped for 1.2 s of real time after the short default is shown; the test
		// passes if no frame throws.
		for (long end = System.currentTimeMillis() + 1200; System.currentTimeMillis() < end; f.steps(1)) {
		}
	}

	@Test
	public void renameAppliesTheNameAndCancelKeepsIt() throws Exception {
		Fake f = new Fake();
		f.send("hello 1 1");
		f.until(() -> !f.session.isBusy());
		// From the start form, three downs and fire reach form 30, whose item 54 holds the current
		// name.
		f.key(-2);
		f.key(-2);
		f.key(-2);
		f.key(-5);
		assertEquals(30, f.screen.getFormId());
		String name = ((HintItem) f.screen.getForm().findById(54)).getValue();
		f.key(-5);
		assertEquals(46, f.screen.getFormId());
		assertEquals(name, TextMetrics.getString(111));
		// One -4 per character takes the caret to the end before 50 appends A.
		for (int i = 0; i < name.length(); i++) {
			f.key(-4);
		}
		f.key(50);
		f.key(-5);
		assertEquals(30, f.screen.getFormId());
		assertEquals(name + "A", ((HintItem) f.screen.getForm().findById(54)).getValue());
		// Opening the field again, deleting with -8 and leaving with -7 must leave the stored name
		// as it was.
		f.key(-5);
		f.key(-8);
		f.key(-7);
		assertEquals(30, f.screen.getFormId());
		assertEquals(name + "A", ((HintItem) f.screen.getForm().findById(54)).getValue());
	}
}
