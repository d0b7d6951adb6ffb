/*
 * Holds a named user task as a list of saved step objects, and converts it to and from a JSON
 * object with "name" and "steps".
 */
package app.launcher2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A user automation task: a name and its steps. parse() reads a saved one. */
public final class TaskParser {
    public final String name;
    public final List<TaskEntry> entries = new ArrayList<>();

    public TaskParser(String name) {
        this.name = name;
    }

    public static TaskParser parse(JSONObject o) {
        // A missing name becomes "".
        TaskParser t = new TaskParser(o.optString("name", ""));
        JSONArray steps = o.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject s = steps.optJSONObject(i);
            // Steps that are not JSON objects are skipped; for example, steps [{…}, 5, {…}] give
            // two entries.
            if (s != null) t.entries.add(new TaskEntry(s));
        }
        return t;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray steps = new JSONArray();
        for (TaskEntry e : entries) steps.put(e.json);
        // Writes the same two keys that parse reads, so a saved task reads back with the same name
        // and steps.
        return new JSONObject().put("name", name).put("steps", steps);
    }
}
