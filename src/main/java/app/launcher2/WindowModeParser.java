package app.launcher2;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the saved settings of the other child-window mode (float or pip). */
public final class WindowModeParser {
    private WindowModeParser() {}

    /** The settings stay as saved; a value that is not an object is a bad save. */
    public static JSONObject parse(JSONObject o) throws JSONException {
        // A missing object fails the whole read instead of falling back to defaults.
        if (o == null) throw new JSONException("没有窗口方式");
        return o;
    }
}
