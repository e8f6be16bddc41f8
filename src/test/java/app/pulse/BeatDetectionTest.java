/*
 * Builds synthetic meter streams of sequence numbers, beat flags and sample levels. They are run
 * through WaveDataSet.detectBeats and classify, or fed round by round to
 * MeasurementService.MeasurementThread.updateAfState. Every stream has a 40-sample lead-in, one
 * pulse per requested length and a flat 60-sample tail; the tests expect one interval fewer than
 * beats. The AF round test carries thread and preference state from round to round, so its steps
 * depend on their order.
 */
package app.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.PreferenceStore;

import com.velveria.tdlink.bp.MeasurementService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22: beat detection on a meter stream and the AF classification of its intervals. */
@RunWith(RobolectricTestRunner.class)
public class BeatDetectionTest {

    /** A wave stream of beats with the given lengths in samples (128 a second), as the meter sends it. */
    private static WaveDataSet detect(int[] lengths, boolean flagFirstSample) {
        List<List<Integer>> stream = stream(lengths, flagFirstSample);
        WaveDataSet wave = new WaveDataSet(RuntimeEnvironment.getApplication());
        wave.detectBeats(stream.get(0), stream.get(1), stream.get(2));
        return wave;
    }

    /** The frame sequence numbers, beat flags and samples of such a stream. */
    private static List<List<Integer>> stream(int[] lengths, boolean flagFirstSample) {
        List<Integer> positions = new ArrayList<>();
        List<Integer> flags = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        // valley marks the start of the current beat. total covers lead-in, beats and tail, e.g.
        // 40 + 30 × 102 + 60 = 3160 samples.
        int valley = 40;
        int total = valley;
        for (int length : lengths) {
            total += length;
        }
        total += 60;
        int[] level = new int[total];
        int[] flag = new int[total];
        for (int i = 0; i < valley; i++) {
            level[i] = 2000 + (valley - i) * 10;
        }
        for (int length : lengths) {
            // Rise for 20 samples from the valley to the peak, then fall back to the next valley.
            int peak = valley + 20;
            for (int i = valley; i < valley + length && i < total; i++) {
                // For length 102 the level climbs 50 a sample to 2500 at the peak, then falls 1000
                // / 82 ≈ 12 a sample back toward 1500 at the next valley.
                level[i] = i <= peak ? 1500 + (i - valley) * 50 : 2500 - (i - peak) * 1000 / (length - 20);
            }
            // Each beat gets two flagged samples: one after its valley and six after its peak.
            flag[valley + 1] = 1;
            flag[peak + 6] = 1;
            valley += length;
        }
        for (int i = valley; i < total; i++) {
            level[i] = 1500;
        }
        if (flagFirstSample) {
            flag[0] = 1;
            flag[1] = 1;
        }
        for (int i = 0; i < total; i++) {
            // Sequence numbers advance every second sample and wrap after 127.
            positions.add((i / 2) & 0x7f);
            flags.add(flag[i]);
            levels.add(level[i]);
        }
        return Arrays.asList(positions, flags, levels);
    }

    @Test
    public void regularTrainIsNotAf() {
        int[] lengths = new int[30];
        Arrays.fill(lengths, 102);
        // The meter flags the first samples too; the search windows stay inside the stream.
        WaveDataSet wave = detect(lengths, true);

        // 30 beats give 29 intervals of 102 samples each, about 0.797 s at 128 a second.
        assertEquals(29, wave.beatCount);
        assertEquals(102 / 128.0, wave.meanInterval, 1e-9);
        assertEquals(0.95, wave.confidence, 0.0);
        assertEquals(false, wave.reliable);
        assertEquals(0, WaveDataSet.classify(wave.smoothedPeaks));
    }

