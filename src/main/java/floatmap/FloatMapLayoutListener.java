/*
 * Refreshes the card after every global layout pass of its view tree, so size changes reach
 * refresh.
 */
package floatmap;

import android.view.ViewTreeObserver;

/**
 * Layout listener to refresh float layout.
 */
public final class FloatMapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

public final FloatHintView mapView;

public FloatMapLayoutListener(FloatHintView mapView) {
    this.mapView = mapView;
}

@Override
public final void onGlobalLayout() {
    mapView.refresh();
}

}
