package app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import membership.MembershipPage;

// Buttons of the account section; kind 2 is 退出登录, which asks first.
public final class LogoutClick implements View.OnClickListener, DialogInterface.OnClickListener {
    public final MembershipPage page;
    public final boolean floatingMap;
    public final int kind;

    public LogoutClick(MembershipPage page, boolean floatingMap, int kind) {
        this.page = page;
        this.floatingMap = floatingMap;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Only kind 2 opens the dialog; a click with any other kind does nothing.
        switch (kind) {
            case 2:
                // Without picture-in-picture the floating map is free, so logging out costs nothing there.
                new AlertDialog.Builder(page.activity)
                        .setTitle("退出登录？")
                        .setMessage(floatingMap ? "退出后会员功能停用，悬浮地图照常能用。"
                                : "退出后会员功能停用，画中画只能开 1 个。")
                        .setPositiveButton("退出", this)
                        .setNegativeButton("取消", null).show();
                break;
        }
    }

    // The confirm button: forget the session on this device and rebuild the page.
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // clear() drops every key in these preferences. apply() updates the in-memory values at
        // once, so the refresh already sees them empty.
        page.account.prefs.edit().clear().apply();
        page.refresh();
    }
}
