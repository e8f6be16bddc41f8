/*
 * A mutable holder. isPeak tells a peak from a valley, and the constructor sets all three fields.
 */
package app.pulse;

/**
 * A wave peak or valley found by the beat detection: its sample index and level.
 */
public final class Segment {
	public int index;
	public int level;
	public boolean isPeak;

	public Segment(int index, int level, boolean isPeak) {
		this.index = index;
		this.level = level;
		this.isPeak = isPeak;
	}
}
