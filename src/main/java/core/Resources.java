/*
 * Loads /res.txt once, in a static initializer, into maps keyed by id: image sizes and colors,
 * fonts, strings, int lists, tables keyed by "table row", and forms with their header properties.
 * Each line that is not blank and does not start with # begins with a keyword. Indented lines
 * between form and end make up the form body. An unknown keyword or a bad number fails class
 * initialization with IllegalStateException, and a missing file leaves every map empty.
 */
package core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public final class Resources {
	private static final HashMap<Integer, int[]> imgs = new HashMap<>();
	private static final HashMap<Integer, int[]> fonts = new HashMap<>();
	private static final HashMap<Integer, int[]> ints = new HashMap<>();
	private static final HashMap<String, int[]> tabs = new HashMap<>();
	private static final HashMap<Integer, String> strs = new HashMap<>();
	private static final HashMap<Integer, String[]> forms = new HashMap<>();
	private static final HashMap<Integer, String> props = new HashMap<>();

	static {
		try (InputStream in = Resources.class.getResourceAsStream("/res.txt")) {
			if (in != null) {
				load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			throw new IllegalStateException("bad res.txt", e);
		}
	}

	private static void load(BufferedReader r) throws Exception {
		ArrayList<String> form = null;
		int formId = 0;
		String line;
		while ((line = r.readLine()) != null) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#")) {
				continue;
			}
			// Indented lines count as form body only while a form is open; they keep their leading
			// spaces and lose trailing ones.
			if (form != null && line.startsWith(" ")) {
				form.add(line.stripTrailing());
				continue;
			}
			String[] w = t.split("\\s+");
			// The id is word 1, or 0 when the line holds only a keyword.
			int id = w.length > 1 ? num(w[1]) : 0;
			switch (w[0]) {
				case "img":
					// The line is img, id, width, height and an optional ARGB color, which
					// defaults to opaque grey.
					imgs.put(id, new int[] { num(w[2]), num(w[3]), w.length > 4 ? num(w[4]) : 0xFF808080 });
					break;
				case "font":
					fonts.put(id, new int[] { num(w[2]), w[3].equals("bold") ? 1 : 0 });
					break;
				case "str":
					// Splitting the original line keeps the string's inner spacing; a str line
					// with no text stores "".
					String[] s = line.stripLeading().split(" ", 3);
					strs.put(id, s.length > 2 ? s[2] : "");
					break;
				case "ints":
					ints.put(id, nums(w, 2));
					break;
				case "tab":
					// The key combines the table id and row number, for example "4 0".
					tabs.put(id + " " + num(w[2]), nums(w, 3));
					break;
				case "form":
					form = new ArrayList<>();
					formId = id;
					// Everything after the form id is kept as its property line.
					String[] f = t.split("\\s+", 3);
					props.put(id, f.length > 2 ? f[2] : "");
					break;
				case "end":
					if (form != null) {
						// An end with no open form is ignored.
						forms.put(formId, form.toArray(new String[0]));
					}
					form = null;
					break;
				default:
					throw new IllegalArgumentException(line);
			}
		}
	}

	/**
	 * "a:b" packs a | b << 10, so "3:2" gives 2051. A 0x prefix is parsed as a long, so values
	 * such as 0xFF808080 fit and wrap to a negative int. Because c > 0 is required, a leading
	 * colon is not split.
	 */
	private static int num(String s) {
		int c = s.indexOf(':');
		if (c > 0) {
			return num(s.substring(0, c)) | num(s.substring(c + 1)) << 10;
		}
		if (s.startsWith("0x") || s.startsWith("0X")) {
			return (int) Long.parseLong(s.substring(2), 16);
		}
		return Integer.parseInt(s);
	}

	private static int[] nums(String[] w, int from) {
		int[] v = new int[w.length - from];
		for (int i = 0; i < v.length; i++) {
			v[i] = num(w[from + i]);
		}
		return v;
	}

	public static int getWidth(int id) {
		int[] v = imgs.get(id);
		return v == null ? 0 : v[0];
	}

	public static int getHeight(int id) {
		int[] v = imgs.get(id);
		return v == null ? 0 : v[1];
	}

	public static int getColor(int id) {
		int[] v = imgs.get(id);
		return v == null ? 0 : v[2];
	}

	public static int[] getInts(int id) {
		return ints.get(id);
	}

	public static int lookup(int table, int row, int col) {
		int[] v = tabs.get(table + " " + row);
		// Gives -1 for a missing table row or a column outside the row.
		return v == null || col < 0 || col >= v.length ? -1 : v[col];
	}

	public static int unpack(int layoutId, int field) {
		return lookup(layoutId, 0, field);
	}

	public static String[] getForm(int id) {
		return forms.get(id);
	}

	public static String getFormProps(int id) {
		return props.get(id);
	}

	/**
	 * Looks for a word of the form key=value and parses the value with num, so prop("x=5 y=0x10",
	 * "y", 0) gives 16; otherwise returns def.
	 */
	public static int prop(String line, String key, int def) {
		for (String w : line.trim().split("\\s+")) {
			if (w.startsWith(key + "=")) {
				return num(w.substring(key.length() + 1));
			}
		}
		return def;
	}

	public static int fontSize(int id) {
		int[] v = fonts.get(id);
		return v == null ? 0 : v[0];
	}

	public static boolean fontBold(int id) {
		int[] v = fonts.get(id);
		return v != null && v[1] != 0;
	}

	/**
	 * Returns the live map, which TextMetrics copies when it initializes.
	 */
	public static HashMap<Integer, String> getStrings() {
		return strs;
	}
}
