/*
 * Interface for a home-screen slot's content: implementations build its view, load and bind data,
 * and report key, position, title and bitmap.
 */
package floatmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

// A slot's content on the home screen.
public interface Cell {
    View createView(Context context);

    void setVisible(boolean visible);

    void setThumbnail(Bitmap bitmap);

    /**
     * The loaded data comes back through the callback rather than as a return value.
     */
    void fetchData(DataCallback callback);

    void bind(CellData data, long style, boolean text);

    void onRecycle();

    int getState();

    String getKey();

    int getPosition();

    String getTitle();

    Bitmap getBitmap();

    void setProgress(int progress);

    void setAlpha(float alpha);

    void show();

    void hide();

    void release();
}
