/*
 * Puts a floating-map slot behind the Cell interface: createView() returns a FloatHintView, and
 * most other callbacks are empty or return fixed values. show(), hide() and release() forward to
 * the FloatMapManager obtained in the constructor, and state becomes 2 after show() and 0 after
 * release().
 */
package floatmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import app.media.AppRepository;

/**
 * {@link Cell} that hosts the shared floating map for one package.
 */
public final class FloatMapCell implements Cell {
    public final String key;

    public final FloatMapManager manager;

    public final AppRepository repository;

    @Override
    public View createView(Context context) {
        return new FloatHintView(this, context);
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void setThumbnail(Bitmap bitmap) {
    }

    @Override
    public void fetchData(DataCallback listener) {
        // Answers at once with null; the cell has no data of its own to load.
        listener.onResult(null);
    }

    public int state = 0;

    @Override
    public void bind(CellData info, long style, boolean text) {
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setAlpha(float alpha) {
    }

    @Override
    public void show() {
        // switchPackage runs before any wake, and a wake starts only if the manager has not
        // launched yet; while one is pending, the key is recorded for later instead of starting a
        // second.
        state = 2;
        manager.switchPackage(key);
        if (!manager.launched) {
            if (manager.wakePending) {
                manager.pendingWakePackage = key;
            } else {
                manager.wakeApp(key);
            }
        }
    }

    @Override
    public void hide() {
        // Hides the map before killing the package.
        manager.hideMap();
        manager.killPackage(key);
    }

    @Override
    public void release() {
        if (key != null) {
            // Hides the map only when this cell's package is the current one, so releasing another
            // package's cell leaves the shown map alone.
            if (key.equals(manager.currentPackage)) {
                manager.hideMap();
            }
        }
        state = 0;
    }

    public FloatMapCell(Context context, AppRepository repository, String key) {
        manager = FloatMapManager.getInstance(context);
        this.repository = repository;
        this.key = key;
    }
}
