package app.media;

import android.content.Context;
import android.content.pm.PackageInfo;

import floatmap.FloatProtocolScan;
import tasks.BackgroundCall;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Background look-ups about one package. Kind 1: does its APK contain the float-map protocol?
 * The answer is cached per installed version in "floatscan2" as "lastUpdateTime:1|0".
 */
public final class FetchTask implements BackgroundCall {
    public final int kind;
    public final Context context;
    public final String packageName;

    public FetchTask(int kind, Context context, String packageName) {
        this.kind = kind;
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public Object run() throws Exception {
        switch (kind) {
            case 1:
                // Blocks this background call until the scanner executor finishes; scan failures
                // arrive wrapped in ExecutionException.
                return FloatProtocolScan.scanner.submit(this::scan).get();
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }

    private Boolean scan() throws Exception {
        // An uninstalled package throws NameNotFoundException here, and it reaches the caller.
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
        boolean found = false;
        try (ZipFile apk = new ZipFile(info.applicationInfo.sourceDir)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            // Stops at the first dex that holds the string.
            while (!found && entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The show broadcast's action string sits in the dex string table.
                if (entry.getName().matches("classes\\d*\\.dex")) {
                    try (InputStream in = apk.getInputStream(entry)) {
                        found = contains(in, "com.autonavi.plus.showmap".getBytes("UTF-8"));
                    }
                }
            }
        }
        if (found) FloatProtocolScan.verifiedPackages.add(packageName);
        context.getSharedPreferences("floatscan2", Context.MODE_PRIVATE).edit()
                .putString(packageName, info.lastUpdateTime + (found ? ":1" : ":0")).apply();
        return found;
    }

    // 'c' occurs only at the start of the needle, so restarting on a mismatch skips no match.
    private static boolean contains(InputStream in, byte[] needle) throws IOException {
        byte[] buf = new byte[8192];
        // matched carries over between reads, so a string split across two 8 KB buffers is still
        // found.
        int matched = 0;
        for (int n; (n = in.read(buf)) > 0; ) {
            for (int i = 0; i < n; i++) {
                byte b = buf[i];
                // On a mismatch, the current byte may itself begin a new match, hence the
                // needle[0] check.
                matched = b == needle[matched] ? matched + 1 : b == needle[0] ? 1 : 0;
                if (matched == needle.length) return true;
            }
        }
        return false;
    }
}
