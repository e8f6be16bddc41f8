/*
 * Uploads stored readings to a TelehealthServer run inside the test. TelehealthUploader sends one
 * request per meter profile, and each accepted record is marked synced with the data_sys_id the
 * server returned, so a later run sends nothing again. The tests check URL validation, the request
 * order and the handler's message sequence, and how a refused code, an HTTP 500 and an unreadable
 * answer each surface as an ApiException. Handler messages are collected by idling the main looper
 * after every upload.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.config.AppConstants;
import app.exception.ApiException;
import app.model.MeasureRecord;
import app.upload.UploadError;
import app.util.DatabaseHelper;

import host.AppHost;
import host.TelehealthServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J32: readings go to the telehealth site (the stand-in on 127.0.0.1), per meter, each once. */
@RunWith(RobolectricTestRunner.class)
public class TelehealthUploadTest {
    /**
     * The gateway id that setUp registers on the server and that every request sends.
     */
    private static final String GATEWAY = "1122334455667788";

    private Context context;
    private SQLiteDatabase db;
    private TelehealthServer server;
    private TelehealthUploader uploader;
    /**
     * Holds the what value of each handler message, in the order they are handled.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Messages are handled only when the test idles the main looper, which upload() always does.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            states.add(msg.what);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        uploader = new TelehealthUploader(db);
        server = new TelehealthServer(0);
        // Port 0 on TelehealthServer's constructor, and only this gateway is registered.
        server.mapGateway(GATEWAY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int meter(String type, String serial) {
        ContentValues values = new ContentValues();
        values.put("device_type", type);
        values.put("device_id", serial);
        // The MAC ends with the serial's last two characters, for example "01" for SN0001, which
        // keeps device_mac unique between the meters of one test.
        values.put("device_mac", "00:11:22:33:44:" + serial.substring(serial.length() - 2));
        return (int) db.insertOrThrow("meter_profile", null, values);
    }

    private void reading(int meter, long time, int sys, int dia, int pulse) {
        MeasureRecord record = DataLayerTest.reading(time, sys, dia, pulse, 0);
        record.meterProfileId = meter;
        uploader.recordTable.insertRecord(record);
    }

    private String syncedId(int id) {
        Cursor cursor = db.rawQuery("SELECT rec_status, data_sys_id FROM medical_record WHERE _id = ?", new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        // A record counts as synced only when rec_status is 1, and its id is returned only then;
        // otherwise null.
        String result = cursor.getInt(0) == 1 ? cursor.getString(1) : null;
        cursor.close();
        return result;
    }

    private HashMap<String, Object> params(String url) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("TELEHEALTH_URL", url);
        params.put("GATEWAY_ID", GATEWAY);
        params.put("GATEWAY_TYPE", "TDLink");
        // The site list is read from the database on every call.
        params.put("TELE_HEALTH_SYSTEM_URL", uploader.configTable.queryTeleHealthUrls());
        return params;
    }

    private void upload() throws Exception {
        try {
            uploader.upload(params(server.url()), handler, false, context);
        } finally {
            // Idles even when upload throws, so the messages posted before the failure still reach
            // states.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void urlChecks() {
        assertEquals(UploadError.UnknownURL, TelehealthUploader.validateUrl(params("")));
        assertEquals(UploadError.UnknownURL, TelehealthUploader.validateUrl(params("   ")));
        // The host localhost is refused, and text that is not a URL is refused too.
        assertEquals(UploadError.InvalidURL, TelehealthUploader.validateUrl(params("http://localhost:8080/telehealth/upload")));
        assertEquals(UploadError.InvalidURL, TelehealthUploader.validateUrl(params("telehealth site")));
        assertEquals(UploadError.NoError, TelehealthUploader.validateUrl(params(server.url())));
        assertEquals(UploadError.NoError, TelehealthUploader.validateUrl(params(AppConstants.siteUrls[0])));
    }

    @Test
    public void uploadMarksEachAcceptedRecordSyncedAndSendsItOnce() throws Exception {
        int first = meter("3128", "SN0001");
        int second = meter("3261", "SN0002");
        server.mapDevice("SN0001");
        server.mapDevice("SN0002");
        reading(first, 1700000000000L, 120, 80, 70);
        reading(second, 1700000600000L, 135, 85, 66);
        reading(first, 1700001200000L, 118, 76, 72);

        upload();

        // One request per meter: the first meter's two readings, then the second's.
        assertEquals(Arrays.asList(1, 3, 2), server.received);
        // The handler sees 1, then 2 twice, then 3.
        assertEquals(Arrays.asList(1, 2, 2, 3), states);
        assertEquals(Arrays.asList("3128|SN0001", "3261|SN0002"), uploader.uploadedDevices);
        // Each synced id is the server's value for gateway, serial, record id and time.
        assertEquals(TelehealthServer.dataSysId(GATEWAY, "SN0001", 1, 1700000000000L), syncedId(1));
        assertEquals(TelehealthServer.dataSysId(GATEWAY, "SN0002", 2, 1700000600000L), syncedId(2));
        assertEquals(TelehealthServer.dataSysId(GATEWAY, "SN0001", 3, 1700001200000L), syncedId(3));

        // A second run finds nothing left to send.
        states.clear();
        upload();
        // With every record synced, the only message is 5, and the server receives no further
        // record.
        assertEquals(Arrays.asList(5), states);
        assertEquals(Arrays.asList(1, 3, 2), server.received);
    }

    @Test
    public void refusedUploadsCarryStatusAndCode() throws Exception {
        int mapped = meter("3128", "SN0001");
        int unmapped = meter("3128", "SN0009");
        server.mapDevice("SN0001");
        reading(mapped, 1700000000000L, 120, 80, 70);
        reading(unmapped, 1700000600000L, 135, 85, 66);

        // The mapped meter goes through; the unmapped one gets "2002" and stays unsent.
        ApiException refused = uploadFails();
        // The HTTP status is 200, and the refusal is carried in resultCode.
        assertEquals(200, refused.code);
        assertEquals("2002", refused.resultCode);
        assertEquals(1, uploader.uploadedDevices.size());
        assertEquals(TelehealthServer.dataSysId(GATEWAY, "SN0001", 1, 1700000000000L), syncedId(1));
        assertNull(syncedId(2));

        server.fault = "500";
        // The remaining record is retried, and a 500 answer means no device is recorded as
        // uploaded.
        ApiException serverError = uploadFails();
        assertEquals(500, serverError.code);
        assertEquals(0, uploader.uploadedDevices.size());

        server.fault = "unreadable";
        ApiException unreadable = uploadFails();
        assertEquals(200, unreadable.code);
        // An answer that cannot be parsed gives an empty resultCode under status 200, and the
        // record stays unsent.
        assertEquals("", unreadable.resultCode);
        assertNull(syncedId(2));
    }

    private ApiException uploadFails() throws Exception {
        // Returns the ApiException that upload() throws, and fails the test when upload() returns
        // normally.
        try {
            upload();
        } catch (ApiException e) {
            return e;
        }
        fail("the upload went through");
        return null;
    }
}
