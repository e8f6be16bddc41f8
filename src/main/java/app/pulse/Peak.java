/*
 * A mutable holder of four public fields. The copy constructor copies each of them, so the copy
 * can be changed without touching the source.
 */
package app.pulse;

/**
 * One beat interval: its length in seconds (128 samples a second) and the sample index where it
 * ends. classify also uses it for a value and its position in the window.
 */
public final class Peak {
	public double value;
	public int duration;
	public int index;
	public int position;

	public Peak() {
	}

	public Peak(Peak other) {
		this(other.value, other.duration, other.index, other.position);
	}

	public Peak(double value, int duration, int index, int position) {
		this.value = value;
		this.duration = duration;
		this.index = index;
		this.position = position;
	}
}
