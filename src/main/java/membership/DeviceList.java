package membership;

import org.json.JSONArray;

// The account's signed-in devices: [{id, name, last_seen, current}]; items is null until loaded.
public final class DeviceList {
    public JSONArray items;
    public boolean loading;
}
