/*
 * Shows a dialog listing the installed apps by display name and passes the tapped entry's package
 * name to onPick. Cancelling the dialog calls nothing.
 */
package membership;

import app.media.AppEntry;

import java.util.ArrayList;
import java.util.function.Consumer;

// The installed-app picker shown over a settings page; it hands back the picked package.
public final class AppPickerDialog {
    private AppPickerDialog() {
    }

    public static void show(BasePage page, String title, Consumer<String> onPick) {
        // The click handler indexes this one snapshot, so a label's position and the app it picks
        // always match.
        ArrayList<AppEntry> apps = page.appRepository.getAppsSnapshot();
        String[] labels = new String[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            // String.valueOf turns a null name into the text "null" instead of failing.
            labels[i] = String.valueOf(apps.get(i).displayName);
        }
        page.dialogs.newBuilder().setTitle(title)
                .setItems(labels, (dialog, which) -> onPick.accept(apps.get(which).packageName))
                .setNegativeButton("取消", null).show();
    }
}
