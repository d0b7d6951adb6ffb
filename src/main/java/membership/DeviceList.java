package membership;

import org.json.JSONArray;

import core.Server;
import tasks.BatchAction;

// The account's signed-in devices: [{id, name, last_seen, current}]; items is null until loaded.
public final class DeviceList {
    public JSONArray items;
    public boolean loading;

    // Fetched in the background; the page is redrawn with the list. A failure leaves items null,
    // so the next build asks again.
    public void load(MembershipPage page) {
        loading = true;
        String token = page.account.getString("token");
        BatchAction.run(() -> Server.call("/devices", token, null).optJSONArray("devices"), result -> {
            items = (JSONArray) result;
            loading = false;
            page.refresh();
        }, (message, error) -> {
            loading = false;
            page.toast("读不到设备列表：" + message);
        });
    }
}
