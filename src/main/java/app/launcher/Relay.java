package app.launcher;

import membership.PageCallback;
import tasks.ErrorCallback;

// Hands a background failure on to the callback that also gets the result.
public final class Relay implements ErrorCallback {
    public final PageCallback target;
    public final int kind;

    public Relay(PageCallback target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onError(String message, Exception error) {
        // Only kind 15 passes the error on; any other kind ignores it.
        switch (kind) {
            case 15:
                target.onError(message, error);
                break;
        }
    }
}
