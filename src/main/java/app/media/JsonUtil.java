package app.media;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JsonUtil {
    private JsonUtil() {
    }

    // The array's entries as strings; read-only like the defaults it replaces.
    public static List toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Every entry is kept, with non-string values as text, so positions match the array.
            list.add(array.optString(i));
        }
        return Collections.unmodifiableList(list);
    }
}
