package panel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * The quick-settings panel: tiles for Wi-Fi, Bluetooth, brightness, media and more.
 */
public final class ControlPanel extends FrameLayout {
    /** The host of the panel that is open now; null while no panel is open. */
    public static PanelHost current;

    /** Posts the delayed tile re-reads on the main thread. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ControlPanel(Context context) {
        super(context);
    }

    /** Tells the user a toggle did not take; what names the setting. */
    public void fail(String what) {
        Toast.makeText(getContext(), what + "切换失败，请到系统设置里调", Toast.LENGTH_SHORT).show();
    }

    /** Shows a tile (by its key, e.g. "@wifi") as on or off. */
    public void showTile(String key, boolean on) {
        throw new UnsupportedOperationException("unfinished");
    }
}
