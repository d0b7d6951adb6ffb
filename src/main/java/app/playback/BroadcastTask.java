package app.playback;

import android.content.Context;
import android.content.Intent;

/**
 * Sends a music app's play broadcast again. Kind 2 is the resend while a session exists, kinds 0
 * and 1 the two resends after launching the app; all three send the same intent.
 */
public final class BroadcastTask implements Runnable {
    public final Context context;
    public final Intent intent;
    public final int kind;

    public BroadcastTask(Context context, Intent intent, int kind) {
        this.context = context;
        this.intent = intent;
        this.kind = kind;
    }

    @Override
    public void run() {
        // All three kinds send the one intent; kind only tells which resend is running.
        switch (kind) {
            case 0:
            case 1:
            case 2:
                context.sendBroadcast(intent);
                break;
            // An unknown kind throws rather than being dropped without a trace.
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
