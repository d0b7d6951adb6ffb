/*
 * Writes a background fetch's result into MembershipPage's static invite or notice fields,
 * together with the account id it belongs to and the time it loaded, then redraws the page so the
 * new values show.
 */
package membership;

import android.os.SystemClock;

import org.json.JSONObject;

import tasks.ResultCallback;

// Stores a fetched answer in MembershipPage's per-account cache (kind 0 invite, 2 coupon and notice).
public final class AccountFetch implements ResultCallback {
    public final MembershipPage page;
    public final String userId;
    public final int kind;

    public AccountFetch(MembershipPage page, String userId, int kind) {
        this.page = page;
        this.userId = userId;
        this.kind = kind;
    }

    @Override
    public final void accept(Object result) {
        // Kinds other than 0 and 2 change nothing and do not redraw.
        switch (kind) {
            case 0:
                // The cast expects a JSONObject result; anything else throws ClassCastException
                // before any field changes.
                MembershipPage.inviteInfo = (JSONObject) result;
                MembershipPage.inviteUserId = userId;
                // elapsedRealtime is a monotonic clock, so changing the wall clock does not move
                // this stamp.
                MembershipPage.inviteLoadedAt = SystemClock.elapsedRealtime();
                MembershipPage.inviteLoading = false;
                MembershipPage.inviteError = null;
                // The fields are set before refresh() so that the redraw reads the finished state.
                page.refresh();
                break;
            case 2:
                MembershipPage.noticeInfo = (JSONObject) result;
                MembershipPage.noticeUserId = userId;
                MembershipPage.noticeLoadedAt = SystemClock.elapsedRealtime();
                MembershipPage.noticeLoading = false;
                page.refresh();
                break;
        }
    }
}
