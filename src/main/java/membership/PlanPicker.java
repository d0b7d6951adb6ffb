package membership;

import android.content.Context;
import android.widget.LinearLayout;

// The row of plan chips in the purchase dialog; a tapped plan goes to listener.
public final class PlanPicker {
    public final PlanSelected listener;
    public final LinearLayout root;

    public PlanPicker(Context context, PlanSelected listener) {
        this.listener = listener;
        this.root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
    }
}
