/*
 * Measures and wraps text by string id, using AWT font metrics cached per font id from a 1x1
 * scratch image. The strings start as a copy of the resource strings, and setString and fit add
 * more. fit stores shortened copies under ids from 2000 up, which release removes. wrap returns
 * line start offsets that line, textWidth and Graphics.drawWrappedText read back.
 */
package text;

import core.Resources;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;

public final class TextMetrics {
	private static final HashMap<Integer, String> strs = new HashMap<>(Resources.getStrings());
	private static final HashMap<Integer, FontMetrics> metrics = new HashMap<>();
	private static final Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

	public static synchronized Font awtFont(int font) {
		return metrics(font).getFont();
	}

	private static synchronized FontMetrics metrics(int font) {
		FontMetrics m = metrics.get(font);
		if (m == null) {
			int size = Resources.fontSize(font);
			// A font without a resource size falls back to size 10.
			m = g.getFontMetrics(new Font("SansSerif", Resources.fontBold(font) ? Font.BOLD : Font.PLAIN, size > 0 ? size : 10));
			metrics.put(font, m);
		}
		return m;
	}

	public static synchronized void setString(int id, String s) {
		strs.put(id, s);
	}

	public static synchronized String getString(int id) {
		return strs.get(id);
	}

	public static int getFontHeight(int font) {
		return metrics(font).getHeight();
	}

	public static int getStringWidth(int id, int font) {
		String s = getString(id);
		return s == null ? 0 : metrics(font).stringWidth(s);
	}

	public static int charWidth(char c, int font) {
		return metrics(font).charWidth(c);
	}

	public static int measureRange(int id, int start, int count, int font) {
		String s = getString(id);
		if (s == null) {
			return 0;
		}
		// Clamps the start into the string and the end between start and length, so "Hello" with
		// start 3 and count 10 measures "lo".
		int a = Math.max(0, Math.min(start, s.length()));
		int b = Math.max(a, Math.min(a + Math.max(count, 0), s.length()));
		return metrics(font).stringWidth(s.substring(a, b));
	}

	public static int measureFrom(int id, int start, int font) {
		// Half of the int maximum keeps start plus count from overflowing while still reaching the
		// end of the string.
		return measureRange(id, start, Integer.MAX_VALUE / 2, font);
	}

	public static synchronized int fit(int id, int width, int font) {
		String s = getString(id);
		FontMetrics m = metrics(font);
		if (s == null || m.stringWidth(s) <= width) {
			return id;
		}
		int n = s.length();
		// Drops characters until the prefix plus ".." fits; if nothing fits, the result is just
		// "..".
		while (n > 0 && m.stringWidth(s.substring(0, n) + "..") > width) {
			n--;
		}
		// Takes the first unused id from 2000 up; release removes only such ids, so resource
		// strings survive it.
		int r = 2000;
		while (strs.containsKey(r)) {
			r++;
		}
		strs.put(r, s.substring(0, n) + "..");
		return r;
	}

	public static synchronized void release(int id) {
		if (id >= 2000) {
			strs.remove(id);
		}
	}

	/**
	 * r[0] is 0 and each break adds the start of the next line. The two-character sequence
	 * backslash-n forces a break, so "ab\\ncd" gives {0, 4}. When a line overflows, it breaks
	 * after the last space past the line start, or else at the current character.
	 */
	public static short[] wrap(int id, int font, int width) {
		String s = getString(id);
		if (s == null) {
			return new short[0];
		}
		FontMetrics m = metrics(font);
		short[] r = new short[s.length() + 1];
		int n = 1;
		int start = 0;
		int brk = -1;
		for (int i = 0; i < s.length(); i++) {
			if (s.startsWith("\\n", i)) {
				start = i + 2;
				r[n++] = (short) start;
				brk = -1;
				i++;
			} else {
				if (s.charAt(i) == ' ') {
					brk = i;
				}
				// The i > start test lets a single character wider than the limit stand on its own
				// line instead of looping forever.
				while (i > start && m.stringWidth(s.substring(start, i + 1)) > width) {
					start = brk > start ? brk + 1 : i;
					r[n++] = (short) start;
					brk = -1;
				}
			}
		}
		return Arrays.copyOf(r, n);
	}

	public static String line(int id, short[] wrap, int i) {
		String s = getString(id);
		if (s == null || wrap == null || i < 0 || i >= wrap.length) {
			return "";
		}
		int a = Math.min(wrap[i], s.length());
		// The last line runs to the end of the string; a trailing backslash-n pair and trailing
		// spaces are removed, so "ab\\n" becomes "ab".
		int b = i + 1 < wrap.length ? Math.max(a, Math.min(wrap[i + 1], s.length())) : s.length();
		String t = s.substring(a, b);
		if (t.endsWith("\\n")) {
			t = t.substring(0, t.length() - 2);
		}
		return t.stripTrailing();
	}

	public static int getTextHeight(short[] wrap, int font) {
		return wrap == null ? 0 : wrap.length * getFontHeight(font);
	}

	/**
	 * Gives the widest wrapped line, or the whole string's width when there is no wrap array.
	 */
	public static int textWidth(int id, short[] wrap, int font) {
		if (wrap == null) {
			return getStringWidth(id, font);
		}
		int w = 0;
		for (int i = 0; i < wrap.length; i++) {
			w = Math.max(w, metrics(font).stringWidth(line(id, wrap, i)));
		}
		return w;
	}
}
