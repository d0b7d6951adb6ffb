package fonts;

import android.content.Context;

import app.launcher.LauncherSync;
import app.launcher2.StateStore;

import java.io.File;
import java.util.Arrays;

/**
 * Names of fonts as shown to the user, and the downloaded font files, which are named by their id.
 */
public final class FontNames {
    private FontNames() {
    }

    /** Built-in fonts have fixed names; a downloaded font is shown by its id. */
    public static String displayName(Context context, String fontId) {
        // Only these two ids have names; a downloaded font's id is shown as is.
        if ("round".equals(fontId)) return "圆体";
        if ("system".equals(fontId)) return "系统字体";
        return fontId;
    }

    /** Where downloaded fonts are kept. */
    public static File dir(Context context) {
        return new File(context.getFilesDir(), "fonts");
    }

    /** The downloaded font ids, by name. */
    public static String[] downloaded(Context context) {
        String[] ids = dir(context).list();
        // list() gives null when the folder is missing or unreadable; callers then get an empty
        // array.
        if (ids == null) return new String[0];
        // Plain string order of the ids, so upper case sorts before lower case.
        Arrays.sort(ids);
        return ids;
    }

    /** Deletes a downloaded font; the interface font falls back to the default when it was this one. */
    public static void delete(Context context, StateStore store, String id) {
        // The setting below is cleared on a match even if the delete fails.
        new File(dir(context), id).delete();
        if (id.equals(store.state().uiFace)) {
            // An empty uiFace means the default face; commit saves the change.
            store.state().uiFace = "";
            LauncherSync.commit(store, store.appContext);
        }
    }
}
