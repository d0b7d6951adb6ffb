package core;

import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * One purchase attempt inside the purchase dialog: the order, its pay QR and the payment polling.
 * Closing the dialog ends it. Only the server's answer may mark the order paid.
 */
public final class PurchaseSession {
    public final AccountState account;
    // Payment polls are posted here, so ending the session drops them all at once.
    public final Handler handler = new Handler(Looper.getMainLooper());
    // The optional friend's code; it goes with the order (set once the prices are in).
    public EditText inviteInput;
    /**
     * Volatile: written on the background thread, read on the main thread.
     */
    public volatile String orderId;
    public volatile boolean ended;

    public PurchaseSession(AccountState account) {
        this.account = account;
    }

    // Background: a new order for plan; the answer holds its order_id and pay_url.
    public JSONObject createOrder(String plan, String inviteCode) throws Exception {
        JSONObject body = new JSONObject().put("plan", plan);
        // inviteCode must not be null; an empty code sends no invite_code field.
        if (!inviteCode.isEmpty()) {
            body.put("invite_code", inviteCode);
        }
        JSONObject order = Server.call("/orders", account.getString("token"), body);
        // getString throws when order_id is missing, and then orderId keeps its old value.
        orderId = order.getString("order_id");
        return order;
    }

    // Background: whether the server counts the order as paid.
    public boolean isPaid(String id) throws Exception {
        // A reply without "paid" counts as not paid.
        return Server.call("/orders/status?id=" + id, account.getString("token"), null).optBoolean("paid");
    }

    public void end() {
        // The flag is set first; removeCallbacksAndMessages drops only queued polls, not one
        // already running.
        ended = true;
        handler.removeCallbacksAndMessages(null);
    }
}
