/*
 * Checks pages reached from the menus by form id, TextMetrics slots and pixels of the rendered
 * image. It covers the level-change page and the sliding tier pages, the avatar picker, tab
 * cycling, the player list, the chip style selector, and whether several forms draw their widgets.
 * Pixel checks step the screen first so the image shows the current form.
 */
package app.hint;

import app.game.Player;

import core.graphics.Graphics;

import text.TextMetrics;

import widget.Widget;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PagesTest {
	private static int[] pixels(Fake f, int x, int y, int w, int h) {
		// Reads a w-by-h block of ARGB values row by row, with a scan size of w.
		return f.screen.getImage().getRGB(x, y, w, h, null, 0, w);
	}

	@Test
	public void levelChangeShowsItsTextAndTierPagesSlide() throws Exception {
		Fake f = Fake.atTable("level 1 1");
		// A move from level 1 to level 2 pops form 56 with text 241 in slot 8.
		f.send("level 2 1");
		f.until(() -> f.screen.getFormId() == 56);
		assertEquals(TextMetrics.getString(241), TextMetrics.getString(8));
		f.key(-8);
		assertEquals(41, f.screen.getFormId());
		f.key(-11);
		f.key(-2);
		f.key(-2);
		f.key(-5);
		f.key(-4);
		f.key(-5);
		assertEquals(35, f.screen.getFormId());
		assertEquals("Next level", TextMetrics.getString(97));
		f.key(-4);
		// The 30 steps let the slide finish before the page index and slot 130 are read; -3 then
		// brings back text 240.
		f.steps(30);
		assertEquals(1, f.screen.getSelectedItemIndex());
		assertEquals(TextMetrics.getString(241), TextMetrics.getString(130));
		f.key(-3);
		f.steps(30);
		assertEquals(TextMetrics.getString(240), TextMetrics.getString(130));
	}

	@Test
	public void avatarPickerPreselectsTheAvatarAndSetsTheSeatOne() throws Exception {
		Fake f = Fake.seated();
		f.send("seat 3 1 1000 202 Me");
		f.until(() -> Player.getLocal().getAvatarId() == 202);
		f.key(-7);
		f.key(-5);
		f.key(-2);
		f.key(-2);
		f.key(-5);
		assertEquals(42, f.screen.getFormId());
		f.steps(1);
		Widget cell = f.screen.getForm().findByType(45).getChild(0).getChild(2);
		// The picker opens on avatar 202: the pixel two to the left of that grid cell is yellow.
		assertEquals(0xFFFFFF00, f.screen.getImage().getRGB(cell.bounds.left - 2, cell.bounds.top));
		f.key(-4);
		f.key(-5);
		f.expect("avatar 203");
		// The client sets the new avatar on seat 3 itself, since no seat line is sent back.
		assertEquals(203, Player.getAt(3).getAvatarId());
	}

	@Test
	public void leftRightCycleTheTabs() throws Exception {
		Fake f = new Fake();
		f.send("hello 1 1");
		f.until(() -> !f.session.isBusy());
		f.key(-2);
		f.key(-2);
		f.key(-5);
		assertEquals(34, f.screen.getFormId());
		assertEquals(18, f.screen.getFocusedItem().getCommand());
		f.key(-4);
		assertEquals(0xFF23568C, f.screen.getImage().getRGB(84, 30));
		// The command now has 17 in its low bits and 35 from bit 10 up, and the tab pixel at
		// (84,30) has the highlight colour.
		assertEquals(17 | 35 << 10, f.screen.getFocusedItem().getCommand());
		f.key(-4);
		f.key(-4);
		// Two more -4 presses wrap the three tabs back to 0, and -3 from 0 wraps to tab 2.
		assertEquals(0, f.screen.getTab());
		f.key(-3);
		assertEquals(2, f.screen.getTab());
		assertEquals(0xFF23568C, f.screen.getImage().getRGB(164, 30));
		assertEquals(17 | 54 << 10, f.screen.getFocusedItem().getCommand());
		f.key(-8);
		assertEquals(13, f.screen.getFormId());
	}

	@Test
	public void playerListShowsTheFocusedPlayer() throws Exception {
		Fake f = Fake.atTable();
		f.key(-7);
		f.key(-5);
		f.key(-5);
		assertEquals(43, f.screen.getFormId());
		f.key(-2);
		f.steps(1);
		// Bob's seat line says seat 2, and the list shows seat 3, so seats are numbered from 1 on
		// screen.
		assertTrue(TextMetrics.getString(138).startsWith("Bob  seat 3"));
		assertTrue(drawn(f, f.screen.getForm().getChild(2)));
	}

	@Test
	public void optionSelectorsChangeTheChipStyle() throws Exception {
		Fake f = Fake.atTable();
		f.key(-11);
		f.key(-2);
		f.key(-2);
		f.key(-2);
		f.key(-5);
		for (int i = 0; i < 5; i++) {
			f.key(-1);
		}
		Widget chips = f.screen.getFocusedItem();
		// Five -1 presses reach the chip-style selector in slot 4; a strip just above its bottom
		// edge is saved for comparison.
		assertEquals(4, chips.getSlot());
		int[] before = pixels(f, 20, chips.bounds.bottom - 12, 200, 10);
		f.key(-4);
		f.steps(1);
		// The selector is painted on its own before slot 130 is read.
		chips.paintTree(new Graphics(new BufferedImage(240, 320, 2).createGraphics()), null);
		assertEquals("Blue", TextMetrics.getString(130));
		assertEquals(1, f.screen.engine.getChipStyle());
		assertFalse(Arrays.equals(before, pixels(f, 20, chips.bounds.bottom - 12, 200, 10)));
		f.key(-3);
		f.key(-3);
		// From style 1, -3 goes to 0 and then wraps to 2.
		assertEquals(2, f.screen.engine.getChipStyle());
	}

	@Test
	public void everyKindDrawsOnItsForm() throws Exception {
		Fake f = Fake.atTable();
		f.key(-7);
		f.key(-1);
		f.key(-5);
		assertEquals(49, f.screen.getFormId());
		f.steps(1);
		assertNotEquals(0xFF062A1E, f.screen.getImage().getRGB(5, 5));
		f.key(-11);
		f.key(-11);
		f.steps(1);
		Widget m = f.screen.getForm();
		assertEquals(0xFF011320, f.screen.getImage().getRGB(120, 240));
		assertEquals(0xFFCC8800, f.screen.getImage().getRGB(120, 28));
		assertTrue(drawn(f, m.getChild(3)) && drawn(f, m.getChild(m.getChildCount() - 1)));
		f.key(-2);
		f.key(-2);
		f.key(-2);
		f.key(-5);
		f.steps(1);
		m = f.screen.getForm();
		assertTrue(drawn(f, m.getChild(1)) && drawn(f, m.getChild(2)) && drawn(f, m.getChild(6).getChild(0)) && drawn(f, m.getChild(7)));
		f.key(-5);
		assertEquals(46, f.screen.getFormId());
		f.steps(1);
		m = f.screen.getForm();
		assertTrue(drawn(f, m.getChild(1)) && drawn(f, m.getChild(2)));
		f.key(-11);
		f.key(-11);
		// Two -11 presses back out to start form 13; four downs and fire then open form 29.
		assertEquals(13, f.screen.getFormId());
		f.key(-2);
		f.key(-2);
		f.key(-2);
		f.key(-2);
		f.key(-5);
		assertEquals(29, f.screen.getFormId());
		f.steps(1);
		m = f.screen.getForm();
		assertTrue(drawn(f, m.getChild(1)) && drawn(f, m.getChild(m.getChildCount() - 1)));
	}

	// more than one colour where the widget is
	private static boolean drawn(Fake f, Widget w) {
		// At least 10 rows are read even when the widget is shorter, so a zero-height widget is
		// still sampled.
		int[] p = pixels(f, w.bounds.left, w.bounds.top, w.bounds.getWidth(), Math.max(10, w.bounds.getHeight()));
		for (int c : p) {
			if (c != p[0]) {
				return true;
			}
		}
		return false;
	}
}
