package membership;

import android.view.View;

import app.media.ToolInfo;
import app.media.ToolSpec;

// A downloaded tool package: 0 立即安装 opens the system installer, 1 saves it to Downloads.
public final class InstallClickListener implements View.OnClickListener {
    public final ToolsPage page;
    public final ToolSpec spec;
    public final ToolInfo info;
    public final int kind;

    public InstallClickListener(ToolsPage page, ToolSpec spec, ToolInfo info, int kind) {
        this.page = page;
        this.spec = spec;
        this.info = info;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("unfinished");
            case 1:
                throw new UnsupportedOperationException("unfinished");
        }
    }
}
