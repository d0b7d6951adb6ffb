package app.media;

import android.content.Intent;
import android.os.SystemClock;

import app.launcher.AppHost;
import floatmap.FloatLog;
import floatmap.FloatMapManager;

// Delayed steps of the floating map; kind selects the step (see FloatMapManager's fields).
public final class FloatMapTask implements Runnable {
    /**
     * Posted with a kind; each kind is one step, and the step reads the manager's fields when it
     * runs, not when it was posted.
     */
    public final FloatMapManager manager;
    public final int kind;

    public FloatMapTask(FloatMapManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        FloatMapManager m = manager;
        switch (kind) {
            case 0:
            case 5:
                // A map app that is still starting drops the show, so it is sent again at 5 s
                // after the launch (kind 0) and at 7, 10 and 14 s (kind 5).
                if (m.mapRect != null && m.canShow()) {
                    // Only the later sends count as retries; the send at 5 s leaves the counters
                    // as they are.
                    if (kind == 5) {
                        m.retryCount++;
                        m.hasRetried = true;
                    }
                    m.showMap(true);
                } else {
                    // Without a place or leave to show, no show is sent; the listeners are still
                    // told.
                    m.notifyListeners();
                }
                break;
            case 1: {
                // The map took the focus away from the desktop: remember that this app grabs it.
                AppHost host = m.hostWindow;
                // The mark is set only if the package in front is still the one this check was
                // posted for.
                if (host != null && !host.rootView.hasWindowFocus() && m.currentPackage.equals(m.focusPackage)) {
                    // Uptime, so a change of the wall clock does not move the mark's age.
                    m.focusTimes.put(m.focusPackage, SystemClock.uptimeMillis());
                    FloatLog.log("「" + m.focusPackage + "」浮上来后抢了桌面的焦点，10 分钟内丢焦点不收地图");
                }
                // The check is done: from now on only the mark keeps the map on a focus loss.
                m.focusPackage = null;
                break;
            }
            case 2:
                // Runs once the placements stop: show at the last place, or hide.
                if (m.canShow()) {
                    m.showMap(false);
                } else {
                    m.hideMap();
                }
                break;
            case 3:
                // Every 15 s while shown: send the show again, or hide once it may not show.
                if (!m.canShow()) {
                    m.hideMap();
                } else if (m.shown) {
                    m.showMap(true);
                }
                break;
            case 4:
                // A second close, unless the same package was shown again meanwhile.
                if (!(m.shown && m.closedPackage.equals(m.currentPackage))) {
                    m.context.sendBroadcast(new Intent("com.autonavi.plus.closemap").setPackage(m.closedPackage));
                }
                break;
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
