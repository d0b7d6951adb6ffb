package app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import membership.LayoutBuilder;
import ui.UiFactory;

// Layout shortcuts for the settings pages.
public final class Shortcuts {
    private Shortcuts() {
    }

    // A text view is also centred inside its own box, so wrapped lines stay centred.
    public static LinearLayout.LayoutParams centeredParams(View v, int gravity, int width, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.gravity = gravity;
        if (v instanceof TextView) {
            ((TextView) v).setGravity(gravity);
        }
        return lp;
    }

    // Puts trailing at the end of row and returns the params the caller adds the row with.
    public static LinearLayout.LayoutParams addTrailing(LayoutBuilder b, int topDp, LinearLayout row, View trailing, int gapDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = UiFactory.dp(row.getContext(), gapDp);
        row.addView(trailing, lp);
        return b.topMargin(topDp);
    }

    public static LinearLayout linear(int orientation, Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(orientation);
        return l;
    }
}
