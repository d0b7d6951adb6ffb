/*
 * Turns the fetched component catalogue into ComponentItem entries in catalog.items, marks the
 * catalogue loaded, then passes the raw reply on to callback. Only kind 0 is handled; any other
 * kind throws.
 */
package app.media;

import editor.ComponentItem;
import tasks.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

// Background results on the main thread; kind 0: the fetched component catalogue.
public final class ResultHandler implements ResultCallback {
    public final int kind;
    public final Catalog catalog;
    public final ResultCallback callback;

    public ResultHandler(int kind, Catalog catalog, ResultCallback callback) {
        this.kind = kind;
        this.catalog = catalog;
        this.callback = callback;
    }

    @Override
    public void accept(Object result) {
        switch (kind) {
            case 0: {
                // The reply replaces what an earlier load brought.
                JSONArray list = ((JSONObject) result).optJSONArray("components");
                catalog.items.clear();
                // A reply without a "components" array leaves the list empty yet still marks it
                // loaded; entries that are not objects are skipped.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    if (o != null) catalog.items.add(new ComponentItem(o.optString("id"), o.optString("name"), o.optString("note")));
                }
                catalog.loaded = true;
                // callback runs after items and loaded are set, so it sees the new catalogue.
                callback.accept(result);
                break;
            }
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
