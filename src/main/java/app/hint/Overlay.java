/*
 * Darkens the whole screen with translucent black, then restores the caller's previous drawing
 * color.
 */
package app.hint;

import core.App;
import core.graphics.Graphics;

public final class Overlay {
	public static void clear(Graphics g) {
		int c = g.setColor(0xA0000000);
		g.fillRect(0, 0, App.getInstance().getScreenWidth(), App.getInstance().getScreenHeight());
		g.setColor(c);
	}
}
