package app.launcher2;

import org.json.JSONObject;

/** Key maps are kept as their saved objects; the key mapping page reads them. */
public final class KeyMapParser {
    private KeyMapParser() {}

    public static JSONObject parse(JSONObject o) {
        // Returns the same object, not a copy: changing it changes the kept map.
        return o;
    }
}
