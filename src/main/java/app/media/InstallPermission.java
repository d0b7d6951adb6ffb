package app.media;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class InstallPermission {
    private InstallPermission() {
    }

    // From API 26 the grant is per app; before that one global "unknown sources" switch.
    public static boolean canInstall(Context context) {
        if (DeviceInfo.getSdkInt() >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        // Before API 26 the global switch; a missing value reads as 0, so no grant.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }
}
