package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Reloads the app list on package broadcasts (kind 0) and managed-profile broadcasts (kind 1).
 */
public final class AppReceiver extends BroadcastReceiver {
    public final AppRepository repo;
    public final int kind;

    public AppReceiver(AppRepository repo, int kind) {
        this.repo = repo;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                // The package name drops that package's cached icons before the reload.
                Uri data = intent.getData();
                // Package broadcasts carry a package: URI; its scheme-specific part is the bare
                // package name. Without data, everything reloads.
                repo.refresh(data != null ? data.getSchemeSpecificPart() : null);
                break;
            }
            case 1:
                // A profile came or went: every clone key may have changed.
                repo.refresh(null);
                break;
            default:
                // kind is fixed at construction; any value other than 0 or 1 fails loudly here.
                throw new IllegalStateException("kind " + kind);
        }
    }
}
