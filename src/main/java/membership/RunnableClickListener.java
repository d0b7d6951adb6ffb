/*
 * Adapts a Runnable to a dialog button listener, running the action on each click.
 */
package membership;

import android.content.DialogInterface;

public final class RunnableClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both branches run the same action, so kind never changes behaviour, and the dialog and
        // pressed button are not read.
        switch (this.kind) {
            case 0:
                this.action.run();
                break;
            default:
                this.action.run();
                break;
        }
    }
}
