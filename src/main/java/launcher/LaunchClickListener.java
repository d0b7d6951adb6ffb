package launcher;

import android.content.Intent;
import android.view.View;

import app.media.ToolSpec;
import membership.ToolsPage;

/**
 * Button on a car-tool card. Kind 5 ("打开") starts the installed tool.
 */
public final class LaunchClickListener implements View.OnClickListener {
    public final ToolsPage page;
    public final Intent launch;
    public final ToolSpec spec;
    public final int kind;

    public LaunchClickListener(ToolsPage page, Intent launch, ToolSpec spec, int kind) {
        this.page = page;
        this.launch = launch;
        this.spec = spec;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Only kind 5 acts; other kinds return without doing anything.
        switch (kind) {
            case 5:
                try {
                    // Starting can throw when no activity matches the launch intent.
                    page.activity.startActivity(launch);
                } catch (Exception e) {
                    // A tool can be disabled or half-installed; say so instead of crashing.
                    page.toast("打不开「" + spec.title + "」");
                }
                return;
        }
    }
}
