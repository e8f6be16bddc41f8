/*
 * Acts on any dialog button press and picks its branch by matching the stored view's id against
 * SettingFragment's resetButton or demoButton. All database work goes through RecordDao instances
 * built from the fragment's database field, and preferences go through PreferenceStore with the
 * fragment's c(). Demo records are generated from the parallel BpRanges and SampleValues arrays
 * over a day range derived from the DEMO_UPDATED_DATE preference, then inserted in one call.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.View;

import app.data.RecordDao;
import app.config.BpRanges;
import app.model.MeasureRecord;
import app.sample.SampleValues;
import format.ValueFormatter;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The listener interface for receiving resetClick events.
 *
 */
public final class ResetClickListener implements DialogInterface.OnClickListener {

	/** The enabled. */
	public final boolean enabled;

    /** The view. */
    public final View view;
    /**
     * Supplies the two button ids compared in onClick, the database handed to RecordDao, and c()
     * for preference access.
     */
    public final SettingFragment fragment;

    /**
	 * Instantiates a new reset click listener.
	 *
	 * @param fragment              the fragment
	 * @param view                  the view
	 */
    public ResetClickListener(SettingFragment fragment, View view) {
        // enabled is always true, so the demo branch depends only on the id match.
        this.fragment = fragment;
        this.view = view;
        this.enabled = true;
    }// ResetClickListener

