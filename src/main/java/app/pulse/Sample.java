/*
 * A mutable holder whose three public int fields are set by its only constructor.
 */
package app.pulse;

/**
 * One wave sample: the meter's 7-bit frame sequence, the wave level and the beat flag (1 beat,
 * 0 none, -1 filled in for a lost frame).
 */
public final class Sample {
	public int position;
	public int level;
	public int type;

	public Sample(int position, int level, int type) {
		this.position = position;
		this.level = level;
		this.type = type;
	}
}
