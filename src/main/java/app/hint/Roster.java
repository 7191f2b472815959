/*
 * Keeps distinct non-null names in arrival order, indexed from 1, and returns null outside 1 to
 * size.
 */
package app.hint;

import java.util.Vector;

public class Roster {
	private final Vector<String> names = new Vector<>();

	public void add(String name) {
		if (name != null && !names.contains(name)) names.add(name);
	}

	public int size() {
		return names.size();
	}

	public String getEntry(int i) {
		return i >= 1 && i <= names.size() ? names.get(i - 1) : null;
	}
}
