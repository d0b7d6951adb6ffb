/*
 * Dispatches clicks for several unrelated views through one listener class: the action code fixed
 * at construction picks a branch, and target and argument are cast to whatever that branch needs.
 * Some branches only forward the click, to a menu item's action, media opening, a shortcut panel
 * or the home actions. Others change shared state first, as the tap gate and the control panel
 * toggles do. Control panel toggles post a delayed refresh so the panel is redrawn 800 ms after
 * the toggle.
 */
package app.layout.editor;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.YecaiApp;

import app.launcher.ActionSpec;
import app.launcher.AppHost;
import app.launcher.GardenController;
import app.launcher2.ItemInfo;
import app.media.CloneUtil;
import app.media.DeviceInfo;
import app.media.MediaLibrary;
import app.media.UiHolder;
import tasks.BatchAction;
import floatmap.TapGate;
import floatmap.TapResetTask;
import floatmap.TapTarget;
import panel.ActionUtils;
import panel.ControlPanel;
import panel.DelayedRefresh;
import panel.MediaTile;
import panel.PanelHost;
import panel.ShortcutPanel;
import ui.UiFactory;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick: 0 to 4, or any other value for the text-view branch. target and
     * argument have no fixed type, so a pair that does not match the branch throws
     * ClassCastException on click.
     */
    public final int action;
    public final Object target;
    public final Object argument;

    public ActionClickListener(int action, Object target, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        boolean handled = false;
        Object argument = this.argument;
        Object target = this.target;
        switch (this.action) {
            // The target is refreshed first, then the menu item's own action runs.
            case 0:
                ((Refreshable) target).refresh();
                ((MenuItem) argument).action.run();
                return;
            case 1:
                {
                    ItemHolder holder = (ItemHolder) target;
                    ItemInfo item = holder.item;
                    // A missing or invalid item makes the click do nothing.
                    if (item != null && item.isValid()) {
                        String key = holder.item.key;
                        TapGate gate = (TapGate) argument;
                        // The key is removed from pending even when it has no target or is not
                        // armed, so a second click on the same key does nothing until it is
                        // pending again.
                        if (gate.pending.contains(key)) {
                            if (gate.pending.remove(key)) {
                                TapTarget tapTarget = gate.targets.get(key);
                                if (tapTarget != null && gate.armed.contains(key)) {
                                    // Records which key fired and when, activates its target, then
                                    // calls clearPending.
                                    gate.lastKey = key;
                                    gate.lastTime = SystemClock.uptimeMillis();
                                    tapTarget.activate();
                                    gate.clearPending();
                                    Handler handler = gate.handler;
                                    TapResetTask resetTask = gate.resetTask;
                                    // Removing the reset task before posting it keeps only one
                                    // reset queued and restarts its countdown at delayMs from this
                                    // tap.
                                    handler.removeCallbacks(resetTask);
                                    handler.postDelayed(resetTask, gate.delayMs);
                                }
                            }
                        }
                    }
                    return;
                }
            case 2:
                // Media opens with the tile's own context.
                ActionUtils.openMedia(((MediaTile) target).getContext(), (MediaLibrary) argument);
                return;
            case 3:
                ((ShortcutPanel) target).items.handle((String) argument);
                return;
            case 4:
                {
                    ControlPanel controlPanel = (ControlPanel) target;
                    Context context = controlPanel.getContext();
                    String key = (String) argument;
                    Handler handler = controlPanel.handler;
                    switch (key) {
                        case "@bt":
                            {
                                // The code tries to set Bluetooth to the opposite of its current
                                // state. If that is refused, non-TV devices fall back to the
                                // system Bluetooth settings screen and TVs do not. The failure
                                // message shows only when nothing worked.
                                if (CloneUtil.setBluetooth(context, !CloneUtil.isBluetoothOn(context))) {
                                    handled = true;
                                } else if (!DeviceInfo.isTv()) {
                                    handled = CloneUtil.startIntent(context, new Intent("android.settings.BLUETOOTH_SETTINGS"));
                                }
                                if (!handled) {
                                    controlPanel.fail("蓝牙");
                                }
                                // The refresh is posted after 800 ms whether or not the toggle
                                // worked.
                                handler.postDelayed(new DelayedRefresh(controlPanel, 2), 800L);
                                break;
                            }
                        case "@bright+":
                        case "@bright-":
                            // The step is +1 only for "@bright+", so "@bright-" passes -1. The
                            // volume keys below use the same rule.
                            if (!CloneUtil.adjustBrightness("@bright+".equals(key) ? 1 : -1, context)) {
                                controlPanel.fail("亮度");
                            }
                            break;
                        case "@rotate":
                            {
                                if (!CloneUtil.setAutoRotate(context, !CloneUtil.isAutoRotate(context))) {
                                    controlPanel.fail("自动旋转");
                                }
                                handler.postDelayed(new DelayedRefresh(controlPanel, 4), 800L);
                                break;
                            }
                        case "@dark":
                            {
                                if (!CloneUtil.setDarkMode(context, !CloneUtil.isDarkMode(context))) {
                                    controlPanel.fail("深色模式");
                                }
                                handler.postDelayed(new DelayedRefresh(controlPanel, 3), 800L);
                                break;
                            }
                        case "@next":
                            // The playback keys all act on one app-wide player.
                            YecaiApp.playback.player.next();
                            break;
                        case "@play":
                            ActionUtils.play(context, YecaiApp.playback.player);
                            break;
                        case "@prev":
                            YecaiApp.playback.player.previous();
                            break;
                        case "@vol+":
                        case "@vol-":
                            // FLAG_SHOW_UI asks the system to show its volume panel for this
                            // change.
                            UiHolder.adjustVolume(context, "@vol+".equals(key) ? 1 : -1, AudioManager.FLAG_SHOW_UI);
                            break;
                        case "@wifi":
                            {
                                if (!CloneUtil.setWifi(context, !CloneUtil.isWifiOn(context))) {
                                    controlPanel.fail("Wi-Fi");
                                }
                                handler.postDelayed(new DelayedRefresh(controlPanel, 1), 800L);
                                break;
                            }
                        case "@clean":
                            // The three specs run together as a single batch.
                            BatchAction.run(new ActionSpec(8, context), new ActionSpec(9, context), new ActionSpec(10, context));
                            break;
                        default:
                            {
                                // Any other key goes to the home screen of the current panel host,
                                // and the click is dropped when there is no current host. The host
                                // must be an AppHost or the cast throws.
                                PanelHost current = ControlPanel.current;
                                if (current != null) {
                                    AppHost host = (AppHost) current;
                                    boolean isGarden = "@garden".equals(key);
                                    HomeActivity home = host.home;
                                    // "@garden" toggles: an open garden is closed, and a closed
                                    // one is opened with open(true, false).
                                    if (isGarden) {
                                        boolean open = home.gardenOpen;
                                        GardenController garden = home.garden;
                                        if (open) {
                                            garden.setOpen(false);
                                            break;
                                        }
                                        garden.open(true, false);
                                        break;
                                    }
                                    if ("@syshome".equals(key)) {
                                        home.goSystemHome();
                                        break;
                                    }
                                    // Keys not matched above are handed to the home actions,
                                    // including any this switch never names.
                                    home.actions.handle(key);
                                }
                                break;
                            }
                    }
                    return;
                }
            default:
                {
                    TextView textView = (TextView) target;
                    Context context = (Context) argument;
                    // The text colour serves as state. The first click, while the colour is not
                    // yet primary, turns the view into the scaled 13 sp prompt. Only a click made
                    // while it already shows the primary colour opens the link.
                    if (textView.getCurrentTextColor() != UiFactory.textPrimary) {
                        textView.setText("下载悬浮地图");
                        textView.setTextColor(UiFactory.textPrimary);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, UiFactory.scaled(context, 13.0f));
                    } else {
                        DeviceInfo.openUrl(context, "https://files.example/s/0000000000");
                    }
                    return;
                }
        }
    }
}
