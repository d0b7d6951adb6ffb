package app.launcher;

import android.app.AlertDialog;

import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.YecaiApp;
import floatmap.FloatMapManager;
import membership.RunnableClickListener;
import ui.ChoiceListLayout;

// The home screen's long-press menu for one app.
public final class HomeMenu {
    public final HomeActivity activity;

    public HomeMenu(HomeActivity activity) {
        this.activity = activity;
    }

    // Opens the menu for pkg; onDone runs once the menu has done its job.
    public final void openFor(String pkg, Runnable onDone) {
        String label = YecaiApp.instance.repository.getLabel(pkg).toString();
        ChoiceListLayout list = new ChoiceListLayout(activity);
        // holder[0] refills the list, so a chosen row shows its mark at once.
        Runnable[] holder = new Runnable[1];
        // Stored in holder before run(), because the TaskRunnable reruns itself through holder[0].
        holder[0] = new TaskRunnable(this, list, holder, 0);
        holder[0].run();
        AlertDialog.Builder b = activity.dialogs.newBuilder().setTitle(label).setMessage("打开方式").setView(list)
                .setPositiveButton("加到 Dock", new RunnableClickListener(
                        new TaskRunnable(this, activity.stateStore.state(), pkg, 1), 0))
                .setNegativeButton("关闭", null);
        // Only a map app can be the one that navigation uses.
        if (FloatMapManager.isAllowedPackage(pkg)) {
            b.setNeutralButton("导航用它", new RunnableClickListener(new TaskRunnable(this, pkg, label, 2), 0));
        }
        // onDone goes to show and is not run here.
        activity.dialogs.show(b, onDone);
    }
}
