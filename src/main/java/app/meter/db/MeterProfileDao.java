/*
 * Reads meter profile rows from SQLite, either from the demo table or from the real table
 * depending on the flag given at construction. The query can be narrowed by an optional MAC prefix
 * and an exact device extension. Each row is copied into a Frame, and the whole result comes back
 * as a list.
 */
package app.meter.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import app.data2.BarcodeBuilder;

import app.model.Frame;

/**
 * 儀表的設定檔
 */
public final class MeterProfileDao extends BarcodeBuilder {

    /**
     * Picks the table for both the superclass and every query, so demo data and real data never
     * mix within one instance.
     */
    public final boolean demo;

    public MeterProfileDao(SQLiteDatabase database, boolean demo) {
        super(database, demo ? "demo_meter_profile" : "meter_profile");
        this.demo = demo;
    }

    /**
     * A null or empty argument drops its filter, so two empty arguments return every row of the
     * table.
     */
    public final ArrayList<Frame> queryProfiles(String mac, String deviceExtension) {
        ArrayList<Object> paramList = new ArrayList<>();
        ArrayList<String> attrList = new ArrayList<String>();
        attrList.add("_id");
        attrList.add("device_id");
        attrList.add("device_mac");
        attrList.add("device_type");
        attrList.add("device_extension");
        attrList.add("last_import");

        // The SELECT list follows the order of attrList, and the cursor reads these same column
        // names back below.
        String attributes = join(attrList);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + attributes)
                .append(" FROM " + ((demo == true) ? "demo_meter_profile" : "meter_profile"))
                .append(" WHERE 1 = 1 ");

        if (!TextUtils.isEmpty(mac)) {
            // prefix match on the MAC address, passed as a bound argument
            sql.append(" AND device_mac LIKE ? ");
            // For example, mac "AA:BB" binds "AA:BB%" and matches every address that starts with
            // it.
            paramList.add(mac + "%");
        }

        if (!TextUtils.isEmpty(deviceExtension)) {
            sql.append(" AND device_extension = ? ");
            paramList.add(deviceExtension);
        }

        // Arguments are bound in the order they were added, which matches the order of the ?
        // placeholders in the SQL.
        Cursor cursor = query(paramList, sql.toString());

        ArrayList<Frame> entries = new ArrayList<>();

        while (cursor.moveToNext()) {
            final Frame entry = new Frame();
            // Columns go into Frame fields as follows: _id to version, device_id to mime,
            // device_mac to path, device_type to name, device_extension (read as an int) to size,
            // and last_import (read as a blob) to data.
            entry.version = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            entry.mime = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
            entry.path = cursor.getString(cursor.getColumnIndexOrThrow("device_mac"));
            entry.name = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
            entry.size = cursor.getInt(cursor.getColumnIndexOrThrow("device_extension"));
            entry.data = cursor.getBlob(cursor.getColumnIndexOrThrow("last_import"));

            entries.add(entry);
        }
        // The cursor is closed only after every row has been copied out.
        cursor.close();
        return entries;
    }

}