    /**
     * which is never read, so both dialog buttons act alike; a view matching neither button id
     * changes nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The reset button clears the stored group and patient IDs and all rows, and leaves demo
        // mode. The demo button clears the same tables, rebuilds the demo records and enters it.
        if (view.getId() == fragment.resetButton.getId()) {
            PreferenceStore.putPreference(fragment.c(), "GROUP_ID", "");
            PreferenceStore.putPreference(fragment.c(), "PATIENT_ID", "");
            PreferenceStore.putPreference(fragment.c(), "DEMO_MODE", false);
            // Delete all data
            RecordDao dao = RecordDao.getInstance(fragment.database);
            fragment.c();
            dao.patientTable.clear();
            dao.recordTable.clear();
            dao.groupTable.clear();
            dao.patientTable.clear();
            dao.recordTable.clear();
        } else if (view.getId() == fragment.demoButton.getId() && enabled) {
            // Delete all data
            RecordDao dao = RecordDao.getInstance(fragment.database);
            fragment.c();
            dao.patientTable.clear();
            dao.recordTable.clear();
            dao.groupTable.clear();
            dao.patientTable.clear();
            dao.recordTable.clear();

            // Create demo data
            RecordDao demoDao = RecordDao.getInstance(fragment.database);
            Context context = fragment.c();
            Long.valueOf(PreferenceStore.getPreference(context, "DEMO_UPDATED_DATE", Long.valueOf(-1L)).toString()).longValue();
            int[] dayRange = new int[2];
            Calendar startDate = Calendar.getInstance();
            Calendar createDate = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            Long noDate = -1L;
            // With no stored DEMO_UPDATED_DATE the default -1 comes back and the range starts 30
            // days before now; otherwise it starts at the stored time.
            long updatedDate = Long.valueOf(PreferenceStore.getPreference(context, "DEMO_UPDATED_DATE", noDate).toString());
            if (updatedDate == -1L) {
                startDate.add(Calendar.DATE, -30);
            } else {
                startDate.setTimeInMillis(updatedDate);
            }
            createDate.setTimeInMillis(Long.valueOf(PreferenceStore.getPreference(context, "DEMO_CREATE_DATE", noDate).toString()));
            Date createTime = createDate.getTime();
            Date startTime = startDate.getTime();
            long daysSinceCreate = (startTime.getTime() - createTime.getTime()) / DateUtils.DAY_IN_MILLIS;
            dayRange[0] = 1;
            Date rangeStart = startDate.getTime();
            Date rangeEnd = today.getTime();
            // Counts whole days from the start to now: with the 30-day default the span is just
            // over 30 days, so 30 + 1 - 1 = 30 days are generated, from 29 days ago through today.
            dayRange[1] = (int) ((rangeEnd.getTime() - rangeStart.getTime()) / DateUtils.DAY_IN_MILLIS + 1L) - 1;
            // A start less than a day ago gives 0. If its day of month is earlier than today's, as
            // with 23:00 on the 14th against 08:00 on the 15th, one day (today) is still
            // generated.
            if (dayRange[1] == 0 && startDate.get(Calendar.DATE) < today.get(Calendar.DATE)) {
                dayRange[1] = 1;
            }
            // Day index 1 is paired with the oldest generated day, then rises by one for each
            // later day.
            int dayIndex = dayRange[0];
            int dayCount = dayRange[1];
            ArrayList<MeasureRecord> records = new ArrayList<>();
            // Builds the records oldest day first, beginning at day index 1. Samples whose index
            // matches are stamped on that day at their HH:mm:ss time. The break at the first
            // larger index requires BpRanges.dayOffsets to be sorted ascending, and every BpRanges sample
            // array to hold at least 60 entries.
            for (int daysAgo = dayCount - 1; daysAgo >= 0; daysAgo--) {
                // Only the first 60 samples are scanned; the BpRanges arrays are parallel, so one
                // index gives the day offset, the time and the three values of a record.
                for (int sample = 0; sample < 60; sample++) {
                    int sampleDay = BpRanges.dayOffsets[sample];
                    if (sampleDay == dayIndex) {
                        MeasureRecord record = new MeasureRecord();
                        Calendar measureDate = Calendar.getInstance();
                        measureDate.add(Calendar.DATE, -daysAgo);
                        String time = BpRanges.times[sample];
                        // time is "HH:mm:ss"
                        measureDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)).intValue());
                        measureDate.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)).intValue());
                        measureDate.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)).intValue());
                        measureDate.set(Calendar.MILLISECOND, 0);
                        record.type = 2;
                        // The stored datetime is also kept in measureTime for the morning check
                        // below.
                        long measureTime = record.datetime = measureDate.getTimeInMillis();
                        record.value1 = BpRanges.sysValues[sample];
                        record.value2 = BpRanges.diaValues[sample];
                        record.value3 = BpRanges.pulseValues[sample];
                        record.value4 = 0;
                        record.isDemo = 1;
                        record.recStatus = 0;
                        record.syncState = 0;
                        record.deleteState = 0;
                        record.deviceId = "0";
                        record.patientId = "0";
                        record.groupId = "0";
                        // sample % 3 cycles three SampleValues entries: samples 0, 3 and 6 use
                        // slot 0, and samples 1, 4 and 7 use slot 1, so each of those arrays needs
                        // at least three entries.
                        int slot = sample % 3;
                        record.meanPressure = SampleValues.meanPressures[slot];
                        record.note = "";
                        record.tag = "";
                        record.symptom = SampleValues.symptoms[slot];
                        record.medication = SampleValues.medications[slot];
                        record.activity = SampleValues.activities[slot];
                        record.mood = SampleValues.moods[slot];
                        record.symptomNote = "";
                        record.medicationNote = "";
                        record.activityNote = "";
                        // isMorning is 1 only when ValueFormatter.isMorning accepts the record's
                        // time.
                        if (ValueFormatter.isMorning(context, measureTime)) {
                            record.isMorning = 1;
                        } else {
                            record.isMorning = 0;
                        }
                        records.add(record);
                    } else if (sampleDay > dayIndex) {
                        break;
                    }
                }
                // Day indexes cycle from 1 to 30
                dayIndex++;
                // After the increment, 30 % 30 = 0 is mapped back to 30, and 31 % 30 = 1 restarts
                // the cycle.
                dayIndex %= 30;
                if (dayIndex == 0) {
                    dayIndex = 30;
                }
            }
            // All records go in with one insertRecords call, and DEMO_MODE is set true only after
            // it.
            demoDao.recordTable.insertRecords(records);
            PreferenceStore.putPreference(context, "DEMO_MODE", true);
        }
    }// onClick

}// ResetClickListener
