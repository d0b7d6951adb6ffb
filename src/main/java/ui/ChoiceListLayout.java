package ui;

import android.content.Context;
import android.widget.LinearLayout;

// A vertical list of option rows that is emptied and refilled whenever the choice changes.
public class ChoiceListLayout extends LinearLayout {
    public ChoiceListLayout(Context context) {
        super(context);
        // Vertical, so each option row added goes below the previous one.
        setOrientation(VERTICAL);
    }
}
