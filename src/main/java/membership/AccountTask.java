/*
 * Runs MembershipPage's server requests in the background, each sent with the account token. It
 * also records a failed invite fetch in MembershipPage's static fields and redraws the page.
 */
package membership;

import core.Server;
import tasks.BackgroundCall;
import tasks.ErrorCallback;

/**
 * Server calls of MembershipPage (kinds 0 invite info, 2 may still bind a code, 3 plans and
 * prices, 4 coupon and notice) and the error of the invite fetch (kind 1).
 */
public final class AccountTask implements BackgroundCall, ErrorCallback {
    public final MembershipPage page;
    public final int kind;

    public AccountTask(MembershipPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final Object run() throws Exception {
        // The token is read on every run, before the kind is checked.
        String token = page.account.getString("token");
        switch (kind) {
            case 0:
                return Server.call("/invite", token, null);
            case 2:
                // Kind 2 keeps only the can_bind flag of the /invite reply; optBoolean gives false
                // when the key is missing.
                return Server.call("/invite", token, null).optBoolean("can_bind");
            case 3:
                return Server.call("/plans", token, null);
            case 4:
                return Server.call("/notice", token, null);
            // An unknown kind throws instead of returning null.
            default:
                throw new IllegalStateException("AccountTask kind " + kind);
        }
    }

    @Override
    public final void onError(String message, Exception error) {
        // Only kind 1 records anything; errors for other kinds leave page state unchanged and do
        // not redraw.
        switch (kind) {
            case 1:
                // Setting the error and clearing the loading flag before refresh() lets the redraw
                // show the failure text.
                MembershipPage.inviteError = "读不到邀请信息：" + message;
                MembershipPage.inviteLoading = false;
                page.refresh();
                break;
        }
    }
}
