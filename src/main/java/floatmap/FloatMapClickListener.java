/*
 * Click handler for a card's two buttons, chosen by action. Action 0 flips the card's explanation
 * flag and re-renders it; any other value asks the manager to kill the card's package.
 */
package floatmap;

import android.view.View;

/**
 * Click listener for FloatHintView.
 */
public final class FloatMapClickListener implements View.OnClickListener {

public final int action;
public final FloatHintView mapView;

public FloatMapClickListener(FloatHintView mapView, int action) {
    this.action = action;
    this.mapView = mapView;
}

@Override
public final void onClick(View view) {
    // Action 0 toggles the explanation; any other value kills the current item's package.
    switch (action) {
        case 0: {
            FloatHintView mapView = this.mapView;
            // updateContent has to follow the flip so the card shows the new state.
            mapView.explanationExpanded = !mapView.explanationExpanded;
            mapView.updateContent();
            break;
        }
        default: {
            FloatMapCell currentItem = mapView.item;
            // killPackage first makes this package current, which hides a map shown for another
            // one.
            currentItem.manager.killPackage(currentItem.key);
            break;
        }
    }
}

}
