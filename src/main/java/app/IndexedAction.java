package app;

import android.util.Log;

import membership.MembershipPage;
import tasks.ErrorCallback;

// Error ends of the membership page's fetches; they touch only the page's static caches.
public final class IndexedAction implements ErrorCallback {
    public final int kind;

    public IndexedAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onError(String message, Exception error) {
        // Kinds other than 28 and 29 ignore the error. Neither branch rethrows, so the failure
        // never reaches the caller.
        switch (kind) {
            case 28:
                // The invite box simply stays hidden; the failure is only worth a log line.
                Log.w("Membership", "邀请码检查失败: " + message);
                break;
            case 29:
                // Clearing the flag lets the next build try the notices again.
                MembershipPage.noticeLoading = false;
                break;
        }
    }
}
