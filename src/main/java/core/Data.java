/*
 * Returns the part of a packed int above bit 10, the second value Resources.num packs from an
 * "a:b" word.
 */
package core;

public final class Data {
	public static int keyOf(int k) {
		return k >> 10;
	}
}
