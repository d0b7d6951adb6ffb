/*
 * Delivers the outcome of a home panel's background send. As a result callback with kind 0, it
 * clears the panel's input and toasts the reply's message; as an error callback with kind 1, it
 * toasts the failure. Any other kind throws.
 */
package app.launcher;

import org.json.JSONObject;
import tasks.ErrorCallback;
import tasks.ResultCallback;

// The ends of a PanelTask: 0 shows the reply on the panel, 1 shows the failure.
public final class PanelCallback implements ResultCallback, ErrorCallback {
    public final HomePanel panel;
    public final int kind;

    public PanelCallback(HomePanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 0:
                panel.input.setText("");
                // The result must be a JSONObject; a reply without a message field shows the
                // default text.
                panel.home.showToast(((JSONObject) result).optString("message", "发出去了"));
                break;
            default:
                throw new IllegalStateException("PanelCallback " + kind + " is not a result callback");
        }
    }

    @Override
    public final void onError(String message, Exception error) {
        switch (kind) {
            case 1:
                panel.home.showToast("没发出去：" + message);
                break;
            default:
                throw new IllegalStateException("PanelCallback " + kind + " is not an error callback");
        }
    }
}
