/*
 * Handles the download button on a car-tool card. Without install permission it hands info.url to
 * a browser and stops there. Otherwise onClick resets the cache entry and passes this object to
 * BatchAction three times, as the work, the result callback and the error callback. run downloads
 * to a versioned file while hashing it with SHA-256 and writing percent progress into the cache
 * entry, which RefreshRunnable reads. accept records the checked file and opens the installer, and
 * onError clears progress and stores the message for the card.
 */
package launcher;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.media.CacheEntry;
import app.media.ToolFileProvider;
import app.media.ToolInfo;
import app.media.ToolRegistry;
import app.media.ToolSpec;
import membership.InstallClickListener;
import membership.ToolsPage;
import tasks.BackgroundCall;
import tasks.BatchAction;
import tasks.ErrorCallback;
import tasks.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * "下载" on a car-tool card. Without install permission the browser fetches the package; with it
 * the app downloads, checks that the package is the original one, and opens the installer.
 */
public final class DownloadClickListener implements View.OnClickListener, BackgroundCall, ResultCallback, ErrorCallback {
    public final ToolsPage page;
    public final ToolSpec spec;
    public final ToolInfo info;
    public final boolean canInstall;
    public final CacheEntry cache;

    public DownloadClickListener(ToolsPage page, ToolSpec spec, ToolInfo info, boolean canInstall) {
        this.page = page;
        this.spec = spec;
        this.info = info;
        this.canInstall = canInstall;
        // The entry is looked up by package name, the same way RefreshRunnable looks up its
        // progress.
        this.cache = ToolRegistry.cacheFor(spec.packageName);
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
        // progress >= 0 is the percent done; the page shows it and the refresh task updates it.
        cache.progress = 0;
        cache.errorText = null;
        page.refresh();
        BatchAction.run(this, this, this);
    }

    @Override
    public Object run() throws Exception {
        // The name carries key and version, e.g. key "nav" with versionCode 120 gives
        // "nav-120.apk".
        File file = new File(ToolFileProvider.dir(page.activity), spec.key + "-" + info.versionCode + ".apk");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("服务器不给下载（" + conn.getResponseCode() + "）");
            // When the response has no length, the size the server reported is used; if that is 0
            // too, progress stays at 0.
            long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : info.sizeBytes;
            long done = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] chunk = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                    sha.update(chunk, 0, n);
                    done += n;
                    // Example: 50 MB done of 200 MB gives 25. The cap at 99 keeps the card from
                    // showing 100% before the checksum has passed.
                    if (total > 0) cache.progress = (int) Math.min(99, done * 100 / total);
                }
            }
        } finally {
            conn.disconnect();
        }
        // The server's checksum of the original package: anything else is not installed.
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters; the
        // comparison below ignores case.
        for (byte b : sha.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equalsIgnoreCase(info.sha256)) {
            // The file is removed before throwing, so a mismatched package never stays in the
            // folder.
            file.delete();
            throw new IOException("安装包和原厂的对不上，已删掉");
        }
        return file;
    }

    @Override
    public void accept(Object result) {
        // -1 makes RefreshRunnable stop showing a percent and rebuild the page.
        cache.progress = -1;
        cache.file = (File) result;
        cache.versionCode = info.versionCode;
        cache.downloaded = true;
        cache.savedPath = null;
        // The installer flow starts at once, with kind 0 and no view.
        new InstallClickListener(page, spec, info, 0).onClick(null);
    }

    @Override
    public void onError(String message, Exception error) {
        // Resetting progress lets the card leave the downloading state and show errorText instead.
        cache.progress = -1;
        cache.errorText = "下载失败：" + message;
        page.refresh();
    }
}
