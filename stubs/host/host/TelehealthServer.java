// Stands in for the telehealth site the app uploads readings to (the *.example sites of
// AppConstants, or a custom URL): an HTTP server on 127.0.0.1, on a port the test picks (0 = any
// free one), that takes POST /telehealth/upload with the app's JSON body {"gateway_id",
// "gateway_type", "device_type", "device_id", "records": [{"record_id", "measured_at", ...}]} and
// answers {"code": "0000", "message", "results": [{"record_id", "data_sys_id"}]}. Each data_sys_id
// is computed from the request ("SYS-" + the first 12 hex digits of SHA-1 over
// gateway_id|device_id|record_id|measured_at). A gateway or meter it has not been told to map gets
// code "2002"; an encrypted (non-JSON) body gets HTTP 415. It can be set to fail with HTTP 500 or
// with a 200 whose body is not JSON. The app is pointed at it through the TELEHEALTH_URL setting
// (url()).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TelehealthServer implements HttpHandler {
    public static final String PATH = "/telehealth/upload";

    public final HttpServer server;
    public final Set<String> mappedGateways = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> mappedDevices = Collections.synchronizedSet(new HashSet<String>());
    /** Every record_id received with code "0000", in order. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());
    /** null, "500" or "unreadable". */
    public volatile String fault;

    public TelehealthServer(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext(PATH, this);
        this.server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void mapGateway(String gatewayId) {
        mappedGateways.add(gatewayId);
    }

    /** A meter without a profile is sent with device_id null, mapped as "null". */
    public void mapDevice(String deviceId) {
        mappedDevices.add(deviceId);
    }

    public void stop() {
        server.stop(0);
    }

    public static String dataSysId(String gatewayId, String deviceId, int recordId, long measuredAt) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    (gatewayId + "|" + deviceId + "|" + recordId + "|" + measuredAt).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return "SYS-" + hex.substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String request = read(exchange.getRequestBody());
        int status = 200;
        String reply;
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            reply = "POST only";
        } else if ("500".equals(fault)) {
            status = 500;
            reply = "internal error";
        } else if ("unreadable".equals(fault)) {
            reply = "<html>not json</html>";
        } else if (!contentType.startsWith("application/json")) {
            status = 415;
            reply = "only plain JSON bodies are understood";
        } else {
            try {
                reply = answer(new JSONObject(request)).toString();
            } catch (JSONException e) {
                status = 400;
                reply = "bad JSON: " + e.getMessage();
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && fault == null ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public JSONObject answer(JSONObject request) throws JSONException {
        String gatewayId = request.optString("gateway_id");
        String deviceId = request.isNull("device_id") ? "null" : request.getString("device_id");
        JSONObject reply = new JSONObject();
        if (!mappedGateways.contains(gatewayId) || !mappedDevices.contains(deviceId)) {
            reply.put("code", "2002");
            reply.put("message", "gateway " + gatewayId + " or device " + deviceId + " is not mapped");
            return reply;
        }
        JSONArray records = request.getJSONArray("records");
        JSONArray results = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            int recordId = record.getInt("record_id");
            JSONObject result = new JSONObject();
            result.put("record_id", recordId);
            result.put("data_sys_id", dataSysId(gatewayId, deviceId, recordId, record.getLong("measured_at")));
            results.put(result);
            received.add(recordId);
        }
        reply.put("code", "0000");
        reply.put("message", results.length() + " records accepted");
        reply.put("results", results);
        return reply;
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
