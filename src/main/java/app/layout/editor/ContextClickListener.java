package app.layout.editor;

import android.content.Context;
import android.view.View;

import app.media.DeviceInfo;

/**
 * Buttons of the floating-map slot when no floating map is installed; kind selects which.
 */
public final class ContextClickListener implements View.OnClickListener {
    public final int kind;
    public final Context context;

    public ContextClickListener(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // 装好了，去指定: settings at 高级功能 → 窗口, where the floating map app is named.
            case 3:
                throw new UnsupportedOperationException("unfinished");
            // 下载悬浮地图: the same link as the floating-map slot's own download label.
            case 4:
                DeviceInfo.openUrl(context, "https://files.example/s/0000000000");
                break;
            // 怎么装: the install help.
            case 5:
                throw new UnsupportedOperationException("unfinished");
        }
    }
}
