package launcher;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.media.ToolInfo;
import app.media.ToolSpec;
import membership.ToolsPage;

/**
 * "下载" on a car-tool card. Without install permission the browser fetches the package; with it
 * the app downloads, checks that the package is the original one, and opens the installer.
 */
public final class DownloadClickListener implements View.OnClickListener {
    public final ToolsPage page;
    public final ToolSpec spec;
    public final ToolInfo info;
    public final boolean canInstall;

    public DownloadClickListener(ToolsPage page, ToolSpec spec, ToolInfo info, boolean canInstall) {
        this.page = page;
        this.spec = spec;
        this.info = info;
        this.canInstall = canInstall;
    }

    @Override
    public void onClick(View v) {
        if (!canInstall) {
            try {
                page.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
            } catch (Exception e) {
                page.toast("没有能打开下载链接的浏览器");
            }
            return;
        }
        throw new UnsupportedOperationException("unfinished");
    }
}
