/*
 * RecordManager bundles several unrelated roles behind one class. kind chooses the role, and each
 * role keeps its state in the two fields source and data. The roles are: a store that saves
 * DatedSeries and BloodPressureRecord readings into medical_record rows and reads them back as
 * BpRecord objects, a meter-profile store, polynomials over a GaloisField or modulo 929, line and
 * alignment-pattern measurements on a ZXing BitMatrix, a comparator-keyed BitmapCache wrapper, a
 * list of country strings with number ranges, and a row-indexed slot array. Methods cast source
 * and data to the types their role expects, so calling a method on an instance built for another
 * kind can fail with ClassCastException. Readings round-trip as text: saveRecords joins integer
 * lists into comma-separated columns, and convertRecord, getLatestRecord and getRecords split them
 * back into BpRecord fields.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.v4.app.i_2;
import android.text.TextUtils;
import android.util.Log;

import app.cache2.BitmapCache;
import app.data2.BarcodeBuilder;
import app.data2.MedicalRecordDao;
import app.meter.db.MeterProfileDao;
import app.model.Frame;
import app.model.MeasureRecord;
import app.series.BloodPressureRecord;
import app.series.DatedSeries;
import app.series.RowSeries;
import app.util.PreferenceStore;

import app.model.BpRecord;

import com.google.zxing.Binarizer;
import com.google.zxing.common.BitMatrix;

import galois.GaloisField;

import format.ValueFormatter;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPointCallback;

import range.IndexRange;

import flags.FeatureFlags;

import modulus.ModulusField;

import defaults.Defaults;

import alignment.AlignmentFinder;
import alignment.AlignmentPattern;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

/**
 * The BitmapCache methods below forward to source as the wrapped cache and use data as the
 * Comparator that decides key equality, as set through the three-argument Object constructor; on
 * other kinds the casts fail.
 */
public class RecordManager implements BitmapCache {
    /**
     * Set by getInstance on its first call; it is public and not final, so other code can also
     * read or reassign it directly.
     */
    public static RecordManager instance;

    /**
     * Named kinds: 1 derives a matrix from a Binarizer, 3 and 7 are polynomials over a GaloisField
     * and a ModulusField, 6 is the row-indexed slot array, 9 is the BitMatrix measurer and 11 the
     * meter-profile store. The switches in evaluate, coefficientAt, degree and isZero test only
     * for 3, so every other kind takes their default branch.
     */
    private static final int KIND_ALIGNMENT = 6;

    private static final int KIND_MODULUS = 7;

    private static final int KIND_POLYNOMIAL = 3;

    private static final int KIND_DETECT_MATRIX = 1;

    private static final int KIND_RENDER_CONFIG = 9;

    private static final int KIND_METER_PROFILE = 11;

    // Selects which of the merged roles this instance plays.
    public final int    kind;
    /**
     * Its meaning depends on kind: a DAO, a GaloisField or ModulusField, a BitMatrix, a Binarizer,
     * an IndexRange, a wrapped BitmapCache or the list of number ranges.
     */
    public final Object source;
    /**
     * Not final because getMatrix fills it lazily; for polynomials it is the int[] of
     * coefficients, highest degree first, and for kind 6 the slot array.
     */
    public Object data;

    /**
     * Builds the two in-memory kinds: kind 5, or for any other value the parallel lists that
     * addEntry and initCountryCodes fill.
     */
    public RecordManager(int kind) {
        this.kind = kind;

        // kind 5 keeps a counter array and a builder; every other kind keeps the country-code lists
        if (kind != 5) {
            // source gets the ranges and data the country strings; addEntry appends to both
            // together, so position i in one list pairs with position i in the other.
            this.source = new ArrayList<int[]>();
            this.data = new ArrayList<String>();
            return;
        }
        // Kind 5 starts with four zeroed int counters and an empty StringBuilder.
        this.source = new int[4];
        this.data = new StringBuilder();
    }

    /**
     * Database-backed kinds. source is always a MedicalRecordDao built with 0, which the record
     * methods use; data is a MeterProfileDao for kind 11 and otherwise a second MedicalRecordDao
     * built with 1. The device methods cast data to MeterProfileDao, so they need an instance
     * built with kind 11.
     */
    public RecordManager(SQLiteDatabase handle, boolean isDemo, int kind) {
        this.kind = kind;

        if (kind != RecordManager.KIND_METER_PROFILE) {
            this.source = new MedicalRecordDao(handle, 0);
            this.data = new MedicalRecordDao(handle, 1);
            return;
        }
        this.data = new MeterProfileDao(handle, isDemo);
        this.source = new MedicalRecordDao(handle, 0);
    }

    /**
     * data stays null here, and detectAlignment passes it on as the ResultPointCallback.
     */
    public RecordManager(BitMatrix source) {
        // Kind 9 serves measureLine, measureExtendedLine, estimateModuleSize and detectAlignment,
        // which read source as the image.
        this.kind = RecordManager.KIND_RENDER_CONFIG;

        this.source = source;
    }

    public RecordManager(Binarizer source) {
        // Kind 1 leaves data null until getMatrix asks the Binarizer for its black matrix.
        this.kind = RecordManager.KIND_DETECT_MATRIX;

        this.source = source;
    }

