/*
 * Reads and writes measurement rows in SQLite through query, update, join and toContentValues,
 * which it inherits from BarcodeBuilder. getMedicalRecordColumns fixes the column set:
 * queryRecords selects those columns, readRecords turns the cursor into MeasureRecord objects, and
 * insertRecord maps the same fields back for insertion. insertRecords wraps many inserts in one
 * transaction. markRecordSynced sets rec_status to 1, which removes a row from
 * queryRecordsWithDevice, a profile join that returns Object arrays. queryTeleHealthUrls maps URL
 * rows into Attachment objects, while buildBarcode treats the inherited source as a FieldDecoder.
 */
package app.data2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.zxing.NotFoundException;
import com.google.zxing.FormatException;
import decoder.FieldDecoder;
import com.google.zxing.common.BitArray;
import util.ValueFormatter;
import app.model.Attachment;
import app.model.MeasureRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class MedicalRecordDao extends BarcodeBuilder {
    /**
     * Picks the table name from kind: 1 gives medical_record_note, 2 setting, 3
     * tele_health_system_url, and any other value, such as 0 or -1, medical_record. insertRecord
     * writes into this table, while the query methods name their tables directly in their SQL.
     */
    public MedicalRecordDao(android.database.sqlite.SQLiteDatabase db, int kind) {
        super(db,
                (kind == 1) ? "medical_record_note"
                        : (kind == 2) ? "setting"
                        : (kind == 3) ? "tele_health_system_url"
                        : "medical_record");
    }

    /**
     * Walks the cursor from its current position to the end, building one MeasureRecord per row,
     * then closes the cursor, so the caller must not use it again. Each of the 30 columns must be
     * present or getColumnIndexOrThrow throws IllegalArgumentException; an empty cursor yields an
     * empty list.
     */
    public static ArrayList readRecords(Cursor cursor) {
        ArrayList<MeasureRecord> records = new ArrayList<>();
        while (cursor.moveToNext()) {
            MeasureRecord record = new MeasureRecord();
            record.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            record.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            record.datetime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            record.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            record.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            record.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            record.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
            record.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
            record.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            record.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
            record.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
            record.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            record.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            record.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
            record.isAf = cursor.getInt(cursor.getColumnIndexOrThrow("is_af"));
            record.ppisIhb = cursor.getInt(cursor.getColumnIndexOrThrow("ppis_ihb"));
            record.sigQuality = cursor.getString(cursor.getColumnIndexOrThrow("sig_quality"));
            record.snList = cursor.getString(cursor.getColumnIndexOrThrow("sn_list"));
            record.peakList = cursor.getString(cursor.getColumnIndexOrThrow("peak_list"));
            record.trendData = cursor.getString(cursor.getColumnIndexOrThrow("trend_data"));
            record.pointWave = cursor.getString(cursor.getColumnIndexOrThrow("point_wave"));
            record.pointDc = cursor.getString(cursor.getColumnIndexOrThrow("point_dc"));
            record.pointAd = cursor.getString(cursor.getColumnIndexOrThrow("point_ad"));
            record.sn4bList = cursor.getString(cursor.getColumnIndexOrThrow("sn4b_list"));
            record.sn4cList = cursor.getString(cursor.getColumnIndexOrThrow("sn4c_list"));
            record.rrpointList = cursor.getString(cursor.getColumnIndexOrThrow("rrpoint_list"));
            record.ppNum = cursor.getString(cursor.getColumnIndexOrThrow("pp_num"));
            record.ppMean = cursor.getString(cursor.getColumnIndexOrThrow("pp_mean"));
            record.ppStd = cursor.getString(cursor.getColumnIndexOrThrow("pp_std"));
            record.isMorning = cursor.getInt(cursor.getColumnIndexOrThrow("ismorning"));
            records.add(record);
        }
        cursor.close();
        return records;
    }

    /**
     * Lists the 30 medical_record columns in the order readRecords reads them; queryRecords
     * selects exactly these, so a new column must be added here, in readRecords and in
     * insertRecord together.
     */
    public static ArrayList getMedicalRecordColumns() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("m_type");
        columns.add("m_datetime");
        columns.add("value_1");
        columns.add("value_2");
        columns.add("value_3");
        columns.add("value_4");
        columns.add("value_5");
        columns.add("measure_slot");
        columns.add("meter_profile_id");
        columns.add("raw_data");
        columns.add("rec_status");
        columns.add("data_sys_id");
        columns.add("isdemo");
        columns.add("is_af");
        columns.add("ppis_ihb");
        columns.add("sig_quality");
        columns.add("sn_list");
        columns.add("peak_list");
        columns.add("trend_data");
        columns.add("point_wave");
        columns.add("point_dc");
        columns.add("point_ad");
        columns.add("sn4b_list");
        columns.add("sn4c_list");
        columns.add("rrpoint_list");
        columns.add("pp_num");
        columns.add("pp_mean");
        columns.add("pp_std");
        columns.add("ismorning");
        return columns;
    }

    /**
     * Casts source to FieldDecoder, so it throws ClassCastException unless source holds one, and
     * returns decodeAll's result for a fresh empty builder and the argument 5.
     */
    @Override
    public String buildBarcode() throws FormatException, NotFoundException {
        StringBuilder builder = new StringBuilder();
        return ((FieldDecoder) this.source).decodeAll(builder, 5);
    }

    /**
     * Builds a parameterised SELECT over medical_record, with params collecting bind values in the
     * order their placeholders appear: type, demo flag, offset, limit. A null or empty string
     * skips its clause, so an empty type returns every type. Unlike queryRecordsWithDevice, synced
     * rows are not filtered out.
     */
    public ArrayList queryRecords(String type, String offset, String limit, boolean isDemo) {
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> columns = getMedicalRecordColumns();
        String columnsSql = BarcodeBuilder.join(columns);

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + columnsSql);
        // WHERE 1 = 1 lets every later condition begin with AND, whichever filters apply.
        sql.append(" FROM medical_record WHERE 1 = 1 ");

        if (!TextUtils.isEmpty(type)) {
            sql.append(" AND m_type = ? ");
            params.add(type);
        }

        // Only when type is the string "1" are rows whose value_4 equals 3 also dropped; for "2"
        // or an empty type they stay.
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1))) {
            sql.append(" AND value_4 != 3 ");
        }

        // The demo flag is always bound, so demo and real rows never appear in one result.
        sql.append(" AND isdemo = ? ");
        params.add(isDemo ? "1" : "0");

        // Results come back in ascending m_datetime order, oldest first.
        if (!TextUtils.isEmpty("m_datetime")) {
            sql.append(" ORDER BY m_datetime ASC ");
        } else {
            sql.append(" ORDER BY _id ASC ");
        }

        // The offset adds "LIMIT ?," and the limit supplies the row count after the comma. For
        // example, offset "20" and limit "10" give LIMIT 20, 10, which skips 20 rows and returns
        // the next 10. An offset alone returns all the rows after it (-1 is no limit); a limit
        // alone starts at the first row.
        if (!TextUtils.isEmpty(offset)) {
            sql.append(TextUtils.isEmpty(limit) ? "    LIMIT ?, -1 " : "    LIMIT ?, ");
            params.add(offset);
        }

        if (!TextUtils.isEmpty(limit)) {
            // When an offset was given, the block above already wrote "LIMIT ?, ", so only the
            // row-count placeholder is added; keep these two blocks in this order so the SQL and
            // params stay aligned.
            sql.append(TextUtils.isEmpty(offset) ? " LIMIT ? " : " ? ");
            params.add(limit);
        }

        // readRecords consumes and closes the cursor that query returns.
        return readRecords(query(params, sql.toString()));
    }

    /**
     * Lists records not yet synced, joined to meter_profile or demo_meter_profile through
     * meter_profile_id; the demo flag picks both the profile table and the isdemo value. Each row
     * becomes a 13-element Object[] in select-list order, so callers index by position and any
     * column change shifts those indexes.
     */
    public ArrayList queryRecordsWithDevice(String type, boolean isDemoMode) {
        ArrayList<String> params = new ArrayList<>();

        ArrayList<String> columns = new ArrayList<>();
        columns.add("medical_record._id");
        columns.add("medical_record.m_type");
        columns.add("medical_record.m_datetime");
        columns.add("medical_record.value_1");
        columns.add("medical_record.value_2");
        columns.add("medical_record.value_3");
        columns.add("medical_record.value_4");
        columns.add("medical_record.value_5");
        columns.add("medical_record.measure_slot");
        columns.add((isDemoMode ? "demo_meter_profile" : "meter_profile") + ".device_type");
        columns.add((isDemoMode ? "demo_meter_profile" : "meter_profile") + ".device_id");
        columns.add("medical_record.rec_status");
        columns.add("medical_record.data_sys_id");
        String columnsSql = BarcodeBuilder.join(columns);

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + columnsSql);
        sql.append(" FROM medical_record");
        // A LEFT JOIN keeps records whose meter_profile_id matches no profile, and their
        // device_type and device_id come back null.
        sql.append(" LEFT JOIN " + (isDemoMode ? "demo_meter_profile" : "meter_profile"));
        sql.append(" ON medical_record.meter_profile_id = "
                + (isDemoMode ? "demo_meter_profile" : "meter_profile") + "._id");
        sql.append(" WHERE 1 = 1 ");
        // markRecordSynced sets rec_status to 1, so this drops records once they are marked
        // synced.
        sql.append(" AND medical_record.rec_status != 1 ");

        if (!TextUtils.isEmpty(type)) {
            sql.append(" AND medical_record.m_type = ? ");
            params.add(type);
        }

        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1))) {
            sql.append(" AND medical_record.value_4 != 3 ");
        }

        sql.append(" AND isdemo = ? ");
        params.add(isDemoMode ? "1" : "0");

        sql.append(" ORDER BY medical_record._id ASC ");

        Cursor cursor = query(params, sql.toString());

        ArrayList<Object[]> records = new ArrayList<>();

        while (cursor.moveToNext()) {
            // The cursor exposes unqualified column names, so lookups use "_id", "device_type" and
            // so on, not the table-prefixed forms in the select list.
            Object[] obj = new Object[]{
                    // medical_record._id
                    cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                    // medical_record.m_type
                    cursor.getInt(cursor.getColumnIndexOrThrow("m_type")),
                    // medical_record.m_datetime
                    cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")),
                    // medical_record.value_1
                    cursor.getInt(cursor.getColumnIndexOrThrow("value_1")),
                    // medical_record.value_2
                    cursor.getInt(cursor.getColumnIndexOrThrow("value_2")),
                    // medical_record.value_3
                    cursor.getInt(cursor.getColumnIndexOrThrow("value_3")),
                    // medical_record.value_4
                    cursor.getInt(cursor.getColumnIndexOrThrow("value_4")),
                    // medical_record.value_5
                    cursor.getInt(cursor.getColumnIndexOrThrow("value_5")),
                    // medical_record.measure_slot
                    cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")),
                    // device_type of the joined meter profile
                    cursor.getString(cursor.getColumnIndexOrThrow("device_type")),
                    // device_id of the joined meter profile
                    cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
                    // medical_record.rec_status
                    cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")),
                    // medical_record.data_sys_id
                    cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"))
            };

            records.add(obj);
        }

        cursor.close();

        return records;
    }

    /**
     * Reads every row of tele_health_system_url, since no filter or parameter is added, and maps
     * each into an Attachment: site_name to key, url to value, encryption to enabled, and the
     * encryption_key blob to content.
     */
    public ArrayList queryTeleHealthUrls() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("site_name");
        columns.add("url");
        columns.add("encryption");
        columns.add("encryption_key");
        String columnsSql = BarcodeBuilder.join(columns);

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + columnsSql);
        sql.append(" FROM tele_health_system_url");
        sql.append(" WHERE 1 = 1 ");

        // No placeholders appear in this SQL, so query receives null for params.
        ArrayList<String> params = null;

        Cursor cursor = query(params, sql.toString());
        ArrayList<Attachment> urls = new ArrayList<>();
        while (cursor.moveToNext()) {
            Attachment url = new Attachment();
            cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            url.key = cursor.getString(cursor.getColumnIndexOrThrow("site_name"));
            url.value = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            // Only a stored value of exactly 1 sets enabled; 0, 2 or any other integer gives
            // false.
            url.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("encryption")) == 1;
            url.content = cursor.getBlob(cursor.getColumnIndexOrThrow("encryption_key"));
            urls.add(url);
        }
        cursor.close();
        return urls;
    }

    /**
     * Copies every MeasureRecord field except id into a map keyed by column name, leaving _id for
     * the database to assign, then inserts one row into the table held in source. insertOrThrow
     * raises SQLException on failure instead of returning -1, which is what lets insertRecords
     * roll back.
     */
    public void insertRecord(MeasureRecord measureRecord) {
        HashMap insertValues = new HashMap();
        insertValues.put("m_type", measureRecord.type);
        insertValues.put("m_datetime", measureRecord.datetime);
        insertValues.put("value_1", measureRecord.value1);
        insertValues.put("value_2", measureRecord.value2);
        insertValues.put("value_3", measureRecord.value3);
        insertValues.put("value_4", measureRecord.value4);
        insertValues.put("value_5", measureRecord.value5);
        insertValues.put("measure_slot", measureRecord.measureSlot);
        insertValues.put("meter_profile_id", measureRecord.meterProfileId);
        insertValues.put("raw_data", measureRecord.rawData);
        insertValues.put("rec_status", measureRecord.recStatus);
        insertValues.put("data_sys_id", measureRecord.dataSysId);
        insertValues.put("isdemo", measureRecord.isDemo);
        insertValues.put("is_af", measureRecord.isAf);
        insertValues.put("ppis_ihb", measureRecord.ppisIhb);
        insertValues.put("sig_quality", measureRecord.sigQuality);
        insertValues.put("sn_list", measureRecord.snList);
        insertValues.put("peak_list", measureRecord.peakList);
        insertValues.put("trend_data", measureRecord.trendData);
        insertValues.put("point_wave", measureRecord.pointWave);
        insertValues.put("point_dc", measureRecord.pointDc);
        insertValues.put("point_ad", measureRecord.pointAd);
        insertValues.put("sn4b_list", measureRecord.sn4bList);
        insertValues.put("sn4c_list", measureRecord.sn4cList);
        insertValues.put("rrpoint_list", measureRecord.rrpointList);
        insertValues.put("pp_num", measureRecord.ppNum);
        insertValues.put("pp_mean", measureRecord.ppMean);
        insertValues.put("pp_std", measureRecord.ppStd);
        insertValues.put("ismorning", measureRecord.isMorning);

        ContentValues values = BarcodeBuilder.toContentValues(insertValues);
        ((SQLiteDatabase) this.handle).insertOrThrow((String) this.source, null, values);
    }

    /**
     * Runs every insert in one transaction on the same handle that insertRecord uses. If any
     * insert throws, or an element is not a MeasureRecord, setTransactionSuccessful is skipped and
     * endTransaction in the finally block rolls back all rows inserted so far. An empty list
     * inserts nothing.
     */
    public void insertRecords(ArrayList records) {
        SQLiteDatabase db = ((SQLiteDatabase) this.handle);
        try {
            db.beginTransaction();
            for (Object obj : records) {
                MeasureRecord record = (MeasureRecord) obj;
                insertRecord(record);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks one record as synced by setting rec_status to 1 and storing dataSysId, matched on _id
     * passed as a string. The row then drops out of queryRecordsWithDevice but still appears in
     * queryRecords.
     */
    public void markRecordSynced(int recordId, String dataSysId) {
        HashMap data = new HashMap();
        data.put("rec_status", 1);
        data.put("data_sys_id", dataSysId);
        HashMap where = new HashMap();
        where.put("_id", String.valueOf(recordId));
        update(data, where);
    }

    /**
     * These constructors pass their arguments straight to BarcodeBuilder and choose no table kind.
     */
    public MedicalRecordDao(File file, ValueFormatter formatter) {
        super(file, formatter);
    }

    public MedicalRecordDao(BitArray spec) {
        super(spec);
    }
}
