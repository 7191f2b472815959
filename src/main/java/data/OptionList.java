/*
 * Pairs fixed labels with per-label counters that start at 0; enable adds one. Out-of-range reads
 * give "" and 0, but enable with a bad index throws ArrayIndexOutOfBoundsException.
 */
package data;

public class OptionList {
	private final String[] labels;
	private final int[] counts;

	public OptionList(String[] labels) {
		this.labels = labels;
		counts = new int[labels.length];
	}

	public String getLabel(int i) {
		return i >= 0 && i < labels.length ? labels[i] : "";
	}

	public int getCount(int i) {
		return i >= 0 && i < counts.length ? counts[i] : 0;
	}

	public void enable(int i) {
		counts[i]++;
	}
}
