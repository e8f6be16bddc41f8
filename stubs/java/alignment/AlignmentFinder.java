// Stands in for ZXing's AlignmentPatternFinder: the state of a search for a QR code alignment
// pattern in one window of a bit matrix. RecordManager.detectAlignment scans the rows and hands
// each light, dark, light run triple to passesRatioTest and confirmPattern.
package alignment;

import com.google.zxing.ResultPointCallback;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.common.BitMatrix;

public final class AlignmentFinder {

    public final BitMatrix image;
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    // Centres seen once and not yet confirmed, as AlignmentPatterns, oldest first.
    public final List candidates = new ArrayList<AlignmentPattern>();

    private final float moduleSize;
    private final ResultPointCallback callback;

    public AlignmentFinder(BitMatrix image, int left, int top, int width, int height, float moduleSize, ResultPointCallback callback) {
        this.image = image;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.moduleSize = moduleSize;
        this.callback = callback;
    }

    // Every run must be within half a module of the expected module size.
    public boolean passesRatioTest(int[] stateCount) {
        for (int count : stateCount) {
            if (Math.abs(moduleSize - count) >= moduleSize / 2f) {
                return false;
            }
        }
        return true;
    }

    // The triple ends just before column col of row. Its dark run is checked down its column; a
    // centre that matches a candidate within a module is returned, averaged with it. A new centre
    // becomes a candidate and the callback is told; then null is returned.
    public AlignmentPattern confirmPattern(int row, int col, int[] stateCount) {
        int total = stateCount[0] + stateCount[1] + stateCount[2];
        float centerX = col - stateCount[2] - stateCount[1] / 2f;
        float centerY = centerInColumn(row, (int) centerX, 2 * stateCount[1], total);
        if (Float.isNaN(centerY)) {
            return null;
        }

        float size = total / 3f;
        for (Object candidate : candidates) {
            AlignmentPattern seen = (AlignmentPattern) candidate;
            if (Math.abs(centerX - seen.getX()) <= size && Math.abs(centerY - seen.getY()) <= size
                    && Math.abs(size - seen.moduleSize) <= Math.max(1f, seen.moduleSize)) {
                return new AlignmentPattern((centerX + seen.getX()) / 2f, (centerY + seen.getY()) / 2f, (size + seen.moduleSize) / 2f);
            }
        }

        AlignmentPattern pattern = new AlignmentPattern(centerX, centerY, size);
        candidates.add(pattern);
        if (callback != null) {
            callback.foundPossibleResultPoint(pattern);
        }
        return null;
    }

    // Counts the dark run through (col, row) and the light runs above and below it. Returns the
    // middle row of the dark run, or NaN when a run is longer than maxCount, the column ends
    // first, the three runs differ from the row's total by 40% or more, or fail the ratio test.
    private float centerInColumn(int row, int col, int maxCount, int total) {
        int[] counts = new int[3];

        int y = row;
        while (y >= 0 && image.get(col, y) && counts[1] <= maxCount) {
            counts[1]++;
            y--;
        }
        while (y >= 0 && !image.get(col, y) && counts[0] <= maxCount) {
            counts[0]++;
            y--;
        }
        // Reaching the top edge in the light run above also gives NaN here, where ZXing's
        // AlignmentPatternFinder fails only when the dark run reaches it.
        if (y < 0 || counts[0] > maxCount || counts[1] > maxCount) {
            return Float.NaN;
        }

        y = row + 1;
        while (y < image.getHeight() && image.get(col, y) && counts[1] <= maxCount) {
            counts[1]++;
            y++;
        }
        while (y < image.getHeight() && !image.get(col, y) && counts[2] <= maxCount) {
            counts[2]++;
            y++;
        }
        // Likewise a light run below that runs to the bottom edge gives NaN here, which ZXing
        // accepts.
        if (y == image.getHeight() || counts[1] > maxCount || counts[2] > maxCount) {
            return Float.NaN;
        }

        int columnTotal = counts[0] + counts[1] + counts[2];
        if (5 * Math.abs(columnTotal - total) >= 2 * total || !passesRatioTest(counts)) {
            return Float.NaN;
        }
        return y - counts[2] - counts[1] / 2f;
    }
}
