package app.launcher2;

import java.util.Arrays;

import org.json.JSONObject;

/** Gesture actions are saved as {"name": id}; an action is its id. */
public final class ActionParser {
    /** The same actions are offered for the ball, the leaf's long press and the home key. */
    public static final String[] TAP_ACTIONS = {"home", "none", "back", "recents", "voice", "panel", "drawer"};
    /**
     * All three names share one array: changing an element changes every list.
     */
    public static final String[] LEAF_LONG_ACTIONS = TAP_ACTIONS;
    public static final String[] HOME_KEY_ACTIONS = TAP_ACTIONS;

    private ActionParser() {}

    /** The saved action if it is one of allowed, else the default. */
    public static String parseAction(JSONObject o, String defaultName, String[] allowed) {
        // A null object or a missing name reads as "", which falls to the default unless allowed
        // holds "".
        String name = o != null ? o.optString("name", "") : "";
        return Arrays.asList(allowed).contains(name) ? name : defaultName;
    }
}
