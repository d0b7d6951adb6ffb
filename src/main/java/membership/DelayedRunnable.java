package membership;

import android.view.View;

// A button that runs action (kind 6) after the tap is drawn, so the press feedback shows first.
public final class DelayedRunnable implements View.OnClickListener {
    public final Runnable action;
    public final int kind;

    public DelayedRunnable(Runnable action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 6:
                // post queues the action behind the current work, so the pressed state draws
                // before it runs. Other kinds do nothing.
                view.post(action);
                break;
        }
    }
}
