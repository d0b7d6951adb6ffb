package membership;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.media.ToolSpec;

// Long presses of the settings pages, by kind; 0 uninstalls an installed car tool.
public final class LongClickDispatcher implements View.OnLongClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public LongClickDispatcher(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (kind) {
            case 0: {
                ToolsPage page = (ToolsPage) target;
                String pkg = ((ToolSpec) extra).packageName;
                page.activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)));
                return true;
            }
            default:
                return false;
        }
    }
}
