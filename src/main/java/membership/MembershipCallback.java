package membership;

import tasks.ErrorCallback;

// Errors of the membership page's background calls; kind 6 shows the server's message.
public final class MembershipCallback implements ErrorCallback {
    public final MembershipPage owner;
    public final int kind;

    public MembershipCallback(MembershipPage owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onError(String message, Exception error) {
        // Only kind 6 reacts; an error for any other kind is dropped without a word.
        switch (kind) {
            case 6:
                owner.toast(message);
                break;
        }
    }
}
