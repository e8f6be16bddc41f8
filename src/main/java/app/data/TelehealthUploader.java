/*
 * Builds one JSON upload per meter from the records queryRecordsWithDevice returns and posts them
 * in turn. upload groups the records by device type and id in first-seen order, takes the key of
 * the enabled site whose URL matches, then posts each group and writes each returned data_sys_id
 * back before reporting progress. post encrypts when a key is given, performs the HTTP exchange
 * and turns any failure into ApiException; read drains a response stream. An exception from any
 * post leaves earlier groups already marked and later ones unsent.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data2.MedicalRecordDao;
import app.exception.ApiException;
import app.model.Attachment;
import app.upload.UploadError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends the readings not yet synced to the telehealth site, one POST per meter, and marks each
 * record the site accepts with the id it returns. Progress goes to the upload handler as states 1
 * (started), 2 (a meter done), 3 (all done) and 5 (nothing to send).
 *
 * The wire format is this app's choice: a JSON body with the gateway, the meter and its records;
 * the reply {"code", "message", "results": [{"record_id", "data_sys_id"}]}, where code "0000" is
 * success and "2002" means the gateway or meter is not mapped on the site. Sites whose row asks for
 * encryption get the body AES-encrypted with the row's key and Base64-encoded (chosen here).
 */
public final class TelehealthUploader {
    public final MedicalRecordDao recordTable;
    public final MedicalRecordDao configTable;
    /**
     * The meters ("device_type|device_id") uploaded in the current run.
     */
    public ArrayList<String> uploadedDevices;

    public TelehealthUploader(SQLiteDatabase database) {
        this.recordTable = new MedicalRecordDao(database, 0);
        this.configTable = new MedicalRecordDao(database, 3);
    }

