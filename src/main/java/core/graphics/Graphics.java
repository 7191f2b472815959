/*
 * Wraps an AWT Graphics2D with int ARGB colors, font ids resolved through TextMetrics,
 * anchor-based placement and a stack of saved clip, color and font. Images are drawn as outlined
 * rectangles using the resource's size and color. The current color is applied to the AWT context
 * only at draw time.
 */
package core.graphics;

import core.Resources;

import text.TextMetrics;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayDeque;

public class Graphics {
	private final Graphics2D g;
	private final ArrayDeque<Object[]> saved = new ArrayDeque<>();
	private int color = 0xFF000000;
	private int font;

	public Graphics(Graphics2D g) {
		this.g = g;
		setFont(0);
	}

	/**
	 * Returns the previous color so callers can restore it, as Overlay does.
	 */
	public int setColor(int c) {
		int old = color;
		color = c;
		return old;
	}

	public int getColor() {
		return color;
	}

	public void setFont(int id) {
		font = id;
		g.setFont(TextMetrics.awtFont(id));
	}

	public int getFont() {
		return font;
	}

	/**
	 * A color whose top byte is zero is drawn opaque, so 0xFF0000 becomes 0xFFFF0000.
	 */
	private void use(int c) {
		g.setColor(new Color((c >>> 24) == 0 ? 0xFF000000 | c : c, true));
	}

	public void fillRect(int x, int y, int w, int h) {
		use(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Anchor bit 1 centers horizontally and bit 8 aligns right; otherwise x is the left edge. With
	 * a=1, x=100 and w=40 the result is 80.
	 */
	public static int ax(int a, int x, int w) {
		return (a & 1) != 0 ? x - w / 2 : (a & 8) != 0 ? x - w : x;
	}

	/**
	 * Anchor bit 2 centers vertically and bit 32 aligns to the bottom; otherwise y is the top
	 * edge.
	 */
	public static int ay(int a, int y, int h) {
		return (a & 2) != 0 ? y - h / 2 : (a & 32) != 0 ? y - h : y;
	}

	public void drawImage(int id, int x, int y, int anchor) {
		int w = Resources.getWidth(id);
		int h = Resources.getHeight(id);
		if (w > 0 && h > 0) {
			use(Resources.getColor(id));
			// Width and height minus one make the outline cover exactly w by h pixels.
			g.drawRect(ax(anchor, x, w), ay(anchor, y, h), w - 1, h - 1);
		}
	}

	private void text(String s, int x, int y, int anchor, int c) {
		FontMetrics m = g.getFontMetrics();
		use(c);
		// The anchor gives the text's top, and adding the ascent turns it into the baseline
		// drawString needs.
		g.drawString(s, ax(anchor, x, m.stringWidth(s)), ay(anchor, y, m.getHeight()) + m.getAscent());
	}

	public void drawString(int textId, int x, int y, int anchor) {
		String s = TextMetrics.getString(textId);
		if (s != null) {
			text(s, x, y, anchor, color);
		}
	}

	public void drawRank(int set, int x, int y, int rank) {
		// Rank 0 is "A", ranks 1..9 become "2".."10", and ranks 10..12 become J, Q and K.
		String s = rank == 0 ? "A" : rank < 10 ? "" + (rank + 1) : "" + "JQK".charAt(rank - 10);
		FontMetrics m = g.getFontMetrics();
		use(0xFFFFFFFF);
		g.fillRect(x - 1, y, m.stringWidth(s) + 2, m.getHeight());
		// Anchor 20 sets no centering or right/bottom bits, so the rank is placed by its top-left;
		// set 2 draws in red.
		text(s, x, y, 20, set == 2 ? 0xFFD00000 : 0xFF000000);
	}

	public void drawWrappedText(int textId, short[] wrap, int x, int y, int anchor) {
		if (wrap == null || TextMetrics.getString(textId) == null) {
			return;
		}
		int h = TextMetrics.getFontHeight(font);
		// The whole block is placed vertically as a unit. Each line then keeps only the horizontal
		// anchor bits plus 16 and is drawn by its top.
		int top = ay(anchor, y, h * wrap.length);
		for (int i = 0; i < wrap.length; i++) {
			text(TextMetrics.line(textId, wrap, i), x, top + i * h, anchor & 13 | 16, color);
		}
	}

	public void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	// narrows the clip saved last by saveClip, not the current one
	public void clipRect(int x, int y, int w, int h) {
		Object[] s = saved.peek();
		// With nothing saved, the clip is removed, so the rectangle is applied to the whole
		// surface.
		g.setClip(s == null ? null : (Shape) s[0]);
		g.clipRect(x, y, w, h);
	}

	public void saveClip() {
		// restoreClip pops these values in reverse order of saving; with nothing saved it does
		// nothing.
		saved.push(new Object[] { g.getClip(), color, font });
	}

	public void restoreClip() {
		Object[] s = saved.poll();
		if (s != null) {
			g.setClip((Shape) s[0]);
			color = (Integer) s[1];
			setFont((Integer) s[2]);
		}
	}
}
