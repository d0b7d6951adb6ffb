/*
 * Receives the outcome of the background protocol scan for one package. If the card is still
 * attached and still shows that package, it rewrites the subtitle through buildStatusText, using
 * the rectangle captured at click time. An error is reported the same way as a scan that found no
 * protocol.
 */
package floatmap;

import android.graphics.Rect;

import tasks.ErrorCallback;
import tasks.ResultCallback;

/**
 * Callback for the float protocol scan result.
 */
public final class FloatMapCheckCallback implements ResultCallback, ErrorCallback {

public final Rect rect;
public final String packageName;
public final FloatHintView mapView;

public FloatMapCheckCallback(FloatHintView mapView, String packageName, Rect rect) {
    this.mapView = mapView;
    this.packageName = packageName;
    this.rect = rect;
}

@Override
public void accept(Object result) {
    // Expects a Boolean result; null would be rendered as still scanning.
    Boolean hasProtocol = (Boolean) result;
    FloatHintView mapView = this.mapView;
    if (mapView.isAttachedToWindow()) {
        FloatMapCell currentItem = mapView.item;
        // A card reused for another package since the click must not receive this package's
        // status.
        if (this.packageName.equals(currentItem.key)) {
            mapView.subtitleView.setText(currentItem.manager.buildStatusText(rect, hasProtocol));
        }
    }
}

@Override
public void onError(String message, Exception error) {
    FloatHintView mapView = this.mapView;
    if (mapView.isAttachedToWindow()) {
        FloatMapCell currentItem = mapView.item;
        if (this.packageName.equals(currentItem.key)) {
            mapView.subtitleView.setText(currentItem.manager.buildStatusText(rect, Boolean.FALSE));
        }
    }
}

}
