package core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.QrStatusListener;

/**
 * One WeChat QR-login attempt. Its steps poll on handler and report to listener; once cancelled
 * they stop reporting, so a stale attempt cannot overwrite a newer one.
 */
public final class QrLoginTask {
    public final AccountState account;
    /**
     * Main looper: polls are posted and results handled on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so a cancel from one thread is seen by the next step on another.
     */
    public volatile boolean cancelled;
    public QrStatusListener listener;
    // The server's ticket for this attempt (null until it answers) and its QR image.
    public String ticket;
    public Bitmap qr;

    public QrLoginTask(AccountState account) {
        this.account = account;
    }
}
