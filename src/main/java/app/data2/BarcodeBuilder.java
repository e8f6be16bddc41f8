/*
 * Shared base whose two fields play a different role for each constructor: a SQLite database and a
 * table name for the row helpers, a BitArray with a FieldDecoder over it for barcode building, or
 * a cache directory with a file-name formatter. Each instance method casts handle and source to
 * one constructor's types, so calling it on an instance built another way throws
 * ClassCastException. The static helpers turn maps into ContentValues or into an equality WHERE
 * clause for update.
 */
package app.data2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.zxing.common.BitArray;

import decoder.FieldDecoder;

import com.google.zxing.NotFoundException;
import com.google.zxing.FormatException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import util.ValueFormatter;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "SpellCheckingInspection"})
public abstract class BarcodeBuilder {

    // Set once in a constructor and never replaced; their runtime types depend on which
    // constructor ran.
    public final Object handle, source;

    public BarcodeBuilder(SQLiteDatabase database, String table) {
        this.handle = database;
        this.source = table;
    }

    public BarcodeBuilder(BitArray source) {
        this.handle = source;
        this.source = new FieldDecoder(source);
    }

    public BarcodeBuilder(File root, ValueFormatter generator) {
        if (root == null) {
            throw new IllegalArgumentException(String.format("\"%s\" argument must be not null", "cacheDir"));
        }

        if (generator == null) {
            throw new IllegalArgumentException(String.format("\"%s\" argument must be not null", "fileNameGenerator"));
        }

        this.handle = root; // cacheDir
        this.source = generator; // 文件名生成器
    }

    // Each item must be a String. The index check adds ", " only between items, so the last item
    // gets no trailing separator and an empty list returns the starting empty result.
    public static String join(ArrayList items) {
        int size = items.size();

        int i = 0;
        String result = "";
        for (Object item : items) {
            result = android.support.v4.app.i_2.concat(result, (String) item);

            if (i < size - 1) {
                result = android.support.v4.app.i_2.concat(result, ", ");
            }

            ++i;
        }

        return result;
    }

    // Keys must be Strings. A null value becomes SQL NULL, and a value of any type not tested
    // below is left out of the result.
    public static ContentValues toContentValues(HashMap map) {
        ContentValues values = new ContentValues();
        Iterator iterator = map.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = map.get(key);
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Float) {
                values.put(key, (Float) value);
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            } else if (value instanceof Short) {
                values.put(key, (Short) value);
            } else if (value instanceof Byte) {
                values.put(key, (Byte) value);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            }
        }

        return values;
    }

    // 拼出 "列 = ?" 条件, 返回对应的参数
    public static String[] buildWhereClause(HashMap map, StringBuilder where) {
        // There is one argument slot per key. Keys and values come from the same iteration, so the
        // i-th placeholder matches args[i], and values must be Strings. For example, {"id":"7"}
        // gives " 1 = 1  AND id = ? " with args ["7"].
        String[] args = new String[map.keySet().size()];
        // The always-true " 1 = 1 " lets every condition start with AND, and it leaves a valid
        // clause matching all rows when the map is empty.
        int i = 0;
        where.append(" 1 = 1 ");
        Iterator iterator = map.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = map.get(key);
            where.append(" AND " + key + " = ? ");
            args[i] = (String) value;
            ++i;
        }

        return args;
    }

    public final void clear() {
        SQLiteDatabase handle = (SQLiteDatabase) this.handle;

        // A null where clause and null args delete every row of the table.
        handle.delete((String) source, null, null);
    }

    public String buildBarcode() throws FormatException, NotFoundException {
        // Decoding starts at bit 5 into a fresh builder; the fixed-layout subclasses override
        // this.
        return ((FieldDecoder) source).decodeAll(new StringBuilder(), 5);
    }

    public final Cursor query(ArrayList selectionArgs, String sql) {
        SQLiteDatabase handle = (SQLiteDatabase) this.handle;

        // 执行带占位符的SQL，返回结果集的游标
        return handle.rawQuery(sql, selectionArgs == null ? null : (String[]) selectionArgs.toArray(new String[0]));
    }

    // 以 key 的 hashCode 作为缓存文件名
    public File cacheFile(String key) {
        // String.hashCode may be negative, which gives names such as "-42"; the file sits directly
        // in the root directory passed to the constructor.
        final String filename = String.valueOf(key.hashCode());
        return new File((File) handle, filename);
    }

    // values gives the new column values; where becomes the AND-ed equality filter, so an empty
    // where updates every row.
    public final void update(HashMap values, HashMap where) {
        ContentValues contentValues = toContentValues(values);

        StringBuilder buf = new StringBuilder();

        // Fills buf with the clause text and returns the matching arguments, so buf is read only
        // after this call.
        String[] whereArgs = buildWhereClause(where, buf);
        String whereClause = buf.toString();

        ((SQLiteDatabase) handle).update((String) source, contentValues, whereClause, whereArgs);
    }
}
