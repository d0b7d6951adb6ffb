// Stand-in for the server's feedback inbox: keeps what the home screen's drawer panel sends
// (its text and the account token) and thanks the sender.
package server;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FeedbackRoutes {
    /** Each message received: {"text", "token"}. */
    public static final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private FeedbackRoutes() {
    }

    public static void register(AppServer server) {
        server.route("POST", "/feedback", r -> {
            received.add(new JSONObject().put("text", r.body.optString("text", "")).put("token", String.valueOf(r.token)));
            return new JSONObject().put("message", "收到了，谢谢");
        });
    }
}
