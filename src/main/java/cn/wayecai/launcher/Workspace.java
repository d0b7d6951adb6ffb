package cn.wayecai.launcher;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;

import app.launcher2.ItemInfo;
import app.launcher2.LauncherLayouts;
import app.launcher2.LauncherState;
import app.layout.editor.ActionClickListener;
import app.layout.editor.ItemHolder;
import panel.ActionUtils;
import ui.UiFactory;

// The home screen's desktop: one row per slot of the current layout, then the dock. As a Runnable
// it is one of the store's views, redrawn after each saved change.
public final class Workspace extends LinearLayout implements Runnable {
    public final HomeActivity home;

    public Workspace(HomeActivity home) {
        super(home);
        this.home = home;
        setOrientation(VERTICAL);
        setBackgroundColor(UiFactory.backgroundColor);
        int pad = UiFactory.dp(home, 24.0F);
        setPadding(pad, pad, pad, pad);
    }

    public final LauncherState currentState() {
        return home.stateStore.state();
    }

    @Override
    public final void run() {
        show();
    }

    // Rebuilt from the state each time, so it always shows what is saved.
    public final void show() {
        removeAllViews();
        addView(UiFactory.boldText(home, "野菜桌面", 22.0F, UiFactory.textPrimary));
        LauncherState st = currentState();
        for (int i : LauncherLayouts.collectSlotIndices(st)) {
            addTiles(addRow((i + 1) + " 号格：" + title(st.slots[i])), st.slots[i]);
        }
        StringBuilder dock = new StringBuilder("Dock：");
        for (String pkg : st.dockSlots()) {
            dock.append(pkg.isEmpty() ? "空" : label(pkg)).append("  ");
        }
        addRow(dock.toString().trim());
    }

    public final TextView addRow(String text) {
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.topMargin = UiFactory.dp(home, 10.0F);
        TextView row = UiFactory.text(home, text, 16.0F, UiFactory.textPrimary);
        addView(row, lp);
        return row;
    }

    // A tap on the cell goes through the tap gate; its tools show their tiles below it.
    public final void addTiles(TextView row, ItemInfo item) {
        if (item == null) return;
        ItemHolder holder = new ItemHolder(home, item);
        home.tapGate.offer(item.key, holder, item.isApp() && ActionUtils.launchIntent(home, item.packageName) != null);
        row.setOnClickListener(new ActionClickListener(1, holder, home.tapGate));
        for (String tool : item.isTool() ? Collections.singletonList(item.toolName) : item.toolNames) {
            View tile = ActionUtils.toolView(home, tool);
            if (tile != null) addView(tile);
        }
    }

    public final String title(ItemInfo item) {
        if (item == null || item.isEmpty()) return "空";
        if (item.isApp()) return label(item.packageName);
        if (item.isTool()) return item.toolName;
        return "组合：" + String.join("、", item.toolNames);
    }

    public final String label(String pkg) {
        return YecaiApp.instance.repository.getLabel(pkg).toString();
    }
}
