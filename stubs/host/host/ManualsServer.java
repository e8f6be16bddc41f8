// Stands in for the manuals host (www.manuals.example) that the PDF manual screen asks for the
// manual of the device language: an HTTP server on 127.0.0.1 that answers
// GET /app/faq/<lang>/tutorial/android/app_usermanual_<lang>.pdf with a one-page PDF for the
// languages it is given and 404 for every other path. The app keeps its manuals URL; a run points
// the host at this server by making it the HTTP proxy (http.proxyHost/http.proxyPort), so the
// request line carries the full URL and the path is read from it.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public final class ManualsServer implements HttpHandler {
    public static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    public final List<String> languages;
    public final HttpServer server;

    public ManualsServer(String... languages) throws IOException {
        this.languages = Arrays.asList(languages);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's HTTP connections at this server, as their proxy. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        // "", "app", "faq", lang, "tutorial", "android", "app_usermanual_<lang>.pdf"
        boolean found = parts.length == 7 && path.startsWith("/app/faq/") && parts[4].equals("tutorial")
                && parts[5].equals("android") && parts[6].equals("app_usermanual_" + parts[3] + ".pdf")
                && languages.contains(parts[3]);
        byte[] body = found ? PDF.getBytes(StandardCharsets.ISO_8859_1) : "not found".getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", found ? "application/pdf" : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
