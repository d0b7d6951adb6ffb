package core;

import org.json.JSONObject;

import app.Shortcuts;
import tasks.BackgroundCall;
import tasks.BatchAction;
import tasks.ErrorCallback;
import tasks.ResultCallback;

/**
 * The steps of a QR login: 0 asks the server for a ticket, later for the ticket's status
 * (background), 1 shows the QR and polls until confirmed or expired (main thread), 2 reports a
 * failure (main thread).
 */
public final class QrLoginStep implements BackgroundCall, ResultCallback, ErrorCallback {
    public final QrLoginTask task;
    /**
     * Selects the role: 0 background call, 1 result, 2 error; calling a method for another role
     * throws.
     */
    public final int kind;

    public QrLoginStep(QrLoginTask task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public Object run() throws Exception {
        switch (kind) {
            case 0:
                if (task.ticket == null) {
                    // A non-null body makes this a POST that creates a ticket; with a ticket,
                    // later calls GET its status.
                    return Server.call("/login/qr", null, new JSONObject());
                }
                return Server.call("/login/qr/status?ticket=" + task.ticket, null, null);
            default:
                throw new IllegalStateException("QrLoginStep " + kind + " is not a background step");
        }
    }

    @Override
    public void accept(Object result) {
        switch (kind) {
            case 1: {
                // Checked first, so a cancelled attempt neither changes the ticket nor schedules
                // another poll.
                if (task.cancelled || task.listener == null) {
                    return;
                }
                JSONObject reply = (JSONObject) result;
                String status = reply.optString("status");
                // A reply with qr_url is a fresh ticket; it falls through to the poll below, so
                // polling starts right after the QR shows.
                if (reply.has("qr_url")) {
                    task.ticket = reply.optString("ticket");
                    task.qr = Shortcuts.qr(reply.optString("qr_url"), 480);
                    task.listener.onStatus(task.qr, "用微信扫一扫，在手机上确认登录");
                } else if ("confirmed".equals(status)) {
                    // The account is stored before onLoggedIn, so the listener already sees the
                    // signed-in state.
                    task.account.update(reply.optJSONObject("account"), reply.optString("token"));
                    task.listener.onLoggedIn();
                    return;
                } else if ("expired".equals(status)) {
                    // Returns without posting, so an expired ticket stops polling.
                    task.listener.onExpired("二维码过期了，点「换一张」");
                    return;
                }
                // Still waiting: ask again in 2 s; the answer comes back to this step.
                task.handler.postDelayed(() -> BatchAction.run(new QrLoginStep(task, 0), this,
                        new QrLoginStep(task, 2)), 2000L);
                return;
            }
            default:
                throw new IllegalStateException("QrLoginStep " + kind + " is not a result step");
        }
    }

    @Override
    public void onError(String message, Exception error) {
        switch (kind) {
            case 2:
                // A cancelled attempt has been replaced or left; its failure is nobody's news.
                if (task.cancelled || task.listener == null) {
                    return;
                }
                task.listener.onStatus(null, "拿不到二维码：" + message);
                return;
            default:
                throw new IllegalStateException("QrLoginStep " + kind + " is not an error step");
        }
    }
}
