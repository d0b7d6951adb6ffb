package app.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands downloaded tool packages to the system installer, which may not read this app's files
 * through a file:// address from Android 7 on.
 */
public final class ToolFileProvider extends ContentProvider {
    /**
     * Every file is reported as this type, whatever its name.
     */
    public static final String APK = "application/vnd.android.package-archive";

    public static File dir(Context context) {
        File dir = new File(context.getCacheDir(), "tools");
        // An existing folder is fine; the mkdirs result is not checked.
        dir.mkdirs();
        return dir;
    }

    public static Uri uriFor(Context context, File file) {
        // The authority is the package name plus ".tools"; it must match the provider's entry in
        // the manifest, or the address resolves to nothing.
        return Uri.parse("content://" + context.getPackageName() + ".tools/" + file.getName());
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; each file is opened when asked for.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the bare file name is taken, so nothing outside the tools folder can be read.
        File file = new File(dir(getContext()), new File(uri.getPath()).getName());
        // Read-only for the installer; a file that is not there throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only openFile is served; query, insert, delete and update do nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
