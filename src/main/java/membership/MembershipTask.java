package membership;

import org.json.JSONObject;

import core.Server;
import tasks.BackgroundCall;
import tasks.ResultCallback;

/**
 * Binding a friend's invite code: kind 1 sends code to the server, kind 3 is its result and says
 * text, then reloads the invite info so the bound code shows.
 */
public final class MembershipTask implements BackgroundCall, ResultCallback {
    public final MembershipPage owner;
    public final String text;
    public final int kind;

    /**
     * text is the invite code to send for kind 1 and the message to show for kind 3.
     */
    public MembershipTask(MembershipPage owner, String text, int kind) {
        this.owner = owner;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final Object run() throws Exception {
        switch (kind) {
            case 1:
                // getString throws when the account holds no token, so a logged-out bind fails
                // instead of being sent.
                return Server.call("/invite/bind", owner.account.getString("token"), new JSONObject().put("code", text));
            default:
                // Only kind 1 runs in the background; any other kind fails the call.
                throw new IllegalStateException("MembershipTask kind " + kind);
        }
    }

    @Override
    public final void accept(Object result) {
        // Only kind 3 handles a result; other kinds ignore it.
        switch (kind) {
            case 3:
                owner.toast(text);
                owner.loadInvite();
                owner.refresh();
                break;
        }
    }
}
