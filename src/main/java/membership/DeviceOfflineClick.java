package membership;

import android.view.View;

import org.json.JSONObject;

import core.Server;
import tasks.BatchAction;

// 下线 on a device row: after a confirm the server signs that device out.
public final class DeviceOfflineClick implements View.OnClickListener {
    public final MembershipPage page;
    public final long deviceId;

    public DeviceOfflineClick(MembershipPage page, long deviceId) {
        this.page = page;
        this.deviceId = deviceId;
    }

    @Override
    public final void onClick(View view) {
        String token = page.account.getString("token");
        page.dialogs.newBuilder().setTitle("让这台设备下线？")
                .setMessage("下线后它要重新登录才能用会员功能。")
                .setPositiveButton("下线", (d, w) -> BatchAction.run(
                        () -> Server.call("/devices/offline", token, new JSONObject().put("id", deviceId)),
                        result -> {
                            page.toast("已下线");
                            page.devices.load(page);
                        },
                        (message, error) -> page.toast(message)))
                .setNegativeButton("取消", null).show();
    }
}
