package app.launcher2;

import org.json.JSONObject;

/** One step of a user task, kept as saved; the task page gives it meaning. */
public final class TaskEntry {
    /**
     * Held as given, not copied, so a change to this object shows up in the next save.
     */
    public final JSONObject json;

    public TaskEntry(JSONObject json) {
        this.json = json;
    }
}
