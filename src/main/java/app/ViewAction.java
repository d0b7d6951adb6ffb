package app;

import android.view.View;

import tasks.ResultCallback;

// Result ends that change one view.
public final class ViewAction implements ResultCallback {
    public final View view;
    public final int kind;

    public ViewAction(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 5:
                // Only an explicit yes shows the invite box; anything else leaves it hidden.
                if (Boolean.TRUE.equals(result)) {
                    // Nothing here hides the view, so a later false or null leaves a box that is
                    // already shown visible.
                    view.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
