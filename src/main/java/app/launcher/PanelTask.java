/*
 * Runs a home panel's background request: kind 0 posts the typed input as the "text" field, with
 * the account token, to the server's feedback endpoint and returns the reply.
 */
package app.launcher;

import core.Server;
import org.json.JSONObject;
import tasks.BackgroundCall;

// Background work of a home panel; kind 0 sends the typed text with the account token.
public final class PanelTask implements BackgroundCall {
    public final HomePanel panel;
    public final String input;
    public final String token;
    public final int kind;

    public PanelTask(HomePanel panel, String input, String token, int kind) {
        this.panel = panel;
        this.input = input;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public final Object run() throws Exception {
        switch (kind) {
            case 0:
                return Server.call("/feedback", token, new JSONObject().put("text", input));
            default:
                // Any other kind throws, so the call fails instead of returning nothing.
                throw new IllegalStateException("PanelTask " + kind);
        }
    }
}
