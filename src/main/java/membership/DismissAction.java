package membership;

import android.content.DialogInterface;

import core.PurchaseSession;

// Closing the purchase dialog (kind 0) ends its session, so the payment polling stops.
public final class DismissAction implements DialogInterface.OnDismissListener {
    public final PurchaseSession session;
    public final int kind;

    public DismissAction(PurchaseSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                session.end();
                break;
        }
    }
}
