package app.launcher2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The content of one desktop slot: nothing, an app, a tool, or a group of tools and apps. */
public final class ItemInfo {
    /**
     * type stays private; callers test it through isApp, isTool, isGroup and isEmpty.
     */
    private static final int EMPTY = 0, APP = 1, TOOL = 2, GROUP = 3;

    private final int type;
    public final String packageName;
    /** A tool name may carry parameters, as in "pet:xiaoye" or "quick:wifi,bt,vol". */
    public final String toolName;
    /** The group's tools; empty for anything but a group. */
    public final List<String> toolNames;
    private final List<String> apps;
    /** Identity of the slot item (tap gating). */
    public final String key;
    /** Set while size still holds an absolute font size from an old save, to be converted. */
    public boolean scalePending;
    /** Font scale of a tool in percent of the widget font, 0 = follow. */
    public int size;
    /** Per tool font scale of a group, as size. */
    public final Map<String, Integer> groupSizes = new LinkedHashMap<>();

    public ItemInfo() {
        this(EMPTY, null, null, Collections.emptyList(), Collections.emptyList());
    }

    private ItemInfo(int type, String pkg, String tool, List<String> tools, List<String> apps) {
        this.type = type;
        this.packageName = pkg;
        this.toolName = tool;
        // Copied, so later changes to the caller's lists do not reach the item.
        this.toolNames = new ArrayList<>(tools);
        this.apps = new ArrayList<>(apps);
        // Equal content gives an equal key: "" when empty, the bare package for an app, "tool:"
        // plus the name, and for a group tools and apps joined, e.g. ["clock"], ["a.b"] gives
        // "group:clock|a.b".
        this.key = type == APP ? pkg : type == TOOL ? "tool:" + tool
                : type == GROUP ? "group:" + String.join(",", tools) + "|" + String.join(",", apps) : "";
    }

    public static ItemInfo app(String pkg) {
        // A null package becomes "", which isValid reports as not openable.
        return new ItemInfo(APP, pkg == null ? "" : pkg, null, Collections.emptyList(), Collections.emptyList());
    }

    public static ItemInfo tool(String name) {
        return new ItemInfo(TOOL, null, name == null ? "" : name, Collections.emptyList(), Collections.emptyList());
    }

    /** A group of tools and (nullable) app packages. */
    public static ItemInfo group(List<String> tools, List<String> apps) {
        return new ItemInfo(GROUP, null, null, tools == null ? Collections.emptyList() : tools,
                apps == null ? Collections.emptyList() : apps);
    }

    public boolean isApp() { return type == APP; }

    public boolean isTool() { return type == TOOL; }

    public boolean isGroup() { return type == GROUP; }

    /** True for an empty slot and for a group with nothing left in it. */
    public boolean isEmpty() {
        // A group emptied by withoutMember, with no tools, counts as empty too.
        return type == EMPTY || type == GROUP && toolNames.isEmpty() && apps.isEmpty();
    }

    /** Something a tap can open: a named app or tool, or a group with something in it. */
    public boolean isValid() {
        if (type == APP) return !packageName.isEmpty();
        if (type == TOOL) return !toolName.isEmpty();
        // Reached for empty slots and groups.
        return !isEmpty();
    }

    /** The group's app packages, read-only. */
    public Collection<String> members() {
        return Collections.unmodifiableList(apps);
    }

    /** This item if pkg is not a member, else a new group without it (callers may be iterating members()). */
    public ItemInfo withoutMember(String pkg) {
        if (type != GROUP || !apps.contains(pkg)) return this;
        ArrayList<String> rest = new ArrayList<>(apps);
        // remove drops only the first copy; if pkg appears twice, one stays.
        rest.remove(pkg);
        ItemInfo g = new ItemInfo(GROUP, null, null, toolNames, rest);
        // size is not copied; a group does not save it.
        g.scalePending = scalePending;
        g.groupSizes.putAll(groupSizes);
        return g;
    }

    public void setGroupSize(String tool, int size) {
        groupSizes.put(tool, size);
    }

    /** A saved slot; null or anything unreadable is an empty slot. Old saves hold absolute font sizes. */
    public static ItemInfo fromJson(JSONObject o) {
        if (o == null) return new ItemInfo();
        ItemInfo it;
        if (o.has("app")) {
            it = app(o.optString("app", ""));
        } else if (o.has("tool")) {
            it = tool(o.optString("tool", ""));
            // New saves hold "scale", a percent; old ones "fontSize", an absolute size.
            // {"tool":"clock","fontSize":18} gives size 18 with scalePending set.
            it.size = o.has("scale") ? o.optInt("scale", 0) : o.optInt("fontSize", 0);
            // An old size of 0 means follow and needs no conversion.
            it.scalePending = !o.has("scale") && it.size > 0;
        } else if (o.has("group")) {
            it = group(strings(o.optJSONArray("group")), strings(o.optJSONArray("apps")));
            // Old group saves keep their per-tool sizes under "fontSizes".
            JSONObject sz = o.has("scales") ? o.optJSONObject("scales") : o.optJSONObject("fontSizes");
            // A missing or non-object sizes entry iterates nothing, so sz is only read when it is
            // set.
            for (Iterator<String> i = sz != null ? sz.keys() : Collections.emptyIterator(); i.hasNext(); ) {
                String k = i.next();
                it.groupSizes.put(k, sz.optInt(k, 0));
            }
            // Pending only when old sizes were actually read.
            it.scalePending = !o.has("scales") && !it.groupSizes.isEmpty();
        } else {
            return new ItemInfo();
        }
        return it;
    }

    public JSONObject toJson() throws JSONException {
        // An empty slot writes {}, which fromJson reads back as an empty slot.
        JSONObject o = new JSONObject();
        if (type == APP) o.put("app", packageName);
        // "scale" is always written, so a reloaded tool is never pending, even at 0.
        if (type == TOOL) o.put("tool", toolName).put("scale", size);
        if (type == GROUP) {
            o.put("group", new JSONArray(toolNames)).put("apps", new JSONArray(apps))
                    .put("scales", new JSONObject(groupSizes));
        }
        return o;
    }

    private static List<String> strings(JSONArray a) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            String s = a.optString(i, "");
            // Blank entries are dropped, so a group never holds "".
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
}
