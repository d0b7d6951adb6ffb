/*
 * Handles the two action buttons of a float hint card. Action 0 opens the system app-details
 * screen for the card's package. Any other action does four things: it makes that package the
 * manager's current map app, turns the card's visible area into a window rectangle, shows the map
 * there when the app is installed and the rectangle is non-empty, and writes a status text into
 * the card's subtitle. When an installed app has no cached answer, a background FetchTask starts,
 * and its FloatMapCheckCallback later rewrites the subtitle with the result.
 */
package floatmap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import tasks.BatchAction;
import app.media.DeviceInfo;
import app.media.FetchTask;

/**
 * Click listener for FloatHintView actions.
 */
public final class FloatMapActionListener implements View.OnClickListener {

/**
 * Selects the branch in onClick: 0 opens app details, and every other value runs the
 * show-and-check path.
 */
public final int action;
public final FloatHintView mapView;
public final Context context;

public FloatMapActionListener(FloatHintView mapView, Context context, int action) {
    this.action = action;
    this.mapView = mapView;
    this.context = context;
}

@Override
public final void onClick(View view) {
    switch (action) {
        case 0: {
            // Passes the card's package name (item.key) to the app-details helper; no map state
            // changes on this branch.
            DeviceInfo.openAppDetails(context, mapView.item.key);
            break;
        }
        default: {
            FloatHintView mapView = this.mapView;
            FloatMapCell currentItem = mapView.item;
            FloatMapManager manager = currentItem.manager;
            // The rectangle comes from the card's visible area, converted with bar compensation
            // and user offsets; computeMapRect also stores those offsets on the manager, and
            // buildStatusText prints them later.
            Rect rect = manager.computeMapRect(mapView, mapView.computeVisibleRect(mapView.getWidth(), mapView.getHeight()));
            Context context = this.context;
            String packageName = currentItem.key;

            // Read before switchPackage so the first status text can already show a known answer;
            // null means unknown and starts the scan below.
            Boolean hasProtocol = cachedProtocolResult(packageName, context);

            TextView subtitle = mapView.subtitleView;
            String statusText;
            // switchPackage first hides any map shown for a different package, so the install
            // check and the show below use the new currentPackage.
            manager.switchPackage(packageName);
            boolean installed = manager.isInstalled(manager.currentPackage);
            if (!installed) {
                statusText = "没装：" + manager.currentPackage;
            } else {
                // An empty rectangle, such as a card with no visible area yet, skips showing but
                // still reports status.
                if (rect.width() > 0 && rect.height() > 0) {
                    // The rectangle is copied into mapRect. The pending hide is cancelled so it
                    // can't undo this show. force=true resends even when the same rectangle is
                    // already shown.
                    manager.mapRect = new Rect(rect);
                    manager.handler.removeCallbacks(manager.hideRunnable);
                    manager.showMap(true);
                }
                statusText = manager.buildStatusText(rect, hasProtocol);
            }
            subtitle.setText(statusText);
            // The background scan runs only for an installed app with no cached answer; the same
            // callback object handles success and error.
            if (hasProtocol == null && installed) {
                BatchAction.run(new FetchTask(1, context, packageName), new FloatMapCheckCallback(mapView, packageName, rect), new FloatMapCheckCallback(mapView, packageName, rect));
            }
            break;
        }
    }
}

/** Cached scan result for the installed version, or null when it has to be scanned. */
private static Boolean cachedProtocolResult(String packageName, Context context) {
    // A null package has no cached answer.
    if (packageName == null) return null;
    // Packages in either FloatProtocolScan set count as having the protocol without reading
    // preferences.
    if (FloatProtocolScan.navPackages.contains(packageName) || FloatProtocolScan.verifiedPackages.contains(packageName)) {
        return true;
    }
    // A package that isn't installed or unreadable preferences fall through to null, which means a
    // scan is needed.
    try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        // Only a stored string starting with the app's current lastUpdateTime counts, so an update
        // makes the old answer stale. Example: lastUpdateTime 1000 with "1000:1" gives true,
        // "1000:0" gives false, and "999:1" gives null.
        Object userValue = context.getSharedPreferences("floatscan2", Context.MODE_PRIVATE).getAll().get(packageName);
        if (userValue instanceof String && ((String) userValue).startsWith(packageInfo.lastUpdateTime + ":")) {
            return ((String) userValue).endsWith(":1");
        }
    } catch (Throwable ignore) {
    }
    return null;
}

}
