/*
 * LinearLayout parameters for the float hint card, built from width and height only.
 */
package floatmap;

import android.widget.LinearLayout;

/**
 * Layout params for FloatHintView.
 */
public final class FloatMapLayoutParams extends LinearLayout.LayoutParams {

    public FloatMapLayoutParams(int width, int height) {
        super(width, height);
    }
}
