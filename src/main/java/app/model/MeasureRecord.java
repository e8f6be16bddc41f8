/*
 * A plain row holder: every field is public, the constructor sets nothing, and only isMorning
 * starts at a value other than Java's default 0 or null.
 */
package app.model;

/**
 * One row of medical_record, one public field per column. The fields from syncState on have no
 * column: the demo-data builder fills them, and insertRecord never stores them.
 */
public final class MeasureRecord {
    public int id;
    // 1 glucose, 2 blood pressure
    public int type;
    public long datetime;
    // systolic, diastolic, pulse, pulse code (0 normal, 1 fast, 2 slow, 3 IHB, 4 AF), average flag
    public double value1, value2, value3, value4, value5;
    public int measureSlot;
    public int meterProfileId;
    public String rawData;
    // 1 once uploaded
    public int recStatus;
    public String dataSysId;
    public int isDemo;
    public int isAf;
    public int ppisIhb;
    public String sigQuality;
    // comma-joined integer lists
    public String snList, peakList, trendData, pointWave, pointDc, pointAd, sn4bList, sn4cList, rrpointList;
    public String ppNum, ppMean, ppStd;
    // -1 unknown, 0 no, 1 in the morning window
    public int isMorning = -1;

    /**
     * These stay at 0 or null whenever the demo-data builder does not set them.
     */
    public int syncState, deleteState, meanPressure;
    public String deviceId, patientId, groupId, note, tag, symptom, medication, activity, mood,
            symptomNote, medicationNote, activityNote;

    public MeasureRecord() {
    }
}
