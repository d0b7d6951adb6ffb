package membership;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import app.media.CacheEntry;
import app.media.DeviceInfo;
import app.media.ToolFileProvider;
import app.media.ToolInfo;
import app.media.ToolRegistry;
import app.media.ToolSpec;
import tasks.BackgroundCall;
import tasks.BatchAction;
import tasks.ErrorCallback;
import tasks.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// A downloaded tool package: 0 立即安装 opens the system installer, 1 saves it to Downloads.
public final class InstallClickListener implements View.OnClickListener, BackgroundCall, ResultCallback, ErrorCallback {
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
        CacheEntry cache = ToolRegistry.cacheFor(spec.packageName);
        switch (kind) {
            case 0:
                try {
                    page.activity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(ToolFileProvider.uriFor(page.activity, cache.file), ToolFileProvider.APK)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    cache.installerOpened = true;
                } catch (Exception e) {
                    // Without an installer the page offers saving the package instead.
                    cache.errorText = "打不开系统安装器";
                }
                page.refresh();
                break;
            case 1:
                // The save is running; the button reads 正在存… until it ends.
                cache.saving = true;
                page.refresh();
                BatchAction.run(this, this, this);
                break;
        }
    }

    // Copies the package into the public Downloads folder and returns where it is, as the user finds it.
    @Override
    public final Object run() throws Exception {
        File file = ToolRegistry.cacheFor(spec.packageName).file;
        String name = spec.title + "-" + info.versionName + ".apk";
        if (DeviceInfo.getSdkInt() >= Build.VERSION_CODES.Q) {
            // From Android 10 on an app writes there only through the media store.
            ContentResolver resolver = page.activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, ToolFileProvider.APK);
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("下载文件夹写不进去");
            try (OutputStream out = resolver.openOutputStream(uri)) {
                Files.copy(file.toPath(), out);
            }
            return Environment.DIRECTORY_DOWNLOADS + "/" + name;
        }
        File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        dest.getParentFile().mkdirs();
        Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return dest.getPath();
    }

    @Override
    public final void accept(Object savedPath) {
        CacheEntry cache = ToolRegistry.cacheFor(spec.packageName);
        cache.saving = false;
        cache.errorText = null;
        cache.savedPath = (String) savedPath;
        page.refresh();
    }

    @Override
    public final void onError(String message, Exception error) {
        CacheEntry cache = ToolRegistry.cacheFor(spec.packageName);
        cache.saving = false;
        cache.errorText = "没存成：" + message;
        page.refresh();
    }
}
