/*
 * Covers start-up and exit: state 14 at the table, -11 backing out to start form 13, a second -11
 * stopping the screen, and focus moves on the start form after hello. Before hello, one -11
 * already stops it.
 */
package app.hint;

import org.junit.Test;

import java.awt.image.BufferedImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
	@Test
	public void menuLeadsToTheTableAndBackThenEnds() throws Exception {
		Fake f = Fake.atTable();
		assertEquals(14, f.screen.getState());
		f.steps(1);
		BufferedImage img = f.screen.getImage();
		assertEquals(0xFF808080, img.getRGB(120, 88));
		f.key(-11);
		assertEquals(13, f.screen.getFormId());
		assertTrue(f.screen.isRunning());
		f.key(-11);
		assertFalse(f.screen.isRunning());
	}

	@Test
	public void escapeBeforeTheTableEnds() throws Exception {
		Fake f = new Fake();
		assertEquals(13, f.screen.getFormId());
		f.key(-11);
		assertFalse(f.screen.isRunning());
	}

	@Test
	public void upDownMoveTheFocusAndFireOpensItsForm() throws Exception {
		Fake f = new Fake();
		f.send("hello 1 1");
		f.until(() -> !f.session.isBusy());
		widget.Widget play = f.screen.getFocusedItem();
		f.key(-2);
		// -2 moves the focus off the first item and -1 brings it back, so both keys act on one
		// list.
		assertNotEquals(play, f.screen.getFocusedItem());
		f.key(-1);
		assertEquals(play, f.screen.getFocusedItem());
		f.key(-2);
		f.key(-5);
		assertEquals(42, f.screen.getFormId());
		f.key(-7);
		assertEquals(13, f.screen.getFormId());
	}
}
