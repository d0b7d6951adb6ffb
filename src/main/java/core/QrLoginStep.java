package core;

import org.json.JSONObject;

import tasks.BackgroundCall;
import tasks.ErrorCallback;
import tasks.ResultCallback;

/**
 * The steps of a QR login: 0 asks the server for a ticket (background), 1 shows its QR and polls
 * (main thread), 2 reports a failure (main thread).
 */
public final class QrLoginStep implements BackgroundCall, ResultCallback, ErrorCallback {
    public final QrLoginTask task;
    public final int kind;

    public QrLoginStep(QrLoginTask task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public Object run() throws Exception {
        switch (kind) {
            case 0:
                return Server.call("/login/qr", null, new JSONObject());
            default:
                throw new IllegalStateException("QrLoginStep " + kind + " is not a background step");
        }
    }

    @Override
    public void accept(Object result) {
        switch (kind) {
            case 1:
                throw new UnsupportedOperationException("unfinished");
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
