/*
 * Turns three parallel lists (sequence counters, levels and beat flags) into peak-to-peak
 * intervals and summary statistics. It also scores an interval list for irregularity, and reads
 * and writes values in shared preferences. detectBeats fills samples, marks alternating peaks and
 * valleys around flagged samples in segments, and drops lopsided pairs into filteredSegments. It
 * then converts peak spacing into intervals in peaks, filters and merges them into smoothedPeaks,
 * and sets beatCount, meanInterval, intervalStdDev, confidence and reliable. The list fields are
 * instance state reused across calls and stay null until the first detectBeats call. load runs
 * detectBeats and publishes the result, while classify is a separate static check on any interval
 * list.
 */
package app.pulse;

import android.content.Context;
import android.content.SharedPreferences;

import app.imageio.ImageSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WaveDataSet {
	/**
	 * Half-width of the search windows: peak and valley tests read this many samples on each side
	 * of a candidate, 13 samples in all.
	 */
	private static final int DETECTION_WINDOW = 6;

	/**
	 * Beat-flag values on a sample; addSegment also treats -1 as still flagged.
	 */
	private static final int POS_HEART_BEAT_INVALID = 0;
	private static final int POS_HEART_BEAT_VALID = 1;

	/**
	 * Number of intervals left after the last filtering step of detectBeats.
	 */
	public int beatCount;
	/**
	 * Written by detectBeats only when more than one interval remains; otherwise it keeps its
	 * earlier value, false after construction.
	 */
	public boolean reliable;
	/**
	 * One of 0.95, 0.85 or 0.7, chosen from beat count, gap-based signal quality and outlier
	 * count.
	 */
	public double confidence;
	/**
	 * Sample standard deviation and mean of the final intervals; when no interval remains, both
	 * keep their earlier values.
	 */
	public double intervalStdDev;
	public double meanInterval;
	public int beatIndex;

	/**
	 * Intervals after outlier removal and merging of short neighbours; load publishes this same
	 * list object as points.
	 */
	public ArrayList<Peak> smoothedPeaks;
	/**
	 * Raw peak-to-peak intervals in detection order.
	 */
	public ArrayList<Peak> peaks;
	/**
	 * Peak and valley marks in detection order; filteredSegments starts as a copy with lopsided
	 * pairs then removed.
	 */
	public ArrayList<Segment> segments;
	public ArrayList<Segment> filteredSegments;
	/**
	 * One entry per input element; the lists are created on the first detectBeats call and cleared
	 * on later ones.
	 */
	public ArrayList<Sample> samples;
	/**
	 * Gaps in the sample counters, each holding the start index and the estimated number of
	 * missing samples.
	 */
	public ArrayList<ImageSize> ranges;
	// the intervals the AF screen shows (smoothedPeaks) and the number of samples loaded
	public ArrayList<Peak> points;
	public int count;

	/**
	 * Leaves every list null, so detectBeats must run before isValley or addSegment, which read
	 * samples.
	 */
	public WaveDataSet(Context ctx) {
		this.reliable = false;
	}

	/**
	 * Writes value under prefName with commit, choosing the typed put from the value's runtime
	 * class and throwing when none matches.
	 */
	public final void savePreference(Context ctx, String prefName, String value) {
		boolean applied = false;
		if ((Object) value instanceof Boolean) {
			SharedPreferences.Editor editor = ctx.getSharedPreferences("com.velveria.tdlink.bp_preferences", 0).edit();
			editor.putBoolean(prefName, (Boolean) (Object) value).commit();
			applied = true;
		}
		if (!applied && (Object) value instanceof Float) {
			SharedPreferences.Editor editor = ctx.getSharedPreferences("com.velveria.tdlink.bp_preferences", 0).edit();
			editor.putFloat(prefName, (Float) (Object) value).commit();
			applied = true;
		}
		if (!applied && (Object) value instanceof Integer) {
			SharedPreferences.Editor editor = ctx.getSharedPreferences("com.velveria.tdlink.bp_preferences", 0).edit();
			editor.putInt(prefName, (Integer) (Object) value).commit();
			applied = true;
		}
		if (!applied && (Object) value instanceof Long) {
			SharedPreferences.Editor editor = ctx.getSharedPreferences("com.velveria.tdlink.bp_preferences", 0).edit();
			editor.putLong(prefName, (Long) (Object) value).commit();
			applied = true;
		}
		if (!applied && value instanceof String) {
			SharedPreferences.Editor editor = ctx.getSharedPreferences("com.velveria.tdlink.bp_preferences", 0).edit();
			editor.putString(prefName, value).commit();
			applied = true;
		}
		if (!applied) {
			throw new RuntimeException("Save fail");
		}
	}

	/**
	 * Reads prefName from the same preferences file, choosing the getter from the class of the
	 * fallback; any exception during the read returns the fallback.
	 */
	public final Object restorePreference(Context ctx, String prefName) {
		String fallback = "0";
		try {
			SharedPreferences prefs;
			Class<?> type = fallback.getClass();

			prefs = ctx.getSharedPreferences("com.velveria.tdlink.bp_preferences", 0);
			if (type == Boolean.class) {
				return prefs.getBoolean(prefName, (Boolean) (Object) fallback);
			}
			if (type == Float.class) {
				return prefs.getFloat(prefName, (Float) (Object) fallback);
			}
			if (type == Integer.class) {
				return prefs.getInt(prefName, (Integer) (Object) fallback);
			}
			if (type == Long.class) {
				return prefs.getLong(prefName, (Long) (Object) fallback);
			}
			if (type == String.class) {
				return prefs.getString(prefName, fallback);
			}
		} catch (Exception e) {
			return fallback;
		}
		throw new RuntimeException("Restore fail");
	}

	/**
	 * Reports whether level c is the minimum of the 13 samples centred on idx and strictly below
	 * their maximum. a and b seed the running minimum and maximum, and callers pass the candidate
	 * level for all three, so a flat window fails. idx must lie between 6 and size-7.
	 */
	public final boolean isValley(int idx, int a, int b, int c) {
		boolean result = false;
		int j, val;

		for (j = 0; j < DETECTION_WINDOW * 2 + 1; j++) {
			val = samples.get((idx - DETECTION_WINDOW) + j).level;

			if (val < a) {
				a = val;
			}
			if (val > b) {
				b = val;
			}
		}
		if (c == a && c < b) {
			result = true;
		}
		return result;
	}

	/**
	 * Appends a segment, then advances i from the flagged sample until it meets a sample whose
	 * type is neither 1 nor -1 or runs off the list. list receives that index and sample so the
	 * caller can resume there.
	 */
	public final void addSegment(int idx, int level, boolean flag, Sample sample, int i, ArrayList<Object> list) {
		Segment segment;

		segment = new Segment(idx, level, flag);
		segments.add(segment);
		// Skip the samples that are still flagged, reporting where the scan stopped
		while (true) {
			// The incoming sample is flagged, so at least one step is always taken.
			if ((sample.type != POS_HEART_BEAT_VALID && sample.type != -1) || i >= samples.size()) {
				list.add(Integer.valueOf(i));
				list.add(sample);
				return;
			}
			i++;
			if (i < samples.size()) {
				sample = samples.get(i);
			}
		}
	}


	/**
	 * Arithmetic mean; an empty list gives 0.0/0, which is NaN.
	 */
	public static double mean(ArrayList<Double> data) {
		double result = 0.0;
		int size = data.size();

		for (int i = 0; i < size; i++) {
			result += data.get(i);
		}
		return result / size;
	}

	/**
	 * Sample standard deviation with n-1 in the denominator, so a single value gives 0/0, NaN.
	 * Example: 1, 2, 3 have mean 2 and squared sum 2, giving sqrt(2/2) = 1.
	 */
	public static double stdDev(ArrayList<Double> data) {
		double sum = 0.0;
		int size = data.size();
		double mean = mean(data);

		for (int i = 0; i < size; i++) {
			double v = data.get(i) - mean;
			sum += v * v;
		}
		size -= 1;
		return Math.sqrt(sum / size);
	}

	/**
	 * Scores the last stretch of an interval list on four variability measures. It returns 3 for
	 * fewer than 11 entries; otherwise it returns 0, 1 or 2 depending on which threshold sets all
	 * four measures reach.
	 */
	public static int classify(ArrayList<Peak> peaks)
	{
		int i;
		int count = peaks.size();
		int k;
		double cvFiltered, cvWindow, cvPeaks;
		double tol;
		double median;
		double windowMean;
		int leftValleyIndex;
		int rightValleyIndex;
		double leftValleyValue;
		double rightValleyValue;
		double narrowPeakCv;
		double valleyDiff;
		double matchingPairs;
		ArrayList<Double> medianDiffs;
		ArrayList<Double> trio;
		ArrayList<Double> trioMedians;
		ArrayList<Double> diffs;
		ArrayList<Double> window;
		ArrayList<Double> middle;
		ArrayList<Peak> tmp;
		ArrayList<Peak> desc;
		ArrayList<Peak> centered;

		if (count < 11) {
			return 3;
		}

		// Counts of 11 to 14 use a window of 11, 15 to 18 use 15, 19 to 22 use 19, and 23 or more
		// use 23; winSize is odd, so the median is one element.
		int winSize;
		double tolScale;
		double snrTols;
		double cvMeanTol;
		double tDistInterSegTol;
		double ratioSamplingConsolidatedTol;
		double cvMeanTolStrict;
		double tDistInterSegTolStrict;
		double tolScaleStrict;
		double alpha;

		// Window length and thresholds depend on how many intervals are available
		if (count < 11 || count >= 15) {
			if (count < 15 || count >= 19) {
				if (count >= 19 && count < 23) {
					winSize = 19;
					tolScale = 0.114;
					alpha = 0.0442;
					snrTols = 2.0;
					cvMeanTol = 0.029;
					tDistInterSegTol = 10.3;
					ratioSamplingConsolidatedTol = 3.4;
					cvMeanTolStrict = 0.122;
					tDistInterSegTolStrict = 0.078;
					tolScaleStrict = 0.038;
				} else {
					winSize = 23;
					alpha = 0.0408;
					tolScale = 0.122;
					cvMeanTol = 0.032;
					snrTols = 2.3;
					tDistInterSegTol = 8.6;
					ratioSamplingConsolidatedTol = 4.0;
					cvMeanTolStrict = 0.123;
					tDistInterSegTolStrict = 0.078;
					tolScaleStrict = 0.041;
				}
			} else {
				winSize = 15;
				cvMeanTol = 0.021;
				alpha = 0.051000000000000004;
				tolScale = 0.104;
				cvMeanTolStrict = 0.11;
				tDistInterSegTol = 13.2;
				snrTols = 1.9;
				tDistInterSegTolStrict = 0.077;
				tolScaleStrict = 0.035;
				ratioSamplingConsolidatedTol = 3.0;
			}
		} else {
			winSize = 11;
			cvMeanTol = 0.015;
			alpha = 0.0748;
			tolScale = 0.084;
			cvMeanTolStrict = 0.099;
			tDistInterSegTol = 18.0;
			snrTols = 1.5;
			tDistInterSegTolStrict = 0.075;
			tolScaleStrict = 0.032;
			ratioSamplingConsolidatedTol = 2.0;
		}

		// window holds the last winSize intervals and diffs their winSize-1 successive
		// differences; cvWindow is the spread of those differences relative to the mean interval.
		window = new ArrayList<Double>();
		diffs = new ArrayList<Double>();
		for (i = count - winSize; i < count; i++) {
			window.add(peaks.get(i).value);
		}
		int loops = winSize - 1;
		for (i = 0; i < loops; i++) {
			diffs.add(window.get(i + 1) - window.get(i));
		}

		windowMean = mean(window);
		cvWindow = stdDev(diffs) / windowMean;

		// tmp keeps each window value with its position; desc starts as a copy and ends sorted in
		// ascending order.
		tmp = new ArrayList<Peak>();
		desc = new ArrayList<Peak>();
		for (i = 0; i < window.size(); i++) {
			tmp.add(new Peak(window.get(i), 0, i, 0));
		}

		Peak curP;
		Peak nextP;
		Peak temp = new Peak();
		desc.addAll(tmp);

		// Bubble sort by value, keeping each value's original position
		loops = tmp.size();
		for (k = 0; k < loops; k++) {
			for (int j = 0; j < loops - 1; j++) {
				curP = new Peak(desc.get(j));
				nextP = new Peak(desc.get(j + 1));
				if (curP.value > nextP.value) {
					temp.value = curP.value;
					temp.index = curP.index;

					curP.value = nextP.value;
					curP.index = nextP.index;

					nextP.value = temp.value;
					nextP.index = temp.index;

					desc.set(j, curP);
					desc.set(j + 1, nextP);
				}
			}
		}

		// Example: a winSize of 11 takes the sixth smallest value.
		median = desc.get(winSize / 2).value;

		trio = new ArrayList<Double>();
		trioMedians = new ArrayList<Double>();
		// Sorted values minus the median, so the lower part is negative and the upper part
		// positive.
		centered = new ArrayList<Peak>();
		centered.addAll(desc);

		loops = centered.size();
		for (i = 0; i < loops; i++) {
			curP = new Peak(centered.get(i));
			curP.value -= median;
			centered.set(i, curP);
		}

		// Walks down from the middle until a value lies below 0.75 of the lowest offset and below
		// -0.05, or the index reaches ceil(winSize/4). For winSize 11 with no hit, it checks 5 and
		// 4 and stops at 3, so i becomes 4; a hit at L makes i equal L+2.
		leftValleyValue = centered.get(0).value;
		leftValleyIndex = (int) Math.floor(winSize / 2.0);
		while (true) {
			if (leftValleyIndex <= (int) Math.ceil(winSize / 4.0)) {
				break;
			}
			if (centered.get(leftValleyIndex).value < (leftValleyValue * 0.75) && centered.get(leftValleyIndex).value < -0.05) {
				leftValleyIndex++;
				break;
			}
			leftValleyIndex--;
		}
		i = leftValleyIndex + 1;

		// Mirror search upward, bounded by ceil(0.75*winSize)-2. For winSize 11 with no hit, it
		// checks 5, 6 and 7, stops at 8 and ends at 7; a hit at R ends at R-2.
		rightValleyValue = centered.get(winSize - 1).value;
		rightValleyIndex = (int) Math.floor(winSize / 2.0);
		while (true) {
			if (rightValleyIndex > (int) Math.ceil(winSize * 0.75) - 2) {
				break;
			}
			if (centered.get(rightValleyIndex).value > (rightValleyValue * 0.75) && centered.get(rightValleyIndex).value > 0.05) {
				rightValleyIndex--;
				break;
			}
			rightValleyIndex++;
		}
		rightValleyIndex--;

		// The core range from i to rightValleyIndex needs at least four sorted values; otherwise
		// narrowPeakCv takes the fixed 0.1.
		if (rightValleyIndex - i >= 3) {
			middle = new ArrayList<Double>();

			for (k = i; k <= rightValleyIndex; k++) {
				middle.add(desc.get(k).value);
			}
			// tol is the spread of the core values. The lower scan looks down from i-1 for a
			// far-low value with a large step above it; a hit at L starts the kept range at L+2,
			// and with no hit the range starts at 0.
			tol = stdDev(middle);
			for (leftValleyIndex = i - 1; leftValleyIndex >= 0; leftValleyIndex--) {
				if (centered.get(leftValleyIndex).value < ((leftValleyValue / (rightValleyValue - leftValleyValue)) * (tDistInterSegTol * tol))
						&& desc.get(leftValleyIndex + 1).value - desc.get(leftValleyIndex).value > ((leftValleyValue / (leftValleyValue - rightValleyValue)) * (tDistInterSegTol * 0.75 * tol))) {
					leftValleyIndex++;
					break;
				}
			}

			leftValleyIndex++;
			for (i = 1; i < winSize; i++) {
				if (centered.get(i).value > ((rightValleyValue / (rightValleyValue - leftValleyValue)) * (tDistInterSegTol * tol))
						&& desc.get(i).value - desc.get(i - 1).value > ((rightValleyValue / (rightValleyValue - leftValleyValue)) * (tDistInterSegTol * 0.75 * tol))) {
					i--;
					break;
				}
			}

			i--;
			ArrayList<Integer> order = new ArrayList<Integer>();
			ArrayList<Peak> narrow = new ArrayList<Peak>();
			ArrayList<Double> slopes = new ArrayList<Double>();

			// Collects the original positions of the kept sorted values, then sorts those
			// positions so that narrow lists the kept values in time order.
			for (k = leftValleyIndex; k <= i; k++) {
				order.add(desc.get(k).index);
			}

			ArrayList<Integer> sortedOrder = new ArrayList<Integer>();
			sortedOrder.addAll(order);
			Collections.sort(sortedOrder);

			// Restore the kept values to their original order
			for (k = 0; k < sortedOrder.size(); k++) {
				narrow.add(new Peak(tmp.get(sortedOrder.get(k))));
			}
			for (k = 0; k < narrow.size() - 1; k++) {
				Peak p1;
				Peak p2;
				p1 = narrow.get(k);
				p2 = narrow.get(k + 1);
				// Slope over the positional gap, so a value skipped between two kept ones spreads
				// its step over two positions.
				slopes.add((p2.value - p1.value) / (p2.index - p1.index));
			}
			tol = stdDev(slopes);
			valleyDiff = 0.0;
			for (k = 0; k < narrow.size(); k++) {
				valleyDiff += narrow.get(k).value;
			}
			valleyDiff /= narrow.size();
			// Spread of the slopes relative to the mean kept value.
			narrowPeakCv = tol / valleyDiff;
		} else {
			narrowPeakCv = 0.1;
		}

		// Median filter of width 3
		loops = winSize - 2;
		for (k = 0; k < loops; k++) {
			trio = new ArrayList<Double>();
			trio.addAll(window.subList(k, k + 3));
			ArrayList<Double> sortedTrio = new ArrayList<Double>();
			sortedTrio.addAll(trio);
			Collections.sort(sortedTrio);
			// Median of each three neighbours, giving winSize-2 medians whose successive
			// differences feed cvFiltered.
			trioMedians.add(sortedTrio.get(sortedTrio.size() / 2));
		}
		medianDiffs = new ArrayList<Double>();
		for (k = 0; k < trioMedians.size() - 1; k++) {
			medianDiffs.add(trioMedians.get(k + 1) - trioMedians.get(k));
		}
		cvFiltered = stdDev(medianDiffs) / mean(trioMedians);

		// Count matching pairs of single differences and of two consecutive differences
		alpha *= windowMean;
		// alpha is now an absolute tolerance: for winSize 11 and a mean interval of 0.8 it is
		// 0.0748*0.8 = 0.05984. matchingPairs counts pairs of single differences that are closer
		// than that.
		matchingPairs = 0.0;
		for (i = 0; i < loops; i++) {
			for (int m = i + 1; m < winSize - 1; m++) {
				if (Math.abs(diffs.get(i) - diffs.get(m)) < alpha) {
					matchingPairs += 1.0;
				}
			}
		}
		// k counts pairs of consecutive difference pairs, (i, i+1) against (m, m+1), where both
		// members match within alpha.
		k = 0;
		for (i = 0; i < winSize - 3; i++) {
			for (int m = i + 1; m < loops; m++) {
				if (Math.max(Math.abs(diffs.get(i) - diffs.get(m)), Math.abs(diffs.get(i + 1) - diffs.get(m + 1))) < alpha) {
					k++;
				}
			}
		}

		// With no matching double pair, the ratio is set to 4.0 rather than dividing by zero.
		if (k == 0) {
			cvPeaks = 4.0;
		} else {
			cvPeaks = matchingPairs / k;
		}

		// Returns 0 unless all four measures reach the first threshold set; then it returns 2 if
		// all four also reach the second set, else 1.
		if (cvWindow >= tolScale && narrowPeakCv >= tolScale && cvFiltered >= cvMeanTol && cvPeaks >= snrTols) {
			if (cvWindow < cvMeanTolStrict || narrowPeakCv < tDistInterSegTolStrict || cvFiltered < tolScaleStrict || cvPeaks < ratioSamplingConsolidatedTol) {
				return 1;
			}
			return 2;
		}

		return 0;
	}

	/**
	 * Runs the beat detection on a stored record's sequences, beat flags and levels for the AF
	 * screen.
	 */
	public final void load(List<Integer> timestamps, List<Integer> types, List<Integer> amplitudes) {
		detectBeats(timestamps, types, amplitudes);
		// points refers to the same list object as smoothedPeaks, so a later detectBeats call
		// clears and refills it.
		this.points = this.smoothedPeaks;
		this.count = this.samples.size();
	}

	/**
	 * The views draw the levels as the meter sent them (about 500..3500 units), so the samples need
	 * no change before drawing.
	 */
	public static void prepare(ArrayList<Sample> samples) {
	}

	/**
	 * Expects three lists of equal length, with element i of each forming one sample. Rebuilds
	 * every list field, then sets the result fields from the detected intervals.
	 */
	public final void detectBeats(List<Integer> timestamps, List<Integer> types, List<Integer> amplitudes) {
		int i;
		int j;
		Sample data;

		if (this.samples == null) {
			this.samples = new ArrayList<Sample>();
			this.segments = new ArrayList<Segment>();
			this.filteredSegments = new ArrayList<Segment>();
			this.ranges = new ArrayList<ImageSize>();
			this.peaks = new ArrayList<Peak>();
			this.smoothedPeaks = new ArrayList<Peak>();
		} else {
			this.samples.clear();
			this.segments.clear();
			this.filteredSegments.clear();
			this.ranges.clear();
			this.peaks.clear();
			this.smoothedPeaks.clear();
		}
		ArrayList<Sample> samples = this.samples;
		if (samples != null) {
			for (i = 0; i < timestamps.size(); i++) {
				samples.add(new Sample(timestamps.get(i), amplitudes.get(i), types.get(i)));
			}
		}

		// An empty input stops here with beatCount 0 and the other results unchanged.
		this.beatCount = 0;
		if (this.samples.size() == 0) {
			return;
		}

		boolean peak;
		int outlierCount;

		// Find alternating peaks and valleys around the flagged samples
		peak = true;
		// The bounds keep the 13-sample forward window and the backward searches inside the list.
		for (i = DETECTION_WINDOW * 3; i < this.samples.size() - (DETECTION_WINDOW * 2 + 1); i++) {
			// peak is true when the last mark was a valley or nothing has been marked yet; on a
			// rising flag edge it blocks a second peak in a row.
			data = this.samples.get(i);
			// Only flagged samples start a search: the first branch handles a flag directly after
			// an unflagged sample, the second any other flagged sample.
			if (data.type == POS_HEART_BEAT_VALID) {
				int prev = i - 1;
				if (this.samples.get(prev).type == POS_HEART_BEAT_INVALID) {
					// The candidate peak is the higher of the samples six and five before the flag
					// edge.
					int pnt = i - DETECTION_WINDOW;
					if (!(pnt > 0 && i - (DETECTION_WINDOW - 1) > 0)) {
						continue;
					}
					Sample pA = this.samples.get(pnt);
					Sample pB = this.samples.get(i - (DETECTION_WINDOW - 1));
					int max = pA.level;
					if (max < pB.level) {
						max = pB.level;
						pnt = i - (DETECTION_WINDOW - 1);
					}
					int leftMin = max;
					int highest = max;
					int rightMin = max;
					// Of the 13 samples centred on pnt, the first six feed leftMin and the rest
					// feed rightMin; pnt must equal the window maximum and exceed both minima.
					for (j = 0; j < DETECTION_WINDOW * 2 + 1; j++) {
						int level = this.samples.get((pnt - DETECTION_WINDOW) + j).level;
						if (level > highest) {
							highest = level;
						}
						if (j < DETECTION_WINDOW) {
							if (level < leftMin) {
								leftMin = level;
							}
						} else if (level < rightMin) {
							rightMin = level;
						}
					}
					if (max > leftMin && max == highest && max > rightMin) {
						if (!peak) {
							continue;
						}
						segments.add(new Segment(pnt, max, true));
						// Together with the loop's own step, this skips nine samples.
						i += 8;
						peak = false;
						continue;
					}
					// With no peak, the valley candidate is the lower of the two samples before
					// the edge, with ties going to i-2.
					int valleyPnt = prev;
					int min = this.samples.get(i - 2).level;
					int prevLevel = this.samples.get(prev).level;
					if (min > prevLevel) {
						min = prevLevel;
					} else {
						valleyPnt = i - 2;
					}
					if (!isValley(valleyPnt, min, min, min)) {
						continue;
					}
					segments.add(new Segment(valleyPnt, min, false));
					i += 8;
				} else {
					// Mid-flag case: the candidate peak is the highest of the eight samples from
					// i-5 back to i-12, with ties keeping the later sample.
					int top = i - (DETECTION_WINDOW - 1);
					int max = this.samples.get(top).level;
					int pnt = top;
					for (j = 0; j < 8; j++) {
						int level = this.samples.get(top - j).level;
						if (max < level) {
							max = level;
							pnt = top - j;
						}
					}
					int leftMin = max;
					int highest = max;
					int rightMin = max;
					for (j = 0; j < DETECTION_WINDOW * 2 + 1; j++) {
						int level = this.samples.get((pnt - DETECTION_WINDOW) + j).level;
						if (level > highest) {
							highest = level;
						}
						if (j < DETECTION_WINDOW) {
							if (level < leftMin) {
								leftMin = level;
							}
						} else if (level < rightMin) {
							rightMin = level;
						}
					}
					if (max > leftMin && max > rightMin && max == highest) {
						ArrayList<Object> found = new ArrayList<Object>();
						// This peak is added without checking peak; the scan resumes just after
						// the first unflagged sample that addSegment found.
						addSegment(pnt, max, true, data, i, found);
						i = (Integer) found.get(0);
						peak = false;
						continue;
					}
					// The valley candidate is the lowest of the eight samples from i-1 back to
					// i-8.
					int min = this.samples.get(prev).level;
					int valleyPnt = prev;
					for (j = 0; j < 8; j++) {
						int level = this.samples.get(prev - j).level;
						if (min > level) {
							min = level;
							valleyPnt = prev - j;
						}
					}
					if (!isValley(valleyPnt, min, min, min)) {
						continue;
					}
					ArrayList<Object> found = new ArrayList<Object>();
					addSegment(valleyPnt, min, false, data, i, found);
					i = (Integer) found.get(0);
				}
				// Reached after any valley is added, so the next rising edge may add a peak.
				peak = true;
			}
		}
		// Positions are 7-bit counters; gaps between them mark missing samples
		int sumDuration = 0;
		for (i = 0; i < this.samples.size() / 2 - 1; i++) {
			data = this.samples.get(i * 2);
			Sample data2 = this.samples.get(i * 2 + 2);
			int gap = data2.position - data.position;

			// Counters of samples two apart are compared modulo 128, so a step of 0 or 1 is
			// normal, including the wrap from 127 to 0. Example: counters 10 and 13 give 3,
			// recorded as (3-1)*2 = 4 missing samples at index i*2.
			if (((gap + 128) & 0x7f) > 1) {
				int duration = (((gap - 1) + 128) & 0x7f) * 2;
				ImageSize r;
				r = new ImageSize(i * 2, duration, 1, 0);
				ranges.add(r);
				sumDuration += duration;
			}
		}
		// Share of samples not lost in gaps: 40 missing out of 1000 gives 0.96.
		double signalQuality = 1.0 - (sumDuration / (double) this.samples.size());

		if (segments.size() > 0) {
			int state = 0;
			int valleyLevel = 0;
			int valleyPos = 0;
			int peakLevel = 0;
			int peakPos = 0;
			int nextValleyLevel = 0;
			int nextValleyPos = 0;
			Segment seg;

			// Drop valley/peak pairs whose swing is far smaller than the neighbouring one
			this.filteredSegments.addAll(segments);
			for (i = 0; i < this.filteredSegments.size(); i++) {
				seg = this.filteredSegments.get(i);
				// States: 0 waits for a first valley, 1 for its peak, 2 for the next valley and 3
				// for the next peak; peaks in state 2 and valleys in state 3 are passed over.
				if (state == 0) {
					if (!seg.isPeak) {
						state = 1;
						valleyLevel = seg.level;
						valleyPos = i;
					}
				} else if (state == 1) {
					if (seg.isPeak) {
						state = 2;
						peakLevel = seg.level;
						peakPos = i;
					}
				} else if (state == 2) {
					if (!seg.isPeak) {
						state = 3;
						nextValleyLevel = seg.level;
						nextValleyPos = i;
					}
				} else if (state == 3 && seg.isPeak) {
					// swing belongs to the earlier valley-peak pair and nextSwing to the later
					// one. Example: valley 1000, peak 1300, valley 1250, peak 1300 give 300
					// against 50, so the later pair is dropped.
					int level = seg.level;
					int nextSwing = level - nextValleyLevel;
					int swing = peakLevel - valleyLevel;
					int next;
					if (nextSwing > swing * 3) {
						// The later index is removed first so the earlier index still points at
						// its entry. After two removals, i - 2 is the same peak as before, and
						// the kept valley moves back by two as well.
						this.filteredSegments.remove(peakPos);
						this.filteredSegments.remove(valleyPos);
						i -= 2;
						next = i;
						peakLevel = level;
						valleyLevel = nextValleyLevel;
						valleyPos = nextValleyPos - 2;
					} else if (swing > nextSwing * 3) {
						// Both removed entries lie at or before i, so i -= 2 keeps the scan on the
						// next entry; peakPos is preserved by routing it through i.
						this.filteredSegments.remove(i);
						this.filteredSegments.remove(nextValleyPos);
						i -= 2;
						next = i;
						i = peakPos;
					} else {
						next = i;
						peakLevel = level;
						valleyLevel = nextValleyLevel;
						valleyPos = nextValleyPos;
					}
					peakPos = i;
					i = next;
					state = 2;
				}
			}

			// Intervals between consecutive peaks
			int prevIndex = 0;
			for (i = 0; i < this.filteredSegments.size(); i++) {
				seg = this.filteredSegments.get(i);
				if (seg.isPeak) {
					// prevIndex starts at 0, so the first peak only sets the reference. Example:
					// peaks at samples 200 and 328 give a gap of 128 and a value of 1.0.
					if (prevIndex > 0) {
						int curPos = seg.index;
						int lDuration = curPos - prevIndex;
						Peak b = new Peak(lDuration / 128.0, lDuration, curPos, curPos);
						peaks.add(b);
					}
					prevIndex = seg.index;
				}
			}
		}
		// Keep intervals that stay within range of the previous one and count the others
		ArrayList<Double> tmpPeaks = new ArrayList<Double>();
		outlierCount = 0;

		if (peaks.size() > 0) {
			double previousInterval = 0.0;
			for (i = 0; i < peaks.size(); i++) {
				Peak b = peaks.get(i);
				// The first interval is always kept; later ones are kept only inside 0.4 to 1.8
				// times the previous raw interval, kept or not. Example: after 0.8 the band is
				// 0.32 to 1.44; values exactly on a bound are neither kept nor counted.
				if (previousInterval != 0.0) {
					if (previousInterval != 0.0 && b.value < previousInterval * 1.8 && b.value > previousInterval * 0.4) {
						tmpPeaks.add(b.value);
					}
				} else {
					tmpPeaks.add(b.value);
				}
				if (previousInterval > 0 && (b.value > previousInterval * 1.8 || b.value < previousInterval * 0.4)) {
					outlierCount++;
				}
				previousInterval = b.value;
			}
		}

		if (tmpPeaks.size() > 1) {
			// A first interval more than 1.5 times the second kept one is dropped and counted as
			// an outlier.
			if (tmpPeaks.get(0) > tmpPeaks.get(1) * 1.5) {
				tmpPeaks.remove(0);
				outlierCount++;
			}

			this.intervalStdDev = stdDev(tmpPeaks);
			this.meanInterval = mean(tmpPeaks);
		}
		// * Use the rest of peaks
		this.beatCount = tmpPeaks.size();

		// Drop intervals above 1.8 times the mean and merge neighbours whose sum stays below 1.1 times the mean
		this.smoothedPeaks.addAll(peaks);
		if (this.smoothedPeaks.size() > 0) {
			for (i = 0; i < this.smoothedPeaks.size() - 1; i++) {
				Peak p = this.smoothedPeaks.get(i);
				Peak p1 = this.smoothedPeaks.get(i + 1);
				// Uses meanInterval from the band-filtered intervals, or an earlier value when
				// fewer than two were kept. Example: with mean 0.8, anything above 1.44 is
				// removed, and neighbours 0.3 and 0.5 sum to 0.8, below 0.88, so they merge.
				if (p.value > (this.meanInterval * 1.8)) {
					this.smoothedPeaks.remove(i);
					// Steps back so that the entry moved into position i is tested as well.
					i--;
				} else if ((p.value + p1.value) < (this.meanInterval * 1.1)) {
					// A copy takes the merged value, so the entry of peaks stays as detected.
					this.smoothedPeaks.set(i + 1, p1 = new Peak(p1));
					p1.value = p.value + p1.value;
					// After the removal the merged entry sits at i and the loop moves past it, so
					// it is not merged again in this pass.
					this.smoothedPeaks.remove(i);
				}
			}
			// The loop stops before the last entry, so the upper bound for that entry is checked
			// here.
			if (this.smoothedPeaks.size() > 0
					&& this.smoothedPeaks.get(this.smoothedPeaks.size() - 1).value > (this.meanInterval * 1.8)) {
				this.smoothedPeaks.remove(this.smoothedPeaks.size() - 1);
			}
		}
		// * Re-calculate
		tmpPeaks.clear();
		for (i = 0; i < this.smoothedPeaks.size(); i++) {
			Peak p = this.smoothedPeaks.get(i);
			tmpPeaks.add(p.value);
		}
		// Final results come from the smoothed list; if it is empty, beatCount becomes 0 and the
		// statistics keep their earlier values.
		this.beatCount = tmpPeaks.size();
		if (this.beatCount > 0) {
			this.intervalStdDev = stdDev(tmpPeaks);
			this.meanInterval = mean(tmpPeaks);
		}

		// outlierCount counts interval jumps outside the ratio band, plus a dropped first interval.
		if (this.beatCount >= 11 && signalQuality > 0.9 && outlierCount <= 2) {
			// Example: a quality of 0.87 with 12 beats and 1 outlier fails this test and gives
			// 0.85.
			this.confidence = 0.95;
		} else if (signalQuality > 0.85 && this.beatCount >= 11 && outlierCount <= 1) {
			this.confidence = 0.85;
		} else {
			this.confidence = 0.7;
		}

		// Set when more than two intervals lie outside the band around the mean
		if (this.beatCount > 1) {
			int beatNums = 0;
			double upperBound = this.meanInterval * 1.25;
			double lowerBound = 0.833 * this.meanInterval;

			// Intervals are counted only with more than 11 beats, so 2 to 11 beats give false.
			// Example: a mean of 0.8 makes the band about 0.666 to 1.0.
			if (this.beatCount > 11) {
				for (i = 0; i < tmpPeaks.size(); i++) {
					beatNums += ((tmpPeaks.get(i) > upperBound) | (tmpPeaks.get(i) < lowerBound) ? 1 : 0);
				}
			}
			this.reliable = beatNums > 2;
		}
	}
}
