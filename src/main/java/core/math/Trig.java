/*
 * Fixed-point sine: the angle counts 1024 steps per full turn and the result is scaled by 1024, so
 * sin(256) is 1024 and sin(512) is 0.
 */
package core.math;

public final class Trig {
	public static int sin(int a) {
		return (int) Math.round(Math.sin(a * Math.PI / 512) * 1024);
	}
}
