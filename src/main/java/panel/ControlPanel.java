package panel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import app.launcher.AppHost;
import app.layout.editor.ActionClickListener;
import ui.UiFactory;

/**
 * The quick-settings panel: tiles for Wi-Fi, Bluetooth, brightness, media and more.
 */
public final class ControlPanel extends LinearLayout {
    /** The host of the panel that is open now; null while no panel is open. */
    public static PanelHost current;

    /** Posts the delayed tile re-reads on the main thread. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AppHost host;

    // keys: the quick tool's parameters ("quick:wifi,bt,vol"); vol and bright get a − and a + tile.
    public ControlPanel(Context context, AppHost host, String keys) {
        super(context);
        this.host = host;
        setOrientation(HORIZONTAL);
        // Pieces are trimmed, and empty ones are skipped, so "wifi,,bt," gives two tiles.
        for (String k : keys.split(",")) {
            k = k.trim();
            // vol and bright have no single tile; "@vol" and "@bright" are never added.
            if (k.equals("vol") || k.equals("bright")) {
                addTile("@" + k + "-");
                addTile("@" + k + "+");
            } else if (!k.isEmpty()) {
                addTile("@" + k);
            }
        }
    }

    private void addTile(String key) {
        // Keys sit at even indexes and their labels at the following odd index; the two must stay
        // paired.
        String[] names = {"@bt", "蓝牙", "@wifi", "Wi-Fi", "@bright+", "亮度＋", "@bright-", "亮度－", "@rotate", "自动旋转",
                "@dark", "深色模式", "@next", "下一首", "@play", "播放/暂停", "@prev", "上一首", "@vol+", "音量＋",
                "@vol-", "音量－", "@clean", "清理内存", "@garden", "菜园", "@syshome", "系统桌面", "@settings", "设置"};
        // An unknown key falls back to itself without the '@', so "@foo" is labelled "foo".
        String label = key.substring(1);
        for (int i = 0; i < names.length; i += 2) {
            if (names[i].equals(key)) label = names[i + 1];
        }
        View tile = UiFactory.chip(getContext(), label, false, new ActionClickListener(4, this, key));
        // showTile finds tiles by this tag. If a key is listed twice, only the first tile found is
        // updated.
        tile.setTag(key);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = UiFactory.dp(getContext(), 8.0F);
        addView(tile, lp);
        // A switch tile shows the setting as it is now; the numbers are DelayedRefresh's tiles.
        int tileNo = Arrays.asList("@wifi", "@bt", "@dark", "@rotate").indexOf(key) + 1;
        // Runs at once, not posted, so the tile shows the state at build time.
        if (tileNo > 0) new DelayedRefresh(this, tileNo).run();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The most recently attached panel wins.
        current = host;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears only if no newer panel has replaced this one, so a late detach cannot wipe
        // another panel's host.
        if (current == host) current = null;
    }

    /** Tells the user a toggle did not take; what names the setting. */
    public void fail(String what) {
        Toast.makeText(getContext(), what + "切换失败，请到系统设置里调", Toast.LENGTH_SHORT).show();
    }

    /** Shows a tile (by its key, e.g. "@wifi") as on or off. */
    public void showTile(String key, boolean on) {
        // A panel built without this key has no tile for it, and the call does nothing.
        View tile = findViewWithTag(key);
        if (tile == null) return;
        tile.setSelected(on);
        tile.setBackground(UiFactory.chipBackground(getContext(), 16.0F, on));
        ((TextView) tile).setTextColor(on ? 0xFFFFFFFF : UiFactory.textPrimary);
    }
}