    /**
     * Coefficients run from the highest degree at index 0 down to the constant term at the end, so
     * {2, 0, 5} is 2x^2 + 5. An empty array throws IllegalArgumentException before anything is
     * stored.
     */
    public RecordManager(GaloisField field, int[] coefficients) {
        this.kind = RecordManager.KIND_POLYNOMIAL;

        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.source = field;
        int coefficientsLength = coefficients.length;
        // Only leading zeros are stripped, so data[0] is nonzero unless the polynomial is zero;
        // isZero and degree rely on this. Example: {0, 0, 3, 5} stops at firstNonZero 2 and keeps
        // {3, 5}, the polynomial 3x + 5.
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            // Every coefficient was zero, as in {0, 0, 0}, so the result is the one-element zero
            // polynomial {0}, which isZero reports and degree gives as 0.
            if (firstNonZero == coefficientsLength) {
                this.data = new int[] { 0 };
            } else {
                this.data = new int[coefficientsLength - firstNonZero];
                System.arraycopy(coefficients, firstNonZero, this.data, 0, ((int[]) this.data).length);
            }
        } else {
            // Here the caller's array itself becomes data rather than a copy, so later writes to
            // that array change this polynomial.
            this.data = coefficients;
        }
    }

    /**
     * Stores source and data unchecked under any kind; the BitmapCache wrapper is built this way,
     * with the cache as source and a Comparator as data.
     */
    public RecordManager(Object source, Object data, int kind) {
        this.kind = kind;

        this.source = source;
        this.data = data;
    }

    public RecordManager(IndexRange source) {
        this.kind = RecordManager.KIND_ALIGNMENT;

        this.source = new IndexRange(source);
        // There is one slot per row from low to high inclusive, so low 10 and high 14 give five
        // slots, reached through toIndex as 0 to 4. Slots start null, and getNearest skips null
        // ones.
        android.support.v4.media.session.a_2[] items = new android.support.v4.media.session.a_2[source.high - source.low + 1];
        this.data = items;
    }

    /**
     * Same validation and leading-zero stripping as the GaloisField constructor; polynomials of
     * this kind work modulo 929 in add, multiply, negate and evaluate.
     */
    public RecordManager(ModulusField field, int[] coefficients) {
        this.kind = RecordManager.KIND_MODULUS;

        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.source = field;
        int coefficientsLength = coefficients.length;
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == coefficientsLength) {
                this.data = new int[] { 0 };
            } else {
                this.data = new int[coefficientsLength - firstNonZero];
                System.arraycopy(coefficients, firstNonZero, this.data, 0, ((int[]) this.data).length);
            }
        } else {
            this.data = coefficients;
        }
    }

    /**
     * Lazily creates the shared store with kind 0, so source and data both hold MedicalRecordDao
     * objects. Later calls return that first instance and ignore their handle and isDemo;
     * synchronized keeps two first callers from building two instances.
     */
    public static synchronized RecordManager getInstance(SQLiteDatabase handle, boolean isDemo) {
        if (instance == null) {
            instance = new RecordManager(handle, isDemo, 0);
        }
        return instance;
    }

    /**
     * Converts the record at index into a BpRecord, using the same field mapping as
     * getLatestRecord and getRecords. index must be valid for records, or records.get throws
     * IndexOutOfBoundsException; the one-element list built here is never empty, so the copying
     * branch runs for every valid index.
     */
    public static BpRecord convertRecord(int index, ArrayList<MeasureRecord> records) {
        ArrayList<MeasureRecord> entityList = new ArrayList<MeasureRecord>();
        entityList.add(records.get(index));

        BpRecord bp = new BpRecord();
        if (entityList.size() > 0) {
            MeasureRecord measureRecord = entityList.get(0);
            // datetime holds epoch milliseconds, which saveRecords takes from the entity's
            // Date.getTime, so this rebuilds the same instant.
            bp.date = new Date(measureRecord.datetime);
            // For type 2 rows saveRecords writes systolic to value1, diastolic to value2 and pulse
            // to value3; chained assignment gives several BpRecord fields the same value.
            bp.sys = bp.systolic = bp.baseline = measureRecord.value1;
            bp.dia = bp.diastolic = measureRecord.value2;
            bp.pulse = measureRecord.value3;
            // value4 is the score code chosen in saveRecords, where 3.0 and 4.0 can also come from
            // the ppisIhb and isAf overrides.
            bp.setScore(measureRecord.value4);
            // Any nonzero value5 counts as average, so the 1 that saveRecords stores for an
            // averaged reading reads back as true, and 0 reads back as false.
            bp.average = measureRecord.value5 != 0.0;
            bp.afState = bp.afResult = bp.af = bp.ihbFlag = measureRecord.isAf;
            bp.ihbState = bp.ihbResult = bp.ihb = bp.mamFlag = measureRecord.ppisIhb;
            // A null or empty ppNum parses as zero. Any other text must be an integer, or
            // Integer.valueOf throws NumberFormatException; saveRecords writes it with
            // String.valueOf of an int, so it parses back.
            bp.count = Integer.valueOf(TextUtils.isEmpty(measureRecord.ppNum) ? "0" : measureRecord.ppNum);
            // saveRecords writes ppMean and ppStd with String.valueOf of a double, so a stored
            // "12.5" reads back as 12.5, and empty text reads as zero.
            bp.mean = Double.valueOf(TextUtils.isEmpty(measureRecord.ppMean) ? "0" : measureRecord.ppMean);
            bp.std = Double.valueOf(!TextUtils.isEmpty(measureRecord.ppStd) ? measureRecord.ppStd : "0");

            // each step of these loops parses one part into the list and yields the next index
            String codes1 = measureRecord.snList;
            // snList holds the codes1 list that saveRecords joined with commas, so "12,7,30"
            // splits into three parts. A null or empty column leaves waveSamples at its BpRecord
            // default.
            if (!TextUtils.isEmpty(codes1)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes1.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.waveSamples = splitList;
            }
            // peakList comes from codes2. sampleRate and irbPositions end up sharing one list
            // object, so a change made through either field shows in the other.
            String codes2 = measureRecord.peakList;
            if (!TextUtils.isEmpty(codes2)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes2.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.sampleRate = bp.irbPositions = splitList;
            }
            // saveRecords writes trendData from codes3, and pointWave from codes4.
            String codes3 = measureRecord.trendData;
            if (!TextUtils.isEmpty(codes3)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes3.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.codes3 = splitList;
            }
            String codes4 = measureRecord.pointWave;
            if (!TextUtils.isEmpty(codes4)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes4.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.sampleCount = splitList;
            }
            // point_dc gives the wave points' pressures (xValues), point_ad their amplitudes (yValues).
            String codes6 = measureRecord.pointDc;
            if (!TextUtils.isEmpty(codes6)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes6.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.xValues = bp.waveScale = bp.measureY = splitList;
            }
            // pointAd holds codes7; the four fields assigned below all refer to the same parsed
            // list.
            String codes7 = measureRecord.pointAd;
            if (!TextUtils.isEmpty(codes7)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes7.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.yValues = bp.timeValues = bp.waveData = bp.measureX = splitList;
            }
            // these lists are parsed but not kept
            String codes5 = measureRecord.sn4bList;
            if (!TextUtils.isEmpty(codes5)) {
                ArrayList splitList = new ArrayList<>();
                String[] parts = codes5.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
            }
            String codes8 = measureRecord.sn4cList;
            if (!TextUtils.isEmpty(codes8)) {
                ArrayList splitList = new ArrayList<>();
                String[] parts = codes8.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
            }
            String codes9 = measureRecord.rrpointList;
            if (!TextUtils.isEmpty(codes9)) {
                ArrayList splitList = new ArrayList<>();
                String[] parts = codes9.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
            }
            // isMorning is the 0 or 1 that saveRecords computed, copied unchanged into both
            // fields.
            bp.period = bp.morningFlag = measureRecord.isMorning;
        }

        return bp;
    }

    /**
     * Multiplies two kind 7 polynomials. Fields that are not equal throw IllegalArgumentException,
     * and a zero operand returns the field's zero polynomial.
     */
    public final RecordManager multiply(RecordManager other) {
        ModulusField field = (ModulusField) this.source;
        if (!field.equals(other.source)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (this.isZero() || other.isZero()) {
            return field.zero;
        }
        int[] c1 = (int[]) this.data;
        int c1Length = c1.length;
        int[] c2 = (int[]) other.data;
        int c2Length = c2.length;
        // Lengths m and n give a product with m + n - 1 coefficients: a degree 2 polynomial times
        // a degree 1 polynomial has lengths 3 and 2 and a result of length 4, which is degree 3.
        int[] result = new int[c1Length + c2Length - 1];
        for (int i = 0; i < c1Length; i++) {
            int c1Coeff = c1[i];
            for (int j = 0; j < c2Length; j++) {
                // Term i of this and term j of other land in slot i + j because both arrays are
                // ordered from the highest degree; each running sum is reduced modulo 929 after
                // the addition.
                result[i + j] = (field.multiply(c1Coeff, c2[j]) + result[i + j]) % 929;
            }
        }
        return new RecordManager(field, result);
    }

    /**
     * Negates each coefficient modulo 929: 5 becomes 924, and 0 becomes (929 - 0) % 929 = 0 rather
     * than 929. The constructor then strips any leading zeros.
     */
    public final RecordManager negate() {
        int[] coefficients = (int[]) this.data;
        int coefficientsLength = coefficients.length;
        int[] negated = new int[coefficientsLength];
        for (int i = 0; i < coefficientsLength; i++) {
            negated[i] = (929 - coefficients[i]) % 929;
        }
        return new RecordManager(((ModulusField) this.source), negated);
    }

    /**
     * Walks a Bresenham line over the BitMatrix in source and returns the distance to the third
     * colour change. Starting on a dark pixel, that is the end of a dark, light, dark sequence of
     * runs. The result is NaN when the line ends before the second change.
     */
    public final float measureLine(int fromX, int fromY, int toX, int toY) {
        // This is a Bresenham line walk. When the line is steeper than 45 degrees the axes are
        // swapped, so the loop always steps along the longer axis and reads one pixel per step.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;

            temp = toX;
            toX = toY;
            toY = temp;
        }

        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        // error starts at -dx/2 so that y moves at the midpoint. For example, dx 10 and dy 4 give
        // -5: after the first x step error is -1, and after the second it is 3, so y steps then.
        int error = -dx / 2;
        int xStep = fromX < toX ? 1 : -1;
        int yStep = fromY < toY ? 1 : -1;

        // state 0: first run, 1: opposite run, 2: run back to the first colour
        int state = 0;
        // xLimit is one past toX, so the end pixel is visited before the loop stops.
        int xLimit = toX + xStep;
        for (int x = fromX, y = fromY; x != xLimit; x += xStep) {
            // Swaps back to image coordinates for the pixel read; the distances below use the
            // swapped x and y, which give the same length.
            int realX = steep ? y : x;
            int realY = steep ? x : y;

            // Trace: in state 0 the test fires on an unset pixel, in state 1 on a set pixel and in
            // state 2 on an unset pixel again, so each colour change moves the state up by one.
            if ((state == 1) == ((BitMatrix) this.source).get(realX, realY)) {
                if (state == 2) {
                    int diffX = x - fromX;
                    int diffY = y - fromY;
                    return (float) Math.sqrt(diffY * diffY + diffX * diffX);
                }
                state++;
            }

            error += dy;
            // When error passes 0 the minor coordinate steps once; if it already equals toY the
            // walk stops early instead of stepping past the line's end.
            if (error > 0) {
                if (y == toY) {
                    break;
                }
                y += yStep;
                error -= dx;
            }
        }

        // A walk that ends inside the third run counts that run as finished at the line's end,
        // measured to xLimit, one step past toX.
        if (state == 2) {
            int diffX = xLimit - fromX;
            int diffY = toY - fromY;
            return (float) Math.sqrt(diffY * diffY + diffX * diffX);
        }

        return Float.NaN;
    }

    /**
     * Measures from (fromX, fromY) in both directions: first toward (toX, toY), then along the
     * mirror image of that segment through the start point, shortened so it stays inside the
     * image.
     */
    public final float measureExtendedLine(int fromX, int fromY, int toX, int toY) {
        float firstMeasure = measureLine(fromX, fromY, toX, toY);
        // Mirrors the x offset. For example, fromX 10 and toX 30 give otherToX -10, which is off
        // the image, so firstScale becomes 10 / (10 + 10) = 0.5 and otherToX is clamped to 0.
        int otherToX = fromX - (toX - fromX);
        int otherToY = 0;
        BitMatrix image = (BitMatrix) this.source;
        float firstScale;
        if (otherToX < 0) {
            firstScale = (float) fromX / (fromX - otherToX);
            otherToX = 0;
        } else if (otherToX >= image.getWidth()) {
            firstScale = (float) (image.getWidth() - 1 - fromX) / (otherToX - fromX);
            otherToX = image.getWidth() - 1;
        } else {
            firstScale = 1.0f;
        }
        float fromYValue = fromY;
        // The y offset shrinks by the same scale. With fromY 50, toY 70 and scale 0.5, projectedY
        // is 50 - 20 * 0.5 = 40, which is inside the image, so the second endpoint is (0, 40) with
        // secondScale 1.
        int projectedY = (int) (fromYValue - (toY - fromY) * firstScale);
        float secondScale;
        // Off the top edge, otherToY keeps its start value 0, and secondScale shortens the x
        // extent by the same ratio, so the endpoint stays on the mirrored line.
        if (projectedY < 0) {
            secondScale = fromYValue / (fromY - projectedY);
        } else if (projectedY >= image.getHeight()) {
            secondScale = (float) (image.getHeight() - 1 - fromY) / (projectedY - fromY);
            otherToY = image.getHeight() - 1;
        } else {
            otherToY = projectedY;
            secondScale = 1.0f;
        }
        // Both measurements start on the shared start pixel, so 1 is subtracted from the sum; a
        // NaN from either measurement makes the whole result NaN.
        return measureLine(fromX, fromY, (int) ((otherToX - fromX) * secondScale + fromX), otherToY) + firstMeasure - 1.0f;
    }

    /**
     * Subtracts by adding the negation, and subtracting zero returns this instance unchanged. Like
     * add and multiply, it rejects polynomials whose fields are not equal.
     */
    public final RecordManager subtract(RecordManager other) {
        if (!this.source.equals(other.source)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (other.isZero()) {
            return this;
        }
        return add(other.negate());
    }

    /**
     * Writes frame.data into the last_import column of the row whose _id equals frame.version; a
     * null frame.data skips the update. data must be a MeterProfileDao, so this needs a kind 11
     * instance.
     */
    public final void updateLastImport(Frame frame) {
        if (frame.data != null) {
            BarcodeBuilder dao = (MeterProfileDao) this.data;
            HashMap values = new HashMap<>();
            values.put("last_import", frame.data);
            HashMap where = new HashMap<>();
            where.put("_id", String.valueOf(frame.version));
            dao.update(values, where);
        }
    }

    @Override
    public final boolean put(String key, Bitmap bitmap) {
        // Holds the wrapped cache's monitor while scanning its keys and removing the match.
        synchronized (((BitmapCache) this.source)) {
            Object match = null;
            for (Object candidate : ((BitmapCache) this.source).keys()) {
                // A key counts as present when the Comparator returns 0 for it, whatever equals
                // would say, and only the first such key found is removed.
                if (((Comparator) this.data).compare(key, candidate) == 0) {
                    match = candidate;
                    break;
                }
            }

            if (match != null) {
                ((BitmapCache) this.source).remove(match);
            }
        }

        // Stores the bitmap under the new key and returns whatever the wrapped cache's put
        // returns.
        return ((BitmapCache) this.source).put(key, bitmap);
    }

    /**
     * get, keys, clear and remove forward unchanged to the wrapped cache, with no Comparator
     * lookup.
     */
    @Override
    public final Object get(String key) {
        return ((BitmapCache) this.source).get(key);
    }

    @Override
    public final Collection keys() {
        return ((BitmapCache) this.source).keys();
    }

    @Override
    public final void clear() {
        ((BitmapCache) this.source).clear();
    }

    /**
     * Adds two kind 7 polynomials coefficient by coefficient modulo 929. A zero operand returns
     * the other operand itself, not a copy.
     */
    public final RecordManager add(RecordManager other) {
        ModulusField field = (ModulusField) this.source;
        if (!field.equals(other.source)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (this.isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }

        int[] largerCoefficients = (int[]) this.data;
        int[] smallerCoefficients = (int[]) other.data;
        // The longer array becomes largerCoefficients. When the lengths are equal the two arrays
        // swap, which gives the same sum.
        if (largerCoefficients.length <= smallerCoefficients.length) {
            int[] temp = largerCoefficients;
            largerCoefficients = smallerCoefficients;
            smallerCoefficients = temp;
        }
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
        // The top lengthDiff coefficients of the longer polynomial have no partner and are copied
        // unchanged; the rest are added in pairs aligned at the constant term. Example: {1, 2, 3}
        // + {4, 5} gives lengthDiff 1 and {1, 2 + 4, 3 + 5} = {1, 6, 8}.
        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = (smallerCoefficients[i - lengthDiff] + largerCoefficients[i]) % 929;
        }
        return new RecordManager(field, sumDiff);
    }

    /**
     * Appends one country string and its number range to the parallel lists. The order of calls
     * sets list positions, and a repeated string such as "JP" with two ranges is kept as two
     * separate entries.
     */
    public final void addEntry(String country, int[] codeRange) {
        ((List<int[]>) this.source).add(codeRange);
        ((List<String>) this.data).add(country);
    }

    /**
     * This is the GaloisField counterpart of add, with XOR as the addition. Equal leading terms
     * cancel, and the constructor strips the zeros this leaves.
     */
    public final RecordManager xor(RecordManager other) {
        GaloisField field = (GaloisField) this.source;
        if (!field.equals(other.source)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (this.isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] largerCoefficients = (int[]) this.data;
        int[] smallerCoefficients = (int[]) other.data;
        if (largerCoefficients.length <= smallerCoefficients.length) {
            int[] temp = largerCoefficients;
            largerCoefficients = smallerCoefficients;
            smallerCoefficients = temp;
        }
        // Example: {1, 2, 3} xor {1, 2} gives lengthDiff 1, copies 1, then 2 ^ 1 = 3 and 3 ^ 2 =
        // 1, so the result is {1, 3, 1}.
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = smallerCoefficients[i - lengthDiff] ^ largerCoefficients[i];
        }
        return new RecordManager(field, sumDiff);
    }

    /**
     * Estimates the module size between two points by measuring from each toward the other with
     * measureExtendedLine and treating each length as seven modules. Example: lengths 70 and 72
     * give (70 + 72) / 14 = 10.14. If one length is NaN the other alone is divided by 7, and if
     * both are NaN the result is NaN.
     */
    public final float estimateModuleSize(ResultPoint from, ResultPoint to) {
        int x0 = (int) from.getX();
        int y0 = (int) from.getY();
        int x1 = (int) to.getX();
        int y1 = (int) to.getY();
        float length1 = measureExtendedLine(x0, y0, x1, y1);
        float length2 = measureExtendedLine((int) to.getX(), y1, (int) from.getX(), y0);
        if (Float.isNaN(length1)) {
            return length2 / 7.0f;
        }
        if (Float.isNaN(length2)) {
            return length1 / 7.0f;
        }
        return (length1 + length2) / 14.0f;
    }

    /**
     * Evaluates the polynomial at a by Horner's rule, starting from the leading coefficient. Kind
     * 3 adds with XOR and multiplies in the GaloisField; every other kind adds modulo 929 and
     * multiplies in the ModulusField.
     */
    public final int evaluate(int a) {
        Object field = this.source;
        int result;
        switch (this.kind) {
            case RecordManager.KIND_POLYNOMIAL:
                // At a = 0 only the constant term survives, so it is read through
                // coefficientAt(0).
                if (a == 0) {
                    result = coefficientAt(0);
                } else {
                    int[] coefficients = (int[]) this.data;
                    int size = coefficients.length;
                    // At a = 1 every power of a is 1, so the value is the XOR of all coefficients:
                    // {3, 5} gives 3 ^ 5 = 6.
                    if (a == 1) {
                        result = 0;
                        for (int i = 0; i < size; i++) {
                            result ^= coefficients[i];
                        }
                    } else {
                        result = coefficients[0];
                        for (int i = 1; i < size; i++) {
                            // Each Horner step computes result = a * result + next coefficient;
                            // for {c0, c1, c2} that is (c0 * a + c1) * a + c2.
                            result = ((GaloisField) field).multiply(a, result) ^ ((int[]) this.data)[i];
                        }
                    }
                }
                break;
            default:
                // coefficients are reduced modulo 929
                if (a == 0) {
                    result = coefficientAt(0);
                } else {
                    int[] coefficients = (int[]) this.data;
                    int size = coefficients.length;
                    // The same shortcut modulo 929: {500, 600} at a = 1 gives (500 + 600) % 929 =
                    // 171.
                    if (a == 1) {
                        result = 0;
                        for (int i = 0; i < size; i++) {
                            result = (result + coefficients[i]) % 929;
                        }
                    } else {
                        result = coefficients[0];
                        for (int i = 1; i < size; i++) {
                            result = (((ModulusField) field).multiply(a, result) + ((int[]) this.data)[i]) % 929;
                        }
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Searches a window of the BitMatrix around the estimated position for an alignment pattern.
     * The window reaches allowanceFactor * estimatedModuleSize pixels each way and is clamped to
     * the image; if either side is narrower than three module sizes, NotFoundException is thrown.
     */
    public final AlignmentPattern detectAlignment(float estimatedModuleSize, int estAlignmentX, int estAlignmentY, float allowanceFactor) throws NotFoundException {
        // Example: factor 4 and module size 5.0 give an allowance of 20. estAlignmentX 10 then
        // gives left 0 and right 30, so the window is 30 pixels wide, above the 15 required.
        int allowance = (int) (allowanceFactor * estimatedModuleSize);
        int left = Math.max(0, estAlignmentX - allowance);
        int right = Math.min(((BitMatrix) this.source).getWidth() - 1, estAlignmentX + allowance);
        if (right - left < 3f * estimatedModuleSize) throw NotFoundException.getNotFoundInstance();
        int top = Math.max(0, estAlignmentY - allowance);
        int bottom = Math.min(((BitMatrix) this.source).getHeight() - 1, estAlignmentY + allowance);
        if (bottom - top < 3f * estimatedModuleSize) throw NotFoundException.getNotFoundInstance();
        AlignmentFinder center = new AlignmentFinder(((BitMatrix) this.source), left, top, right - left, bottom - top, estimatedModuleSize, (ResultPointCallback) this.data);
        int startX = center.left;
        int endX = startX + center.width;
        int middleY = center.top + center.height / 2;
        int[] stateCount = new int[3];
        // With middleY 20 the rows visited are 20, 19, 21, 18, 22 and so on, one per iteration and
        // height rows in all.
        for (int iGen = 0; iGen < center.height; iGen++) {
            // search rows outward from the middle
            int j = middleY + (((iGen & 0x1) == 0) ? ((iGen + 1) >> 1) : -((iGen + 1) >> 1));
            // Counts restart on each row: stateCount[1] counts the set run, and stateCount[0] and
            // stateCount[2] count the unset runs on either side.
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            int k;
            // Skips unset pixels at the row start, so the first set pixel moves state 0 to 1;
            // stateCount[0] therefore stays 0 for the first triple in a row.
            for (k = startX; k < endX && !center.image.get(k, j); k++);

            int state = 0;
            while (k < endX) {
                if (center.image.get(k, j)) {
                    // A set pixel in state 1 lengthens the middle run.
                    if (state == 1) {
                        stateCount[state]++;

                    } else if (state == 2) {
                        if (center.passesRatioTest(stateCount)) {
                            AlignmentPattern confirmed = center.confirmPattern(j, k, stateCount);
                            if (null != confirmed) {
                                return confirmed;
                            }
                        }
                        stateCount[0] = stateCount[2];
                        stateCount[1] = 1;
                        stateCount[2] = 0;
                        state = 1;

                    } else {
                        // In state 0 a set pixel moves the state to 1 and counts as the first
                        // pixel of the middle run.
                        stateCount[++state]++;
                    }
                } else {
                    // An unset pixel ends the middle run when in state 1; in any state it then
                    // extends the current unset run.
                    if (state == 1) {
                        state++;
                    }
                    stateCount[state]++;
                }
                k++;

            }
            // A triple still open at the window edge is tested too, with endX as its column.
            if (center.passesRatioTest(stateCount)) {
                AlignmentPattern confirmed = center.confirmPattern(j, endX, stateCount);
                if (null != confirmed) {
                    return confirmed;
                }
            }
        }

        // When no row confirmed a pattern, this falls back to the first entry of the finder's
        // candidates list, or throws NotFoundException when that list is empty.
        if (center.candidates.isEmpty()) {
            throw NotFoundException.getNotFoundInstance();
        }

        return (AlignmentPattern) center.candidates.get(0);
    }

    /**
     * Looks up meter profiles by mac and extension, turning -1 into an empty extension string. A
     * null or empty mac returns null rather than an empty list, so callers must check for null.
     */
    public final ArrayList findByMac(int deviceExtension, String mac) {
        String extension = deviceExtension != -1 ? String.valueOf(deviceExtension) : "";
        return !TextUtils.isEmpty(mac) ? ((MeterProfileDao) this.data).queryProfiles(mac, extension) : null;
    }

    /**
     * Reads one type 2 row and maps it as convertRecord does. i counts from 1: i - 1 goes in the
     * rowOffset argument and "1" after it, so i = 1 passes "0". An empty result returns a BpRecord
     * holding only its defaults.
     */
    public final BpRecord getLatestRecord(int i, boolean isDemo) {
        String measureType = String.valueOf(2);
        String rowOffset = String.valueOf(i - 1);
        ArrayList entityList = ((MedicalRecordDao) this.source).queryRecords(measureType, rowOffset, String.valueOf(1), isDemo);

        BpRecord bp = new BpRecord();
        if (entityList.size() > 0) {
            MeasureRecord measureRecord = (MeasureRecord) entityList.get(0);
            bp.date = new Date(measureRecord.datetime);
            bp.sys = bp.systolic = bp.baseline = measureRecord.value1;
            bp.dia = bp.diastolic = measureRecord.value2;
            bp.pulse = measureRecord.value3;
            bp.setScore(measureRecord.value4);
            bp.average = measureRecord.value5 != 0.0;
            bp.afState = bp.afResult = bp.af = bp.ihbFlag = measureRecord.isAf;
            bp.ihbState = bp.ihbResult = bp.ihb = bp.mamFlag = measureRecord.ppisIhb;
            bp.count = Integer.valueOf(TextUtils.isEmpty(measureRecord.ppNum) ? "0" : measureRecord.ppNum);
            bp.mean = Double.valueOf(TextUtils.isEmpty(measureRecord.ppMean) ? "0" : measureRecord.ppMean);
            bp.std = Double.valueOf(!TextUtils.isEmpty(measureRecord.ppStd) ? measureRecord.ppStd : "0");

            String codes1 = measureRecord.snList;
            if (!TextUtils.isEmpty(codes1)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes1.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.waveSamples = splitList;
            }
            String codes2 = measureRecord.peakList;
            if (!TextUtils.isEmpty(codes2)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes2.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.sampleRate = bp.irbPositions = splitList;
            }
            String codes3 = measureRecord.trendData;
            if (!TextUtils.isEmpty(codes3)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes3.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.codes3 = splitList;
            }
            String codes4 = measureRecord.pointWave;
            if (!TextUtils.isEmpty(codes4)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes4.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.sampleCount = splitList;
            }
            String codes6 = measureRecord.pointDc;
            if (!TextUtils.isEmpty(codes6)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes6.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.xValues = bp.waveScale = bp.measureY = splitList;
            }
            String codes7 = measureRecord.pointAd;
            if (!TextUtils.isEmpty(codes7)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes7.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.yValues = bp.timeValues = bp.waveData = bp.measureX = splitList;
            }
            String codes5 = measureRecord.sn4bList;
            if (!TextUtils.isEmpty(codes5)) {
                ArrayList splitList = new ArrayList<>();
                String[] parts = codes5.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
            }
            String codes8 = measureRecord.sn4cList;
            if (!TextUtils.isEmpty(codes8)) {
                ArrayList splitList = new ArrayList<>();
                String[] parts = codes8.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
            }
            String codes9 = measureRecord.rrpointList;
            if (!TextUtils.isEmpty(codes9)) {
                ArrayList splitList = new ArrayList<>();
                String[] parts = codes9.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
            }
            bp.period = bp.morningFlag = measureRecord.isMorning;
        }

        return bp;
    }

    /**
     * Counts rows whose m_type is the string of i_2.measureType(2), limited to demo or non-demo rows. Values
     * are bound through ? placeholders.
     */
    public final int countRecords(boolean isDemo) {
        String measureType = String.valueOf(i_2.measureType(2));
        BarcodeBuilder dao = (MedicalRecordDao) this.source;
        ArrayList args = new ArrayList<>();
        // WHERE 1 = 1 lets every later condition start with AND, whether or not an earlier one was
        // added; each value goes into args in the order of its ? placeholder.
        StringBuilder sql = new StringBuilder(" SELECT COUNT(*) AS _count FROM medical_record WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(measureType)) {
            sql.append(" AND m_type = ? ");
            args.add(measureType);
        }
        // no date bounds are passed here
        if (!TextUtils.isEmpty(null)) {
            sql.append(" AND m_datetime >= ? ");
            args.add(null);
        }
        if (!TextUtils.isEmpty(null)) {
            sql.append(" AND m_datetime <= ? ");
            args.add(null);
        }
        // Rows whose value_4 equals 3 are left out only when the type string is "1".
        if (!TextUtils.isEmpty(measureType) && measureType.equals(String.valueOf(1))) {
            sql.append(" AND value_4 != 3 ");
        }
        // isdemo is compared with "1" or "0" from the flag, matching the 1 or 0 that saveRecords
        // stores.
        sql.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");
        Cursor cursor = dao.query(args, sql.toString());
        // COUNT(*) yields exactly one row even when nothing matches, so moveToFirst lands on a row
        // that holds 0 in that case.
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return count;
    }

    /**
     * Loads the type 2 rows for the demo flag, passing null for both middle arguments. Each row is
     * mapped as convertRecord does, in the order queryRecords returns, and an empty query gives an
     * empty list, not null.
     */
    public final ArrayList<BpRecord> getRecords(boolean isDemo) {
        ArrayList<BpRecord> resultList = new ArrayList<BpRecord>();

        String measureType = String.valueOf(2);
        ArrayList<MeasureRecord> entityList = (ArrayList<MeasureRecord>) ((MedicalRecordDao) this.source).queryRecords(measureType, null, null, isDemo);
        for (MeasureRecord measureRecord : entityList) {
            BpRecord bp = new BpRecord();
            bp.date = new Date(measureRecord.datetime);
            bp.sys = bp.systolic = bp.baseline = measureRecord.value1;
            bp.dia = bp.diastolic = measureRecord.value2;
            bp.pulse = measureRecord.value3;
            bp.setScore(measureRecord.value4);
            bp.average = measureRecord.value5 != 0.0;
            bp.afState = bp.afResult = bp.af = bp.ihbFlag = measureRecord.isAf;
            bp.ihbState = bp.ihbResult = bp.ihb = bp.mamFlag = measureRecord.ppisIhb;
            bp.count = Integer.valueOf(TextUtils.isEmpty(measureRecord.ppNum) ? "0" : measureRecord.ppNum);
            bp.mean = Double.valueOf(TextUtils.isEmpty(measureRecord.ppMean) ? "0" : measureRecord.ppMean);
            bp.std = Double.valueOf(!TextUtils.isEmpty(measureRecord.ppStd) ? measureRecord.ppStd : "0");

            String codes1 = measureRecord.snList;
            if (!TextUtils.isEmpty(codes1)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes1.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.waveSamples = splitList;
            }
            String codes2 = measureRecord.peakList;
            if (!TextUtils.isEmpty(codes2)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes2.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.sampleRate = bp.irbPositions = splitList;
            }
            String codes3 = measureRecord.trendData;
            if (!TextUtils.isEmpty(codes3)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes3.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.codes3 = splitList;
            }
            String codes4 = measureRecord.pointWave;
            if (!TextUtils.isEmpty(codes4)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes4.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.sampleCount = splitList;
            }
            String codes6 = measureRecord.pointDc;
            if (!TextUtils.isEmpty(codes6)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes6.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.xValues = bp.waveScale = bp.measureY = splitList;
            }
            String codes7 = measureRecord.pointAd;
            if (!TextUtils.isEmpty(codes7)) {
                ArrayList<Integer> splitList = new ArrayList<Integer>();
                String[] parts = codes7.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
                bp.yValues = bp.timeValues = bp.waveData = bp.measureX = splitList;
            }
            String codes5 = measureRecord.sn4bList;
            if (!TextUtils.isEmpty(codes5)) {
                ArrayList splitList = new ArrayList<>();
                String[] parts = codes5.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
            }
            String codes8 = measureRecord.sn4cList;
            if (!TextUtils.isEmpty(codes8)) {
                ArrayList splitList = new ArrayList<>();
                String[] parts = codes8.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
            }
            String codes9 = measureRecord.rrpointList;
            if (!TextUtils.isEmpty(codes9)) {
                ArrayList splitList = new ArrayList<>();
                String[] parts = codes9.split(",");
                int length = parts.length;
                for (int j = 0; j < length; j = i_2.addInteger(parts[j], splitList, j, 1)) {
                }
            }
            bp.period = bp.morningFlag = measureRecord.isMorning;

            resultList.add(bp);
        }
        return resultList;
    }

    /**
     * Counts rows in demo_meter_profile or meter_profile, chosen by dao.demo, whose device_mac
     * starts with mac. Since insertDevice stores mac, an underscore and the extension, mac "00:11"
     * counts both "00:11" and "00:11_2"; an empty or null mac counts every row.
     */
    public final int countDevices(String mac) {
        MeterProfileDao dao = (MeterProfileDao) this.data;
        ArrayList args = new ArrayList<>();
        ArrayList columns = new ArrayList<>();
        columns.add(" COUNT(*) AS _count");
        String columnList = BarcodeBuilder.join(columns);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + columnList);
        sql.append(" FROM ".concat(dao.demo ? "demo_meter_profile" : "meter_profile"));
        sql.append(" WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(mac)) {
            // LIKE also treats any % or _ inside mac as a wildcard, besides the % appended after
            // it.
            sql.append(" AND device_mac LIKE ? ");
            args.add(mac + "%");
        }
        Cursor cursor = dao.query(args, sql.toString());
        cursor.moveToFirst();
        // The getCount check turns a cursor with no rows into 0 instead of a failed read.
        int count = cursor.getCount() > 0 ? cursor.getInt(cursor.getColumnIndexOrThrow("_count")) : 0;
        cursor.close();
        return count;
    }

    /**
     * Asks the Binarizer once and caches the matrix in data, so later calls return the same
     * object. If getBlackMatrix throws NotFoundException, data stays null and the next call tries
     * again.
     */
    public final BitMatrix getMatrix() throws NotFoundException {
        if (data == null) {
            data = ((Binarizer) this.source).getBlackMatrix();
        }
        return (BitMatrix) data;
    }

    /**
     * Returns the slot for key, or else the nearest filled slot up to four positions away,
     * checking the lower index before the higher at each distance. With low 10 and key 15 the
     * indexes tried are 5, 4, 6, 3, 7, 2, 8, 1 and 9, and the result is null if all are empty. key
     * must lie between low and high, or the first array read throws
     * ArrayIndexOutOfBoundsException.
     */
    public final android.support.v4.media.session.a_2 getNearest(int key) {
        android.support.v4.media.session.a_2 found = ((android.support.v4.media.session.a_2[]) this.data)[toIndex(key)];
        if (found != null) {
            return found;
        }
        for (int offset = 1; offset < 5; offset++) {
            int above = toIndex(key) - offset;
            if (above >= 0) {
                found = ((android.support.v4.media.session.a_2[]) this.data)[above];
                if (found != null) {
                    return found;
                }
            }
            int below = toIndex(key) + offset;
            if (below < ((android.support.v4.media.session.a_2[]) this.data).length) {
                found = ((android.support.v4.media.session.a_2[]) this.data)[below];
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Gives the coefficient of x^degree, counted from the end because data runs from the highest
     * degree: in {2, 0, 5}, coefficientAt(0) is 5 and coefficientAt(2) is 2. A degree above
     * degree() throws ArrayIndexOutOfBoundsException.
     */
    public final int coefficientAt(int degree) {
        int result;
        switch (this.kind) {
            case RecordManager.KIND_POLYNOMIAL:
                result = ((int[]) this.data)[((int[]) this.data).length - 1 - degree];
                break;
            default:
                result = ((int[]) this.data)[((int[]) this.data).length - 1 - degree];
                break;
        }
        return result;
    }

    @Override
    public final void remove(Object key) {
        ((BitmapCache) this.source).remove(key);
    }

    /**
     * The degree is the array length minus 1, which is the true degree for arrays stripped by the
     * coefficient constructors; the zero polynomial {0} has degree 0.
     */
    public final int degree() {
        int toReturn;
        switch (this.kind) {
            case RecordManager.KIND_POLYNOMIAL:
                toReturn = ((int[]) this.data).length - 1;
                break;
            default:
                toReturn = ((int[]) this.data).length - 1;
                break;
        }
        return toReturn;
    }

    /**
     * The row number minus the range's low bound: with low 10, row 10 maps to slot 0 and row 14 to
     * slot 4.
     */
    public final int toIndex(int row) {
        return row - ((IndexRange) this.source).low;
    }

    /**
     * Builds a text form by kind; kinds without a case fall back to Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            // A NotFoundException while building the matrix yields an empty string.
            case RecordManager.KIND_DETECT_MATRIX: {
                String bitMatrix = "";
                try {
                    bitMatrix = getMatrix().toString();
                } catch (NotFoundException e) {
                }
                return bitMatrix;
            }
            case RecordManager.KIND_POLYNOMIAL: {
                StringBuilder result = new StringBuilder(degree() * 8);
                for (int degree = degree(); degree >= 0; degree--) {
                    int coefficient = coefficientAt(degree);
                    // Terms are written from the highest degree down, zero coefficients are
                    // skipped, and " + " goes between terms after the first.
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            result.append(" - ");
                            coefficient = -coefficient;
                        } else if (result.length() > 0) {
                            result.append(" + ");
                        }
                        // A coefficient of 1 is left out except in the constant term. Other values
                        // print as the power found in the field's logTable: 0 prints 1, 1 prints
                        // a, and n prints a^n.
                        if (degree == 0 || coefficient != 1) {
                            GaloisField field = (GaloisField) this.source;
                            if (coefficient == 0) {
                                throw new IllegalArgumentException();
                            }
                            int alphaPower = field.logTable[coefficient];
                            if (alphaPower == 0) {
                                result.append('1');
                            } else if (alphaPower == 1) {
                                result.append('a');
                            } else {
                                result.append("a^");
                                result.append(alphaPower);
                            }
                        }
                        // x is written bare for degree 1 and as x^n above it, so the constant term
                        // has no x.
                        if (degree != 0) {
                            if (degree == 1) {
                                result.append('x');
                            } else {
                                result.append("x^");
                                result.append(degree);
                            }
                        }
                    }
                }
                return result.toString();
            }
            case RecordManager.KIND_ALIGNMENT: {
                // Writes one line per slot: its index, then the slot's f and e fields in
                // three-wide columns. A null slot prints its index and an empty column pair.
                Formatter formatter = new Formatter();
                int i = 0;
                for (android.support.v4.media.session.a_2 codeword : ((android.support.v4.media.session.a_2[]) this.data)) {
                    if (codeword == null) {
                        formatter.format("%3d:    |   %n", i);
                        i++;
                    } else {
                        formatter.format("%3d: %3d|%3d%n", i, codeword.f, codeword.e);
                        i++;
                    }
                }
                // The text is taken before close, since toString on a closed Formatter throws
                // FormatterClosedException.
                String result1 = formatter.toString();
                formatter.close();
                return result1;
            }
            case RecordManager.KIND_MODULUS: {
                // Coefficients print as plain numbers here: {3, 0, 1} gives "3x^2 + 1", since the
                // zero x term is skipped.
                StringBuilder result2 = new StringBuilder(degree() * 8);
                for (int degree = degree(); degree >= 0; degree--) {
                    int coefficient = coefficientAt(degree);
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            result2.append(" - ");
                            coefficient = -coefficient;
                        } else if (result2.length() > 0) {
                            result2.append(" + ");
                        }
                        if (degree == 0 || coefficient != 1) {
                            result2.append(coefficient);
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                result2.append('x');
                            } else {
                                result2.append("x^");
                                result2.append(degree);
                            }
                        }
                    }
                }
                return result2.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Turns each non-null entity into a MeasureRecord and inserts it through the MedicalRecordDao
     * in source. The frame, flags, statistics and the nine code lists belong to the whole call, so
     * every record written by one call gets the same values for them.
     */
    public final void saveRecords(Context context, ArrayList<RowSeries> entities, Frame frame,
                            HashMap preferences, boolean isDemo,
                            List<Integer> codes1, List<Integer> codes2,
                            List<Integer> codes3, List<Integer> codes4,
                            List<Integer> codes5, List<Integer> codes6,
                            List<Integer> codes7, List<Integer> codes8,
                            List<Integer> codes9,
                            int isAf,
                            int ppisIhb,
                            double sigQuality,
                            int beatCount,
                            double meanInterval,
                            double intervalStdDev) {
        // Walks the list from the last entry to the first, so rows are inserted in reverse list
        // order; null entries are skipped.
        for (int i = entities.size() - 1; i >= 0; i--) {
            RowSeries entity = entities.get(i);
            if (entity == null) {
                continue;
            }
            MeasureRecord measureRecord = new MeasureRecord();
            // frame.version is stored as the meter profile id; updateLastImport uses the same
            // value as the profile row's _id.
            measureRecord.meterProfileId = frame.version;
            // If format throws StringIndexOutOfBoundsException, rawData stays unset and the record
            // is still saved.
            try {
                measureRecord.rawData = entity.format();
            } catch (StringIndexOutOfBoundsException e) {
            }
            measureRecord.recStatus = 0;

            // Only DatedSeries and BloodPressureRecord entities get a type, datetime and values;
            // any other RowSeries keeps the MeasureRecord defaults for those but still gets the
            // shared fields and is inserted.
            if (entity instanceof DatedSeries) {
                DatedSeries datedSeries = (DatedSeries) entity;
                measureRecord.datetime = datedSeries.timestamp.getTime();
                // DatedSeries rows are type 1 and carry their level in value1; value2 and value3
                // are set to zero.
                measureRecord.type = 1;
                measureRecord.value1 = datedSeries.level;
                measureRecord.value2 = 0.0;
                measureRecord.value3 = 0.0;
                measureRecord.value4 = i_2.limitScore(datedSeries.limit);

                // EAT_TIME 0.5 gives index 1, 1.0 gives 2, and any other value gives 3; the
                // comparisons use exact float equality.
                float eatTime = (Float) PreferenceStore.getPreference(context, "EAT_TIME", Defaults.eatTime);
                int eat_index = 3;
                if (eatTime == 0.5f) {
                    eat_index = 1;
                } else if (eatTime == 1.0f) {
                    eat_index = 2;
                }

                long time = measureRecord.datetime;

                // eat_slot holds {flag, slot} for the meal period the reading falls in
                int[] eat_slot = null;
                // A limit of 4 skips the time-of-day windows and stores {-1, -1}.
                if (datedSeries.limit == 4) {
                    eat_slot = new int[]{-1, -1};
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(time);
                    // Time of day in milliseconds from hour and minute only, with seconds dropped:
                    // 07:30 gives (7 * 60 + 30) * 60000 = 27,000,000.
                    long timestamp = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60000L;
                    // ValueFormatter.toMillis turns the five preference strings into millisecond
                    // values, which are compared with that time of day.
                    long up = ValueFormatter.toMillis((String) preferences.get("GET_UP_TIME"));
                    long breakfast = ValueFormatter.toMillis((String) preferences.get("BREAKFAST_TIME"));
                    long lunch = ValueFormatter.toMillis((String) preferences.get("LUNCH_TIME"));
                    long dinner = ValueFormatter.toMillis((String) preferences.get("DINNER_TIME"));
                    long sleep = ValueFormatter.toMillis((String) preferences.get("SLEEP_TIME"));
                    // Night window: up to and including the get-up time, or from one minute after
                    // sleep time onward. A reading at exactly 00:00 has timestamp 0 and fails the
                    // first part, because that part requires timestamp > 0.
                    if ((timestamp > 0 && timestamp <= up) || timestamp >= sleep + 60000L) {
                        eat_slot = new int[2];
                        // An ordinalOf result other than 0, 1 or 2 leaves eat_slot as {0, 0} in this
                        // and every later branch, so flag and slot are stored as 0.
                        int eattype = FeatureFlags.ordinalOf(datedSeries.limit);
                        switch (eattype) {
                            case 0: {
                                eat_slot[0] = 3;
                                eat_slot[1] = 9;
                                break;
                            }
                            case 1: {
                                eat_slot[0] = 1;
                                eat_slot[1] = 2;
                                break;
                            }
                            case 2: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 3;
                                break;
                            }
                        }
                    }

                    // hours after a meal, as configured by the eat time preference
                    float hoursAfterMeal = i_2.hoursAfterMeal(eat_index);

                    // Windows are tested in order, and the first match wins because each later
                    // test also requires eat_slot to be null. Offsets are hoursAfterMeal hours
                    // times 3,600,000 ms, so if it were 2 this window would run from just after
                    // get-up time to breakfast plus 7,200,000 ms.
                    if (eat_slot == null && (timestamp > up && timestamp <= (long) (hoursAfterMeal * 3.6E06F + breakfast))) {
                        eat_slot = new int[2];
                        int eattype = FeatureFlags.ordinalOf(datedSeries.limit);
                        switch (eattype) {
                            case 0:
                            case 1: {
                                eat_slot[0] = 1;
                                eat_slot[1] = 2;
                                break;
                            }
                            case 2: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 3;
                                break;
                            }
                        }
                    }

                    // Between the end of the after-breakfast window and one hour (3,600,000 ms)
                    // before lunch, ordinals 0 and 2 give {2, 3} and ordinal 1 gives {1, 2}.
                    if (eat_slot == null && (timestamp > (long) (hoursAfterMeal * 3.6E06F + breakfast) && timestamp <= lunch - 3600000L)) {
                        eat_slot = new int[2];
                        int eattype = FeatureFlags.ordinalOf(datedSeries.limit);
                        switch (eattype) {
                            case 0: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 3;
                                break;
                            }
                            case 1: {
                                eat_slot[0] = 1;
                                eat_slot[1] = 2;
                                break;
                            }
                            case 2: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 3;
                                break;
                            }
                        }
                    }
                    // From one hour before lunch to the end of the after-lunch period, slot 4 goes
                    // to ordinals 0 and 1 and slot 5 to ordinal 2. Example: a reading 30 minutes
                    // before lunch with ordinal 0, when no earlier window matched, gets {1, 4},
                    // and the slot switch later stores flag 1.
                    if (eat_slot == null && (timestamp > lunch - 3600000L && timestamp <= (long) (hoursAfterMeal * 3.6E06F + lunch))) {
                        eat_slot = new int[2];
                        int eattype = FeatureFlags.ordinalOf(datedSeries.limit);
                        switch (eattype) {
                            case 0:
                            case 1: {
                                eat_slot[0] = 1;
                                eat_slot[1] = 4;
                                break;
                            }
                            case 2: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 5;
                                break;
                            }
                        }
                    }
                    // Between the after-lunch period and one hour before dinner the pairs use
                    // slots 4 and 5, with ordinal 0 getting {2, 5}.
                    if (eat_slot == null && (timestamp > (long) (hoursAfterMeal * 3.6E06F + lunch) && timestamp <= dinner - 3600000L)) {
                        eat_slot = new int[2];
                        int eattype = FeatureFlags.ordinalOf(datedSeries.limit);
                        switch (eattype) {
                            case 0: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 5;
                                break;
                            }
                            case 1: {
                                eat_slot[0] = 1;
                                eat_slot[1] = 4;
                                break;
                            }
                            case 2: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 5;
                                break;
                            }
                        }
                    }
                    // From one hour before dinner to the end of the after-dinner period the pairs
                    // use slots 6 and 7.
                    if (eat_slot == null && (timestamp > dinner - 3600000L && timestamp <= (long) (hoursAfterMeal * 3.6E06F + dinner))) {
                        eat_slot = new int[2];
                        int eattype = FeatureFlags.ordinalOf(datedSeries.limit);
                        switch (eattype) {
                            case 0:
                            case 1: {
                                eat_slot[0] = 1;
                                eat_slot[1] = 6;
                                break;
                            }
                            case 2: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 7;
                                break;
                            }
                        }
                    }

                    // After the after-dinner period until one hour before sleep time, ordinals 0
                    // and 2 give {2, 7} and ordinal 1 gives {1, 6}.
                    if (eat_slot == null && (timestamp > (long) (hoursAfterMeal * 3.6E06F + dinner) && timestamp <= sleep - 3600000L)) {
                        eat_slot = new int[2];
                        int eattype = FeatureFlags.ordinalOf(datedSeries.limit);
                        switch (eattype) {
                            case 0: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 7;
                                break;
                            }
                            case 1: {
                                eat_slot[0] = 1;
                                eat_slot[1] = 6;
                                break;
                            }
                            case 2: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 7;
                                break;
                            }
                        }
                    }
                    // In the last hour before sleep, ordinal 0 gives {4, 8}; this is the only path
                    // to slot 8 and so to flag 3.
                    if (eat_slot == null && (timestamp > sleep - 3600000L && timestamp <= sleep)) {
                        eat_slot = new int[2];
                        int eattype = FeatureFlags.ordinalOf(datedSeries.limit);
                        switch (eattype) {
                            case 0: {
                                eat_slot[0] = 4;
                                eat_slot[1] = 8;
                                break;
                            }
                            case 1: {
                                eat_slot[0] = 1;
                                eat_slot[1] = 6;
                                break;
                            }
                            case 2: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 7;
                                break;
                            }
                        }
                    }
                    // A time no window matched, for instance one after sleep time but less than a
                    // minute after it, takes the same pairs as the night branch.
                    if (eat_slot == null) {
                        eat_slot = new int[2];
                        int eattype = FeatureFlags.ordinalOf(datedSeries.limit);
                        switch (eattype) {
                            case 0: {
                                eat_slot[0] = 3;
                                eat_slot[1] = 9;
                                break;
                            }
                            case 1: {
                                eat_slot[0] = 1;
                                eat_slot[1] = 2;
                                break;
                            }
                            case 2: {
                                eat_slot[0] = 2;
                                eat_slot[1] = 3;
                                break;
                            }
                        }
                    }
                }

                measureRecord.value5 = eat_slot[0];
                measureRecord.measureSlot = eat_slot[1];
                int second = eat_slot[1];

                // The flag is derived again from the slot. Slots 2, 4 and 6 give 1, slots 3, 5 and
                // 7 give 2, slot 8 gives 3 and slot 9 gives 4. The first element of eat_slot
                // survives only for other slots, such as -1 when limit is 4, or 0 when ordinalOf
                // returned something outside 0 to 2. For example, a night reading with ordinalOf 0
                // gets {3, 9} and ends with flag 4.
                switch (second) {
                    case 2:
                    case 4:
                    case 6: {
                        measureRecord.value5 = 1;
                        break;
                    }
                    case 3:
                    case 5:
                    case 7: {
                        measureRecord.value5 = 2;
                        break;
                    }
                    case 8: {
                        measureRecord.value5 = 3;
                        break;
                    }
                    case 9: {
                        measureRecord.value5 = 4;
                        break;
                    }
                }

            } else if (entity instanceof BloodPressureRecord) {
                // BloodPressureRecord rows are type 2, the type that getLatestRecord and
                // getRecords query.
                measureRecord.datetime = ((BloodPressureRecord) entity).date.getTime();
                measureRecord.type = 2;
                measureRecord.value1 = ((BloodPressureRecord) entity).systolic;
                measureRecord.value2 = ((BloodPressureRecord) entity).diastolic;
                measureRecord.value3 = ((BloodPressureRecord) entity).pulse;

                // Score codes by category: category 3 with pulse at least 110 gives 1.0 and at
                // most 50 gives 2.0, while a pulse in between leaves value4 unset; categories 2
                // and 4 give 3.0 and category 5 gives 4.0. Example: category 3 with pulse 120
                // gives 1.0.
                if (((BloodPressureRecord) entity).category == 3) {
                    if (((BloodPressureRecord) entity).pulse >= 110.0d) {
                        measureRecord.value4 = 1.0d;
                    } else if (((BloodPressureRecord) entity).pulse <= 50.0d) {
                        measureRecord.value4 = 2.0d;
                    }
                } else if (((BloodPressureRecord) entity).category == 4) {
                    measureRecord.value4 = 3.0d;
                } else if (((BloodPressureRecord) entity).category == 5) {
                    measureRecord.value4 = 4.0d;
                } else if (((BloodPressureRecord) entity).category == 2) {
                    measureRecord.value4 = 3.0d;
                }
                measureRecord.value5 = ((BloodPressureRecord) entity).average ? 1 : 0;
            }
            // isDemo is stored as 1 or 0, which countRecords matches against its isdemo argument.
            measureRecord.isDemo = isDemo ? 1 : 0;
            measureRecord.isAf = isAf;
            measureRecord.ppisIhb = ppisIhb;
            // The statistics are saved as strings through String.valueOf, the form the readers
            // parse back with Integer.valueOf and Double.valueOf.
            measureRecord.sigQuality = String.valueOf(sigQuality);
            measureRecord.ppNum = String.valueOf(beatCount);
            measureRecord.ppMean = String.valueOf(meanInterval);
            measureRecord.ppStd = String.valueOf(intervalStdDev);

            // These overrides apply to both entity kinds and run after the score chosen above.
            // When ppisIhb and isAf are both nonzero, isAf wins with score 4.
            if (ppisIhb != 0) {
                measureRecord.value4 = 3.0d;
                Log.e("1121 setValue4=", "3");
            }
            if (isAf != 0) {
                measureRecord.value4 = 4.0d;
                Log.e("1121 setValue4=", "4");
            }

            // isMorning is 1 exactly when ValueFormatter.isMorning returns true for the record's
            // timestamp.
            measureRecord.isMorning = ValueFormatter
                    .isMorning(context, measureRecord.datetime) ? 1 : 0;

            // Joins codes1 with commas and removes the trailing comma, so [12, 7, 30] gives
            // "12,7,30". An empty list gives an empty string and a null list leaves snList unset;
            // the readers treat both as no data.
            StringBuffer codes1stringBuilder = new StringBuffer();
            if (null != codes1) {
                for (int code : codes1) {
                    codes1stringBuilder.append(code + ",");
                }
                if (codes1stringBuilder.length() > 0) {
                    codes1stringBuilder.deleteCharAt(codes1stringBuilder.length() - 1);
                }
                measureRecord.snList = codes1stringBuilder.toString();
            }

            // The other eight lists are joined the same way: codes2 into peakList, codes3 into
            // trendData, codes4 into pointWave, codes5 into sn4bList, codes6 into pointDc, codes7
            // into pointAd, codes8 into sn4cList and codes9 into rrpointList.
            StringBuffer codes2stringBuilder = new StringBuffer();
            if (null != codes2) {
                for (int code : codes2) {
                    codes2stringBuilder.append(code + ",");
                }
                if (codes2stringBuilder.length() > 0) {
                    codes2stringBuilder.deleteCharAt(codes2stringBuilder.length() - 1);
                }
                measureRecord.peakList = codes2stringBuilder.toString();
            }

            StringBuffer codes3stringBuilder = new StringBuffer();
            if (null != codes3) {
                for (int code : codes3) {
                    codes3stringBuilder.append(code + ",");
                }
                if (codes3stringBuilder.length() > 0) {
                    codes3stringBuilder.deleteCharAt(codes3stringBuilder.length() - 1);
                }
                measureRecord.trendData = codes3stringBuilder.toString();
            }

            StringBuffer codes4stringBuilder = new StringBuffer();
            if (null != codes4) {
                for (int code : codes4) {
                    codes4stringBuilder.append(code + ",");
                }
                if (codes4stringBuilder.length() > 0) {
                    codes4stringBuilder.deleteCharAt(codes4stringBuilder.length() - 1);
                }
                measureRecord.pointWave = codes4stringBuilder.toString();
            }

            StringBuffer codes5stringBuilder = new StringBuffer();
            if (null != codes5) {
                for (int code : codes5) {
                    codes5stringBuilder.append(code + ",");
                }
                if (codes5stringBuilder.length() > 0) {
                    codes5stringBuilder.deleteCharAt(codes5stringBuilder.length() - 1);
                }
                measureRecord.sn4bList = codes5stringBuilder.toString();
            }

            StringBuffer codes6stringBuilder = new StringBuffer();
            if (null != codes6) {
                for (int code : codes6) {
                    codes6stringBuilder.append(code + ",");
                }
                if (codes6stringBuilder.length() > 0) {
                    codes6stringBuilder.deleteCharAt(codes6stringBuilder.length() - 1);
                }
                measureRecord.pointDc = codes6stringBuilder.toString();
            }

            StringBuffer codes7stringBuilder = new StringBuffer();
            if (null != codes7) {
                for (int code : codes7) {
                    codes7stringBuilder.append(code + ",");
                }
                if (codes7stringBuilder.length() > 0) {
                    codes7stringBuilder.deleteCharAt(codes7stringBuilder.length() - 1);
                }
                measureRecord.pointAd = codes7stringBuilder.toString();
            }

            StringBuffer codes8stringBuilder = new StringBuffer();
            if (null != codes8) {
                for (int code : codes8) {
                    codes8stringBuilder.append(code + ",");
                }
                if (codes8stringBuilder.length() > 0) {
                    codes8stringBuilder.deleteCharAt(codes8stringBuilder.length() - 1);
                }
                measureRecord.sn4cList = codes8stringBuilder.toString();
            }
            StringBuffer codes9stringBuilder = new StringBuffer();
            if (null != codes9) {
                for (int code : codes9) {
                    codes9stringBuilder.append(code + ",");
                }
                if (codes9stringBuilder.length() > 0) {
                    codes9stringBuilder.deleteCharAt(codes9stringBuilder.length() - 1);
                }
                measureRecord.rrpointList = codes9stringBuilder.toString();
            }

            ((MedicalRecordDao) this.source).insertRecord(measureRecord);
        }
    }

    /**
     * Fills the country lists once: if source already has entries it returns at once, and
     * synchronized stops two callers from both filling them. Each entry pairs a country string
     * with one number or a two-number range between 0 and 958; some strings, such as US/CA, JP and
     * PE, appear more than once.
     */
    public final synchronized void initCountryCodes() {
        if (!((List<int[]>) this.source).isEmpty()) {
            return;
        }
        addEntry("US/CA", new int[]{0, 19});
        addEntry("US", new int[]{30, 39});
        addEntry("US/CA", new int[]{60, 139});
        addEntry("FR", new int[]{300, 379});
        addEntry("BG", new int[]{380});
        addEntry("SI", new int[]{383});
        addEntry("HR", new int[]{385});
        addEntry("BA", new int[]{387});
        addEntry("DE", new int[]{400, 440});
        addEntry("JP", new int[]{450, 459});
        addEntry("RU", new int[]{460, 469});
        addEntry("TW", new int[]{471});
        addEntry("EE", new int[]{474});
        addEntry("LV", new int[]{475});
        addEntry("AZ", new int[]{476});
        addEntry("LT", new int[]{477});
        addEntry("UZ", new int[]{478});
        addEntry("LK", new int[]{479});
        addEntry("PH", new int[]{480});
        addEntry("BY", new int[]{481});
        addEntry("UA", new int[]{482});
        addEntry("MD", new int[]{484});
        addEntry("AM", new int[]{485});
        addEntry("GE", new int[]{486});
        addEntry("KZ", new int[]{487});
        addEntry("HK", new int[]{489});
        addEntry("JP", new int[]{490, 499});
        addEntry("GB", new int[]{500, 509});
        addEntry("GR", new int[]{520});
        addEntry("LB", new int[]{528});
        addEntry("CY", new int[]{529});
        addEntry("MK", new int[]{531});
        addEntry("MT", new int[]{535});
        addEntry("IE", new int[]{539});
        addEntry("BE/LU", new int[]{540, 549});
        addEntry("PT", new int[]{560});
        addEntry("IS", new int[]{569});
        addEntry("DK", new int[]{570, 579});
        addEntry("PL", new int[]{590});
        addEntry("RO", new int[]{594});
        addEntry("HU", new int[]{599});
        addEntry("ZA", new int[]{600, 601});
        addEntry("GH", new int[]{603});
        addEntry("BH", new int[]{608});
        addEntry("MU", new int[]{609});
        addEntry("MA", new int[]{611});
        addEntry("DZ", new int[]{613});
        addEntry("KE", new int[]{616});
        addEntry("CI", new int[]{618});
        addEntry("TN", new int[]{619});
        addEntry("SY", new int[]{621});
        addEntry("EG", new int[]{622});
        addEntry("LY", new int[]{624});
        addEntry("JO", new int[]{625});
        addEntry("IR", new int[]{626});
        addEntry("KW", new int[]{627});
        addEntry("SA", new int[]{628});
        addEntry("AE", new int[]{629});
        addEntry("FI", new int[]{640, 649});
        addEntry("CN", new int[]{690, 695});
        addEntry("NO", new int[]{700, 709});
        addEntry("IL", new int[]{729});
        addEntry("SE", new int[]{730, 739});
        addEntry("GT", new int[]{740});
        addEntry("SV", new int[]{741});
        addEntry("HN", new int[]{742});
        addEntry("NI", new int[]{743});
        addEntry("CR", new int[]{744});
        addEntry("PA", new int[]{745});
        addEntry("DO", new int[]{746});
        addEntry("MX", new int[]{750});
        addEntry("CA", new int[]{754, 755});
        addEntry("VE", new int[]{759});
        addEntry("CH", new int[]{760, 769});
        addEntry("CO", new int[]{770});
        addEntry("UY", new int[]{773});
        addEntry("PE", new int[]{775});
        addEntry("BO", new int[]{777});
        addEntry("AR", new int[]{779});
        addEntry("CL", new int[]{780});
        addEntry("PY", new int[]{784});
        addEntry("PE", new int[]{785});
        addEntry("EC", new int[]{786});
        addEntry("BR", new int[]{789, 790});
        addEntry("IT", new int[]{800, 839});
        addEntry("ES", new int[]{840, 849});
        addEntry("CU", new int[]{850});
        addEntry("SK", new int[]{858});
        addEntry("CZ", new int[]{859});
        addEntry("YU", new int[]{860});
        addEntry("MN", new int[]{865});
        addEntry("KP", new int[]{867});
        addEntry("TR", new int[]{868, 869});
        addEntry("NL", new int[]{870, 879});
        addEntry("KR", new int[]{880});
        addEntry("TH", new int[]{885});
        addEntry("SG", new int[]{888});
        addEntry("IN", new int[]{890});
        addEntry("VN", new int[]{893});
        addEntry("PK", new int[]{896});
        addEntry("ID", new int[]{899});
        addEntry("AT", new int[]{900, 919});
        addEntry("AU", new int[]{930, 939});
        addEntry("NZ", new int[]{940, 949});
        addEntry("MY", new int[]{955});
        addEntry("MO", new int[]{958});
    }

    /**
     * Inserts a meter profile only when queryProfiles finds none for mac and the extension string,
     * so repeating a call with the same pair adds nothing. An extension of -1 stores device_mac as
     * mac alone; otherwise it is mac, an underscore and the extension, as in "00:11_2".
     */
    public final void insertDevice(String mac, int deviceExtension, String deviceType, String deviceId) {
        String deviceExtensionString = deviceExtension != -1 ? String.valueOf(deviceExtension) : "";
        if (((MeterProfileDao) this.data).queryProfiles(mac, deviceExtensionString).size() == 0) {
            Frame frame = new Frame();
            frame.name = deviceType;
            frame.mime = deviceId;
            frame.path = mac + (deviceExtensionString.length() > 0 ? "_" : "") + deviceExtensionString;
            frame.size = deviceExtension;
            BarcodeBuilder dao = (MeterProfileDao) this.data;
            HashMap values = new HashMap<>();
            values.put("device_id", frame.mime);
            values.put("device_mac", frame.path);
            values.put("device_type", frame.name);
            // device_extension keeps the raw int, -1 included.
            values.put("device_extension", frame.size);
            values.put("last_import", frame.data);
            // insertOrThrow writes into the table named by dao.source and throws SQLException if
            // the insert fails, instead of returning -1.
            ContentValues contentValues = BarcodeBuilder.toContentValues(values);
            ((SQLiteDatabase) dao.handle).insertOrThrow((String) dao.source, null, contentValues);
        }
    }

    /**
     * A polynomial is zero when its leading coefficient is zero, which the stripping constructors
     * leave only for {0}; both branches test the same thing.
     */
    public final boolean isZero() {
        boolean result;
        switch (this.kind) {
            case RecordManager.KIND_POLYNOMIAL:
                result = ((int[]) this.data)[0] == 0;
                break;
            default:
                result = ((int[]) this.data)[0] == 0;
                break;
        }
        return result;
    }

    /**
     * Scales a kind 3 polynomial by a field element: 0 gives the field's zero polynomial, 1
     * returns this same instance, and any other value multiplies each coefficient in the
     * GaloisField before the constructor strips leading zeros.
     */
    public final RecordManager multiplyGF(int scalar) {
        if (scalar == 0) {
            return ((GaloisField) this.source).zero;
        }
        if (scalar == 1) {
            return this;
        }
        int size = ((int[]) this.data).length;
        int[] product = new int[size];
        for (int i = 0; i < size; i++) {
            product[i] = ((GaloisField) this.source).multiply(((int[]) this.data)[i], scalar);
        }
        return new RecordManager(((GaloisField) this.source), product);
    }

    /**
     * The ModulusField version of multiplyGF: 0 gives the field's zero polynomial, 1 returns this
     * instance, and other scalars multiply each coefficient through ModulusField.multiply.
     */
    public final RecordManager multiplyModulus(int scalar) {
        if (scalar == 0) {
            return ((ModulusField) this.source).zero;
        }
        if (scalar == 1) {
            return this;
        }
        int size = ((int[]) this.data).length;
        int[] product = new int[size];
        for (int i = 0; i < size; i++) {
            product[i] = ((ModulusField) this.source).multiply(((int[]) this.data)[i], scalar);
        }
        return new RecordManager(((ModulusField) this.source), product);
    }
}