    private static int[] irregular() {
        // The fixed seed makes every call return the same lengths, 64 to 141 samples (about 0.5 to
        // 1.1 s).
        Random random = new Random(7);
        int[] lengths = new int[30];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = 64 + random.nextInt(78);
        }
        return lengths;
    }

    @Test
    public void irregularTrainIsAf() {
        int[] lengths = irregular();
        WaveDataSet wave = detect(lengths, false);

        assertEquals(29, wave.beatCount);
        for (int i = 0; i < wave.smoothedPeaks.size(); i++) {
            // Interval i equals beat i's length in seconds, so the detected beats lie exactly one
            // length apart.
            assertEquals(lengths[i] / 128.0, wave.smoothedPeaks.get(i).value, 1e-9);
        }
        int af = WaveDataSet.classify(wave.smoothedPeaks);
        assertTrue("classified " + af, af == 1 || af == 2);
    }

    @Test
    public void fewerThanElevenIntervalsAreUndecided() {
        int[] lengths = new int[10];
        Arrays.fill(lengths, 102);
        WaveDataSet wave = detect(lengths, false);

        // 10 beats give only 9 intervals, so classify returns 3.
        assertEquals(9, wave.beatCount);
        assertEquals(3, WaveDataSet.classify(wave.smoothedPeaks));
    }

    @Test
    public void twoSmallSwingsBeforeLargerOnesAreBothDropped() {
        int[] lengths = new int[12];
        Arrays.fill(lengths, 102);
        List<List<Integer>> stream = stream(lengths, false);
        // The first beat rises a tenth as far as the others, the second about a third.
        List<Integer> levels = stream.get(2);
        double[] scale = {0.1, 0.32};
        // (i - 40) / 102 is 0 across the first beat and 1 across the second. Levels are scaled
        // about the 1500 base, so only the swing shrinks.
        for (int i = 40; i < 40 + 2 * 102; i++) {
            levels.set(i, 1500 + (int) ((levels.get(i) - 1500) * scale[(i - 40) / 102]));
        }
        WaveDataSet wave = new WaveDataSet(RuntimeEnvironment.getApplication());
        wave.detectBeats(stream.get(0), stream.get(1), levels);

        // With both small swings dropped, the first kept segment is the third beat's valley, 40 +
        // 204 = 244. The next is its peak, 20 samples later at 264.
        assertEquals(40 + 2 * 102, wave.filteredSegments.get(0).index);
        assertEquals(40 + 2 * 102 + 20, wave.filteredSegments.get(1).index);
    }

    /** One round of the measurement's AF check on a stream; true when it asks for another round. */
    private static boolean round(MeasurementService.MeasurementThread thread, int[] lengths) {
        List<List<Integer>> stream = stream(lengths, false);
        // Each round gets a fresh stream; the thread and the stored preferences carry state
        // between rounds.
        return thread.updateAfState(stream.get(0), stream.get(1), stream.get(2));
    }

    private static String pref(String name) {
        // Reads with "0" as default and converts to a string to compare with the literals below.
        return String.valueOf(PreferenceStore.getPreference(RuntimeEnvironment.getApplication(), name, "0"));
    }

    @Test
    public void afIsConfirmedOnTheThirdIrregularRoundAndReadForTheReading() {
        MeasurementService service = Robolectric.setupService(MeasurementService.class);
        // The thread is created on the set-up service but never started; updateAfState is called
        // directly.
        MeasurementService.MeasurementThread thread = service.new MeasurementThread();
        int[] regular = new int[30];
        Arrays.fill(regular, 102);

        // Two irregular rounds ask for another; the third confirms AF, stored as the saved reading's IS_AF.
        assertTrue(round(thread, irregular()));
        assertTrue(round(thread, irregular()));
        assertEquals("0", pref("IS_AF"));
        assertFalse(round(thread, irregular()));
        assertEquals("1", pref("IS_AF"));
        assertEquals("0.0", pref("AF_PROB_ACC"));

        // A regular round clears it; a round too short to judge keeps the count, stepping 2 back to 1.
        assertFalse(round(thread, regular));
        assertEquals("0", pref("IS_AF"));
        assertTrue(round(thread, irregular()));
        assertTrue(round(thread, irregular()));
        assertTrue(round(thread, Arrays.copyOf(regular, 10)));
        assertEquals("1.0", pref("AF_PROB_ACC"));
    }
}
