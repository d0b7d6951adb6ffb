package app.layout.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import app.media.DeviceInfo;
import membership.BasePage;

/**
 * Buttons of the floating-map slot when no floating map is installed; kind selects which.
 */
public final class ContextClickListener implements View.OnClickListener {
    /**
     * Only 3, 4 and 5 do anything; any other kind makes a click do nothing.
     */
    public final int kind;
    public final Context context;

    public ContextClickListener(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // 装好了，去指定: the settings page whose 自定义悬浮地图 row names the floating map app.
            case 3:
                BasePage.open(context, "more");
                break;
            // 下载悬浮地图: the same link as the floating-map slot's own download label.
            case 4:
                DeviceInfo.openUrl(context, "https://files.example/s/0000000000");
                break;
            // 怎么装: the install help.
            case 5:
                // The button has no listener, so it only closes the dialog.
                new AlertDialog.Builder(context).setTitle("怎么装悬浮地图")
                        .setMessage("1. 点「下载悬浮地图」，下载「高德地图车机版 悬浮版」或「百度地图 悬浮版」的安装包\n"
                                + "2. 打开安装包装上；车机不让装时，先在系统设置里允许「安装未知应用」\n"
                                + "3. 回到桌面，这一格就是地图。装的是别的悬浮改版，点「装好了，去指定」指定它")
                        .setPositiveButton("知道了", null).show();
                break;
        }
    }
}
