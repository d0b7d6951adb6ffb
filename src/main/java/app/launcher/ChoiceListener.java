package app.launcher;

import android.content.DialogInterface;

// Dialog buttons of the settings pages: 1 picks an app's default window, 2 deletes a downloaded font.
public final class ChoiceListener implements DialogInterface.OnClickListener {
    public final Object page;
    public final Object a;
    public final Object b;
    public final int kind;

    public ChoiceListener(Object page, Object a, Object b, int kind) {
        this.page = page;
        this.a = a;
        this.b = b;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1:
                throw new UnsupportedOperationException("unfinished");
            case 2:
                throw new UnsupportedOperationException("unfinished");
        }
    }
}
