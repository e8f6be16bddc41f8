/*
 * Plain holder filled by RecordDao.getAnalysisResult; each count and its paired name always hold
 * the same number, and every field starts at 0.
 */
package app.analysis;

/**
 * Counts and mmHg averages of the readings in a date range. The screens read the counts under two
 * names each, so both are filled.
 */
public final class AnalysisResult {
    public double totalCount, total;
    public double lowCount, low;
    public double normalCount, normal;
    public double highCount, high;
    public double avgSystolic, avgDiastolic, avgPulse;

    public AnalysisResult() {
    }
}
