/*
 * Mutable rectangle stored as edges; width and height are edge differences, so swapped edges give
 * negative sizes.
 */
package core;

public class Rect {
	public int left, top, right, bottom;

	public Rect() {
	}

	public Rect(int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	public int getWidth() {
		return right - left;
	}

	public int getHeight() {
		return bottom - top;
	}
}
