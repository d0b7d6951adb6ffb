package app.launcher2;

import java.util.ArrayList;

/** A folder of the app drawer. Its id is unique and has no "@"; each package is in it at most once. */
public final class LauncherFolder {
    public final String id;
    public String name;
    /**
     * The list is open to callers; nothing here stops a duplicate, so callers keep the once-only
     * rule.
     */
    public final ArrayList<String> apps = new ArrayList<>();

    public LauncherFolder(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
