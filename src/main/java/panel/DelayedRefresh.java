/*
 * Redraws one switch tile of a ControlPanel from the system's current setting: the tile number
 * picks the CloneUtil query and the tag passed to showTile.
 */
package panel;

import android.content.Context;

import app.media.CloneUtil;

/**
 * Re-reads one tile of the control panel after a toggle has had time to take effect.
 */
public final class DelayedRefresh implements Runnable {
    public final ControlPanel panel;
    public final int tile;

    public DelayedRefresh(ControlPanel panel, int tile) {
        this.panel = panel;
        this.tile = tile;
    }

    @Override
    public final void run() {
        Context context = panel.getContext();
        // Each number is the tile's index in ControlPanel's wifi, bt, dark, rotate list plus one;
        // any other number does nothing.
        switch (tile) {
            case 1:
                panel.showTile("@wifi", CloneUtil.isWifiOn(context));
                break;
            case 2:
                panel.showTile("@bt", CloneUtil.isBluetoothOn(context));
                break;
            case 3:
                panel.showTile("@dark", CloneUtil.isDarkMode(context));
                break;
            case 4:
                panel.showTile("@rotate", CloneUtil.isAutoRotate(context));
                break;
        }
    }
}
