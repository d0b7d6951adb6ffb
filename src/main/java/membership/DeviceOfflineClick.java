package membership;

import android.view.View;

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
        throw new UnsupportedOperationException("unfinished");
    }
}