    /**
     * A blank URL is unknown, one that is not a web URL invalid.
     */
    public static UploadError validateUrl(java.util.HashMap params) {
        String url = String.valueOf(params.get("TELEHEALTH_URL"));
        // String.valueOf turns a missing entry into the text "null", which is not blank, so a
        // missing URL skips this test and goes on to the pattern check.
        if (TextUtils.isEmpty(url.trim())) {
            return UploadError.UnknownURL;
        }
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            return UploadError.InvalidURL;
        }
        return UploadError.NoError;
    }

    public void upload(java.util.HashMap params, Handler handler, boolean demo, Context context) throws IOException, JSONException, GeneralSecurityException {
        this.uploadedDevices = new ArrayList<String>();
        ArrayList records = this.recordTable.queryRecordsWithDevice("", demo);
        // An empty result sends state 5 alone; states 1, 2 and 3 are not sent.
        if (records.size() == 0) {
            handler.sendEmptyMessage(5);
            return;
        }
        handler.sendEmptyMessage(1);
        // LinkedHashMap keeps first-seen order, so meters are posted in the order their first
        // record appears.
        LinkedHashMap<String, ArrayList<Object[]>> devices = new LinkedHashMap<String, ArrayList<Object[]>>();
        for (Object row : records) {
            Object[] record = (Object[]) row;
            // Type "BP" and id "A1" give the key "BP|A1"; a null part becomes the text "null", so
            // records without a device type still group together.
            String device = record[9] + "|" + record[10];
            if (!devices.containsKey(device)) {
                devices.put(device, new ArrayList<Object[]>());
            }
            devices.get(device).add(record);
        }
        String url = String.valueOf(params.get("TELEHEALTH_URL"));
        byte[] key = null;
        for (Object row : (ArrayList) params.get("TELE_HEALTH_SYSTEM_URL")) {
            Attachment site = (Attachment) row;
            // The last enabled site whose URL matches, ignoring case, wins; with no match the key
            // stays null and the body goes out plain.
            if (url.equalsIgnoreCase(site.value) && site.enabled) {
                key = site.content;
            }
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        // One formatter per call, used only on this thread; it formats in the default time zone,
        // the same zone tz_offset_min reports.
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        int done = 0;
        for (String device : devices.keySet()) {
            ArrayList<Object[]> deviceRecords = devices.get(device);
            JSONObject body = new JSONObject();
            body.put("gateway_id", params.get("GATEWAY_ID"));
            body.put("gateway_type", params.get("GATEWAY_TYPE"));
            // Every record in a group shares [9] and [10], so the first one speaks for all;
            // JSONObject.NULL is needed because put with a null value removes the key instead of
            // storing null.
            body.put("device_type", deviceRecords.get(0)[9] == null ? JSONObject.NULL : deviceRecords.get(0)[9]);
            body.put("device_id", deviceRecords.get(0)[10] == null ? JSONObject.NULL : deviceRecords.get(0)[10]);
            JSONArray items = new JSONArray();
            for (Object[] record : deviceRecords) {
                // The cast needs record[2] to be a non-null Long; an Integer or null there throws.
                long measuredAt = (Long) record[2];
                JSONObject item = new JSONObject();
                item.put("record_id", record[0]);
                item.put("type", record[1]);
                item.put("measured_at", measuredAt);
                item.put("measured_local", localFormat.format(measuredAt));
                // getOffset at the reading's own instant includes daylight time then; an offset of
                // +2 h gives 7200000 / 60000 = 120.
                item.put("tz_offset_min", TimeZone.getDefault().getOffset(measuredAt) / 60000);
                item.put("systolic", record[3]);
                item.put("diastolic", record[4]);
                item.put("pulse", record[5]);
                item.put("unit", "mmHg");
                item.put("irregular", record[6]);
                item.put("average", record[7]);
                item.put("data_sys_id", record[12] == null ? "" : record[12]);
                items.put(item);
            }
            body.put("records", items);
            JSONObject reply = post(url, body.toString(), key);
            JSONArray results = reply.optJSONArray("results");
            // A reply without results marks nothing but still counts the meter as uploaded. done
            // runs across all meters, so each state-2 message carries a running total against the
            // overall count, e.g. 3 of 10 after a first meter with three accepted records.
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                // getInt and getString throw JSONException on a missing field, ending the upload
                // after the records already marked.
                this.recordTable.markRecordSynced(result.getInt("record_id"), result.getString("data_sys_id"));
                done++;
            }
            this.uploadedDevices.add(device);
            Message message = handler.obtainMessage(2);
            Bundle data = new Bundle();
            data.putInt("UPLOAD_RECORDS", done);
            data.putInt("UPLOAD_RECORD_SIZE", records.size());
            message.setData(data);
            message.sendToTarget();
        }
        // State 3 is sent only when every group has posted without an exception.
        handler.sendEmptyMessage(3);
    }

    /**
     * An HTTP status other than 200, a body that is not JSON or a code other than "0000" ends in
     * an ApiException with the status, the code and the text.
     */
    public static JSONObject post(String url, String body, byte[] key) throws IOException, GeneralSecurityException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String contentType = "application/json; charset=utf-8";
        // The key must be 16, 24 or 32 bytes or init throws InvalidKeyException; padding always
        // adds at least one byte, so a 100-byte body becomes 112 bytes of ciphertext and 152
        // Base64 characters.
        if (key != null) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            bytes = Base64.getEncoder().encode(cipher.doFinal(bytes));
            contentType = "application/octet-stream";
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Connect and read each wait at most 15 s, so a stalled site fails with a timeout
            // IOException instead of hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            // Closing the stream completes the request body before getResponseCode waits for the
            // reply.
            out.close();
            int status = connection.getResponseCode();
            // For a non-200 status the body comes from getErrorStream, which may be null; read
            // then returns "".
            String text = read(status == 200 ? connection.getInputStream() : connection.getErrorStream());
            if (status != 200) {
                throw new ApiException(status, "", text);
            }
            JSONObject reply;
            try {
                reply = new JSONObject(text);
            } catch (JSONException e) {
                throw new ApiException(status, "", text);
            }
            String code = reply.optString("code");
            // A missing code reads as "" through optString and so also fails.
            if (!code.equals("0000")) {
                throw new ApiException(status, code, reply.optString("message"));
            }
            return reply;
        } finally {
            // Runs on every path, including the throws above.
            connection.disconnect();
        }
    }

    public static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Only n bytes of each 4 KB chunk are kept, so a short last read adds no stale bytes;
        // decoding once at the end keeps UTF-8 characters split across chunks whole.
        for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
