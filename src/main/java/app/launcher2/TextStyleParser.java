package app.launcher2;

import org.json.JSONException;
import org.json.JSONObject;

/** Text styles (lyrics, immersive mode) are kept as their saved objects; a bare name becomes {"name": …}. */
public final class TextStyleParser {
    private TextStyleParser() {}

    /**
     * Returns the same object, and null stays null.
     */
    public static JSONObject fromJson(JSONObject o) {
        return o;
    }

    /** Old saves name the style only; null or "" gives the default style. */
    public static JSONObject fromName(String name) {
        JSONObject o = new JSONObject();
        try {
            // With a non-null key and a String value, put cannot throw, so the checked exception
            // is turned into an unchecked one.
            o.put("name", name == null || name.isEmpty() ? "default" : name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
