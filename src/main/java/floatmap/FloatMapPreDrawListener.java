/*
 * Checks the card's screen position before each draw. When it has moved, the card's refresh task
 * is scheduled 150 ms later, and each further move restarts that delay, so continuous movement
 * leads to a single refresh.
 */
package floatmap;

import android.view.ViewTreeObserver;

import app.playback.RefreshTask;

/**
 * Pre-draw listener to catch position changes.
 */
public final class FloatMapPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

public final FloatHintView mapView;

public FloatMapPreDrawListener(FloatHintView mapView) {
    this.mapView = mapView;
}

@Override
public final boolean onPreDraw() {
    FloatHintView mapView = this.mapView;
    // Reuses the card's scratch array for the current position; offset keeps the last position
    // seen.
    int[] loc = mapView.scratch;
    mapView.getLocationOnScreen(loc);
    int[] previousLoc = mapView.offset;
    if (loc[0] != previousLoc[0] || loc[1] != previousLoc[1]) {
        previousLoc[0] = loc[0];
        previousLoc[1] = loc[1];
        RefreshTask runnable = mapView.refreshTask;
        mapView.removeCallbacks(runnable);
        mapView.postDelayed(runnable, 150L);
    }
    // Returning true lets the draw go ahead.
    return true;
}

}
