package core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import tasks.ApiException;

/**
 * The app's own server. Its base address is this one setting; the start command and the tests
 * point it at the loopback stand-in.
 */
public final class Server {
    /**
     * Volatile, so a change is seen by calls already on background threads.
     */
    public static volatile String baseUrl = "https://desk.example";

    private Server() {
    }

    /**
     * One JSON call, made on a background thread. A null body means GET, otherwise POST. The token
     * goes in a header when there is one. A reply that is not 2xx throws an ApiException with the
     * server's "error" text, so the page can show it as it is.
     */
    public static JSONObject call(String path, String token, JSONObject body) throws Exception {
        // The path is appended as given, so it must begin with "/".
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // 10 s to connect and 15 s per read; a timeout throws instead of returning.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        // Without a token no Authorization header is sent, as the QR login calls do.
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the body is read from
            // getErrorStream, which may be null.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream is = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int n; (n = is.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                    text = buf.toString("UTF-8");
                }
            }
            // An empty body becomes {}; a body that is not JSON throws here, before the status
            // check, even for an error reply.
            JSONObject reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // Anything outside 200–299, 3xx included, throws.
            if (code / 100 != 2) {
                throw new ApiException(reply.optString("error", "服务器出错（" + code + "）"));
            }
            return reply;
        } finally {
            // Runs on every path, including the throws above.
            conn.disconnect();
        }
    }
}
