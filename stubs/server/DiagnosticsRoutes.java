// Stand-in for the server's diagnostics inbox: keeps the key diagnostics reports that the «录键诊断»
// page sends (their text and the account token) and says they arrived.
package server;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DiagnosticsRoutes {
    /** Each report received: {"text", "token"}. */
    public static final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private DiagnosticsRoutes() {
    }

    public static void register(AppServer server) {
        server.route("POST", "/diagnostics/keys", r -> {
            received.add(new JSONObject().put("text", r.body.optString("text", "")).put("token", String.valueOf(r.token)));
            return new JSONObject().put("message", "收到了");
        });
    }
}
