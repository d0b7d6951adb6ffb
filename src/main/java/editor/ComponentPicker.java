package editor;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog for picking one component; its OK button passes {@link #selected} on.
 */
public final class ComponentPicker extends Dialog {
    /** Null until the user taps an item. */
    public ComponentItem selected;

    public ComponentPicker(Context context) {
        super(context);
    }
}
