package membership;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.layout.editor.ActionClickListener;
import app.layout.editor.MenuItem;
import app.layout.editor.Refreshable;
import floatmap.FloatMapManager;
import ui.UiFactory;

import java.util.ArrayList;

// The dialogs of one screen (home or a settings page); it remembers the open one so it can close it.
public final class Dialogs {
    public final Context context;
    public AlertDialog current;

    public Dialogs(Context context) {
        this.context = context;
    }

    public final AlertDialog.Builder newBuilder() {
        return new AlertDialog.Builder(context);
    }

    // A dialog around content, with a cancel button.
    public final void showCustom(String title, String message, View content) {
        show(newBuilder().setTitle(title).setMessage(message).setView(content).setNegativeButton("取消", null), null);
    }

    // A dialog of choices; each runs its action, and most close the dialog first.
    public final void showChoices(String title, String message, ArrayList<MenuItem> items) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = UiFactory.dp(context, 20.0F);
        list.setPadding(pad, 0, pad, 0);
        for (MenuItem item : items) {
            TextView row = UiFactory.text(context, item.label, 16.0F, UiFactory.textPrimary);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes, 0, 0, 0);
            row.setCompoundDrawablePadding(UiFactory.dp(context, 12.0F));
            row.setPadding(0, pad / 2, 0, pad / 2);
            // ActionClickListener 0: the dialog is closed first, so an action that opens another stays open.
            row.setOnClickListener(new ActionClickListener(0, (Refreshable) () -> {
                if (item.closeOnRun) close();
            }, item));
            list.addView(row);
        }
        show(newBuilder().setTitle(title).setMessage(message).setView(list).setNegativeButton("取消", null), null);
    }

    public final void close() {
        if (current != null) {
            current.dismiss();
            current = null;
        }
    }

    // onDone, if any, runs once the dialog is gone.
    public final void show(AlertDialog.Builder builder, Runnable onDone) {
        close();
        // The floating map is another app's window above ours: it stays away while a dialog is open.
        FloatMapManager map = FloatMapManager.getInstance(context);
        map.updateHold(true);
        current = builder.setOnDismissListener(d -> {
            map.updateHold(false);
            if (onDone != null) onDone.run();
        }).show();
    }
}
