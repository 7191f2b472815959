/*
 * Holds a shared, writable table of raise step sizes in ascending order, from 1 up to 10000.
 */
package app.game;

public class Limits {
	public static int[] raiseSteps = {1, 2, 5, 10, 20, 25, 50, 100, 200, 250, 500, 1000, 2000, 2500, 5000, 10000};
}
