/*
 * Builds a vertical card (icon, title, subtitle, button row) for one floating-map cell and, while
 * it is attached and visible, claims the shared FloatMapManager so the map is placed over the
 * card's on-screen rect. Attaching registers layout and pre-draw listeners plus a weak reference
 * to refreshTask in manager.listeners, and detaching undoes all three and releases the manager if
 * it points here. refresh() works out whether the map is tucked away or conflicting, waits out
 * ancestor translations, then passes the rect from computeVisibleRect() to the manager.
 * updateContent() picks one of four card states from those flags and whether the package is
 * installed.
 */
package floatmap;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dock.DockBar;
import app.dock.DockLayout;
import app.launcher.AppHost;
import app.Shortcuts;
import app.layout.editor.ActionClickListener;
import app.layout.editor.ContextClickListener;
import app.playback.RefreshTask;
import ui.UiFactory;

import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.fyt7870.R;

import java.lang.ref.WeakReference;

/**
 * Placeholder card of a floating-map cell. Places the shared map over itself and explains
 * why the map is not showing when it can't be placed.
 */
public final class FloatHintView extends LinearLayout {
    /**
     * The cell this card stands for; the manager and repository used for placement and labels are
     * reached through it.
     */
    public final FloatMapCell item;

    public final TextView titleView;

    public final ImageView iconView;

    /**
     * Emptied and refilled on each updateContent() call.
     */
    public final LinearLayout buttonRow;

    /** True while the map can't be shown right now and is tucked away. */
    public boolean tuckedAway;

    /** True while another package's map floats on a different cell. */
    public boolean conflicting;

    /** True while the install explanation is expanded. */
    public boolean explanationExpanded;

    public final TextView subtitleView;

    /**
     * Builds the fixed children once; later calls change only their text, visibility and the
     * button row. The closing updateContent() runs with every flag still false, so the first state
     * depends only on whether the package is installed.
     */
    public FloatHintView(FloatMapCell item, Context context) {
        super(context);
        this.item = item;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = UiFactory.dp(context, 16);
        setPadding(pad, pad, pad, pad);
        setBackground(UiFactory.roundedBackground(context, UiFactory.cardColor, 0));

        iconView = new ImageView(context);
        // The icon is set only here; updateContent() hides or shows it but never replaces it.
        iconView.setImageDrawable(item.repository.getIcon(item.key));
        int icon = UiFactory.dp(context, 56);
        addView(iconView, new LayoutParams(icon, icon));

        titleView = UiFactory.text(context, "", 17f, UiFactory.textPrimary);
        LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = UiFactory.dp(context, 12);
        addView(titleView, titleLp);

        subtitleView = UiFactory.secondaryTextView(context, "", 13f, UiFactory.textSecondary);
        LayoutParams subtitleLp = Shortcuts.centeredParams(subtitleView, Gravity.CENTER, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subtitleLp.topMargin = UiFactory.dp(context, 4);
        addView(subtitleView, subtitleLp);

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams rowLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = UiFactory.dp(context, 14);
        addView(buttonRow, rowLp);

        updateContent();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        FloatMapManager manager = item.manager;
        boolean registered = false;
        // Scans the existing weak refs so the task is listed at most once, even if it is still
        // registered.
        for (WeakReference<Runnable> ref : manager.listeners) {
            if (ref.get() == refreshTask) {
                registered = true;
                break;
            }
        }
        if (!registered) {
            manager.listeners.add(new WeakReference<>(refreshTask));
        }
        // The posted refresh may still see a zero size and return early; onLayout() runs refresh()
        // again once the bounds change.
        updateContent();
        post(refreshTask);
    }

    @Override
    public final void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        // Drops any pending 100 ms translation retry so it does not run after detach.
        removeCallbacks(refreshTask);
        FloatMapManager manager = item.manager;
        // Remove the weak ref to our refresh task; also prune collected refs.
        for (int i = manager.listeners.size() - 1; i >= 0; i--) {
            Runnable listener = manager.listeners.get(i).get();
            if (listener == null || listener == refreshTask) {
                manager.listeners.remove(i);
            }
        }
        // Release the map if it was placed over this view.
        if (manager.view == this) {
            manager.view = null;
            manager.hideMap();
            manager.notifyListeners();
        }
        super.onDetachedFromWindow();
    }

    public final FloatMapLayoutListener layoutListener = new FloatMapLayoutListener(this);

    /**
     * Kept in a final field because the manager holds it only weakly; the registration lasts as
     * long as this view.
     */
    public final RefreshTask refreshTask = new RefreshTask(this, 7);

    /**
     * Uptime in milliseconds when an ancestor translation was first seen; 0 means no wait is
     * running.
     */
    public long translatedSince;

    public final void refresh() {
        if (!isAttachedToWindow()) {
            return;
        }
        FloatMapCell item = this.item;
        // tucked: the card is shown but the manager refuses to show the map. blocked: another card
        // owns the manager, its package differs from ours, and its map is currently shown.
        boolean tucked = isShown() && !item.manager.canShow();
        boolean blocked = isShown() && item.manager.view != null && item.manager.view != this
                && !item.key.equals(item.manager.currentPackage) && item.manager.isViewShown();
        // Content is rebuilt only when a flag flips, because updateContent() tears down and
        // recreates the buttons.
        if (tucked != tuckedAway || blocked != conflicting) {
            tuckedAway = tucked;
            conflicting = blocked;
            updateContent();
        }
        int width = getWidth();
        int height = getHeight();
        if (!isShown() || !item.manager.canShow() || conflicting || width <= 0 || height <= 0) {
            // Hides the map only when no card owns it or this card does, so a hidden or
            // conflicting card never pulls down another card's map.
            if (item.manager.view == null || item.manager.view == this) {
                item.manager.hideMap();
            }
            return;
        }
        // While an ancestor is still translated, retry every 100 ms; after 1 second place the map anyway.
        ViewParent p = this;
        while (p instanceof View) {
            View view = (View) p;
            if (view.getTranslationX() != 0 || view.getTranslationY() != 0) {
                long now = SystemClock.uptimeMillis();
                if (translatedSince == 0) {
                    translatedSince = now;
                }
                // Example: first seen at 5000; at 5400 the gap is 400, so it retries in 100 ms; at
                // 6000 the gap is 1000, the loop breaks and placement goes ahead. translatedSince
                // then stays set, so later refreshes place at once until one finds no translated
                // ancestor.
                if (now - translatedSince < 1000) {
                    // Cancelling first keeps a single pending retry however often refresh() runs.
                    removeCallbacks(refreshTask);
                    postDelayed(refreshTask, 100);
                    return;
                }
                break;
            }
            p = p.getParent();
        }
        // The stamp is reset only when the walk reached the root without finding a translation.
        if (!(p instanceof View)) {
            translatedSince = 0;
        }
        Rect rect = computeVisibleRect(width, height);
        // Must come after computeVisibleRect(), which fills screenLocation.
        offset[0] = screenLocation[0];
        offset[1] = screenLocation[1];
        Rect map = item.manager.computeMapRect(this, rect);
        // The card claims the manager when it is free, already ours, showing our package, or when
        // the other card's map is not shown.
        if (item.manager.view == null || item.manager.view == this
                || item.key.equals(item.manager.currentPackage) || !item.manager.isViewShown()) {
            item.manager.view = this;
            // The manager is claimed even when the map rect is empty; the map is shown only for a
            // non-empty rect.
            if (map.width() > 0 && map.height() > 0) {
                item.show();
                item.manager.mapRect = new Rect(map);
                // Each placement cancels and re-posts hideRunnable 120 ms later, so it runs only
                // after placements stop arriving for that long.
                item.manager.handler.removeCallbacks(item.manager.hideRunnable);
                item.manager.handler.postDelayed(item.manager.hideRunnable, 120);
            }
        }
    }

    /**
     * Our rect on screen, clipped by the visible docked bars of the nearest {@link DockLayout} ancestor
     * unless that leaves half the size or less.
     */
    public final Rect computeVisibleRect(int width, int height) {
        // Also fills screenLocation, which refresh() then copies into offset.
        getLocationOnScreen(screenLocation);
        Rect result = new Rect(screenLocation[0], screenLocation[1], screenLocation[0] + width, screenLocation[1] + height);
        ViewParent p = getParent();
        // Only the nearest DockLayout ancestor is used; the loop breaks after handling it.
        while (p != null) {
            if (p instanceof DockLayout) {
                Rect viewport = new Rect(result);
                DockLayout dock = (DockLayout) p;
                if (!dock.bars.isEmpty()) {
                    int[] dockLocation = new int[2];
                    dock.getLocationOnScreen(dockLocation);
                    for (DockBar bar : dock.bars) {
                        if (bar.getVisibility() != VISIBLE) {
                            continue;
                        }
                        Rect barRect = new Rect(bar.frame);
                        // bar.frame is shifted by the dock's screen position so it can be compared
                        // with the screen-space viewport.
                        barRect.offset(dockLocation[0], dockLocation[1]);
                        if (!Rect.intersects(viewport, barRect)) {
                            continue;
                        }
                        // Vertical bars trim the right edge when trailing and the left edge
                        // otherwise; horizontal bars trim the bottom when trailing and the top
                        // otherwise.
                        if (bar.vertical) {
                            if (bar.trailing) {
                                viewport.right = Math.min(viewport.right, barRect.left);
                            } else {
                                viewport.left = Math.max(viewport.left, barRect.right);
                            }
                        } else if (bar.trailing) {
                            viewport.bottom = Math.min(viewport.bottom, barRect.top);
                        } else {
                            viewport.top = Math.max(viewport.top, barRect.bottom);
                        }
                    }
                }
                // Example: width 400 and height 300 with a bar that leaves 180 px of width gives
                // 180 > 200, which is false, so the unclipped rect is kept. Integer division makes
                // width 401 need more than 200 as well.
                if (viewport.width() > width / 2 && viewport.height() > height / 2) {
                    result = viewport;
                }
                break;
            }
            p = p.getParent();
        }
        return result;
    }

    /**
     * Top-left screen position copied in refresh() just before the map rect is computed.
     */
    public final int[] offset = new int[2];

    public final int[] scratch = new int[2];

    /**
     * Added and removed together with layoutListener on attach and detach.
     */
    public final FloatMapPreDrawListener preDrawListener = new FloatMapPreDrawListener(this);

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Refreshes only when the bounds actually changed.
        if (changed) {
            refresh();
        }
    }

    public final int[] screenLocation = new int[2];

    /**
     * Resets the title first (info icon off, padding zero, icon visible) because only the
     * not-installed branch turns the icon back on and only its expanded form hides the icon.
     * Conflict is checked before tucked-away, and both need the package installed, so an
     * uninstalled package always gets the install prompt.
     */
    public final void updateContent() {
        Context context = getContext();
        buttonRow.removeAllViews();
        setInfoIconEnabled(false);
        titleView.setPadding(0, 0, 0, 0);
        iconView.setVisibility(VISIBLE);
        if (conflicting && item.manager.isInstalled(item.key)) {
            // The other package is named only while the manager reports its map as shown;
            // otherwise the subtitle holds just the general advice.
            String other = item.manager.isViewShown() ? item.manager.currentPackage : null;
            titleView.setText("同时只能显示一个悬浮地图");
            subtitleView.setText((other != null
                    ? "「" + item.repository.getLabel(other) + "」已经浮在另一格上。" : "")
                    + "这一格换成别的应用或组件，或者把那一格换掉");
        } else if (tuckedAway && item.manager.isInstalled(item.key)) {
            String labelName = String.valueOf(item.repository.getLabel(item.key));
            String labelSuffix = labelName.contains("悬浮") ? labelName : labelName + "（悬浮版）";
            titleView.setText(labelSuffix + "先收起来了");
            String reason;
            // An obscured map slot wins; otherwise the host's state is checked in order, and any
            // case left unmatched, including a null hostWindow, falls back on holdCount.
            if (item.manager.obscured) {
                reason = "地图位被别的画面盖住了（比如倒车影像），挪开后地图会回到这里";
            } else {
                reason = null;
                AppHost hostWindow = item.manager.hostWindow;
                if (hostWindow != null) {
                    HomeActivity host = hostWindow.home;
                    if (host.coveredByOtherScreen) {
                        reason = "桌面被别的画面盖住了（比如倒车影像），挪开后地图会回到这里";
                    } else if (host.widgetBarEditor.editingBar != null) {
                        reason = "正在编辑组件条，完成后地图会回到这里";
                    } else if (!host.sidePanel.isOpen() && !host.popupMenu.isShowing()) {
                        if (host.appWindows.hasOpenApps()) {
                            reason = "关掉全部应用后，地图会回到这里";
                        } else if (host.leftDesktop) {
                            reason = "回到桌面后，地图会回到这里";
                        } else if (host.starting) {
                            reason = "桌面还在启动，一会儿地图就会回到这里";
                        } else if (!host.resumed || host.focusLost && !host.focusRestored) {
                            reason = "桌面不在最前面，回到桌面后地图会回到这里";
                        }
                    } else {
                        reason = "关掉弹出的面板后，地图会回到这里";
                    }
                }
                if (reason == null) {
                    reason = item.manager.holdCount > 0
                            ? "弹出的窗口关掉后，地图会回到这里"
                            : "回到桌面后，地图会回到这里";
                }
            }
            subtitleView.setText(reason);
        } else if (!item.manager.isInstalled(item.key)) {
            titleView.setText("地图位");
            setInfoIconEnabled(true);
            // explanationExpanded swaps the short prompt for the longer install explanation and hides the
            // icon to make room.
            if (!explanationExpanded) {
                subtitleView.setText("装好悬浮地图后，地图显示在这里");
                TextView install = UiFactory.button(context, "装好了，去指定", true,
                        new ContextClickListener(3, context));
                buttonRow.addView(install);
                // A quiet hint that turns into the download link on its first tap.
                TextView link = UiFactory.text(context, "没有悬浮地图？", 12f, UiFactory.mutedColor);
                link.setOnClickListener(new ActionClickListener(5, link, context));
                LayoutParams linkLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                linkLp.leftMargin = UiFactory.dp(context, 10);
                buttonRow.addView(link, linkLp);
            } else {
                iconView.setVisibility(GONE);
                subtitleView.setText("普通版的地图靠「高德地图车机版 悬浮版」或「百度地图 悬浮版」自己浮在桌面上，"
                        + "装好后这个窗口就是地图。装的是别的悬浮改版就去「高级功能 → 窗口」指定它");
                TextView get = UiFactory.button(context, "下载悬浮地图", true,
                        new ContextClickListener(4, context));
                buttonRow.addView(get);
                TextView how = UiFactory.button(context, "怎么装", false,
                        new ContextClickListener(5, context));
                LayoutParams lp = new FloatMapLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.leftMargin = UiFactory.dp(context, 10);
                buttonRow.addView(how, lp);
            }
        } else {
            // Installed, with neither flag set: tells the user the map belongs here and offers
            // open, overlay-permission and test buttons.
            String label = String.valueOf(item.repository.getLabel(item.key));
            // Don't repeat the suffix when the label already has it.
            if (!label.contains("悬浮")) {
                label = label + "（悬浮版）";
            }
            titleView.setText(label + "显示在这里");
            subtitleView.setText("看到这张卡说明它没浮上来：点「打开」拉起它"
                    + "（停在地图里就按小白点或主页键回来），或者去它的设置里开悬浮窗权限");
            TextView open = UiFactory.button(context, "打开", true, new FloatMapClickListener(this, 1));
            buttonRow.addView(open);
            TextView overlay = UiFactory.button(context, "悬浮窗权限", false,
                    new FloatMapActionListener(this, context, 0));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = UiFactory.dp(context, 10);
            buttonRow.addView(overlay, lp);
            TextView testButton = UiFactory.button(context, "测试悬浮", false,
                    new FloatMapActionListener(this, context, 1));
            LayoutParams slp = new FloatMapLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            slp.leftMargin = UiFactory.dp(context, 10);
            buttonRow.addView(testButton, slp);
        }
    }

    /**
     * Shows or clears the info icon after the title; while shown, tapping the title toggles
     * the install explanation.
     */
    public final void setInfoIconEnabled(boolean enabled) {
        if (!enabled) {
            // Clearing the listener and clickability leaves taps on the title inert in every other
            // state.
            titleView.setCompoundDrawablesRelative(null, null, null, null);
            titleView.setOnClickListener(null);
            titleView.setClickable(false);
            return;
        }
        Context context = getContext();
        Drawable icon = context.getDrawable(R.drawable.ic_info);
        if (icon != null) {
            // mutate() keeps the tint from spreading to other users of the same drawable.
            icon = icon.mutate();
            // The tint and the content description follow explanationExpanded at the time of the
            // call, so they change only when this method runs again.
            icon.setTint(explanationExpanded ? UiFactory.accentColor : UiFactory.mutedColor);
            int d = UiFactory.dp(context, 18);
            icon.setBounds(0, 0, d, d);
        }
        // A null icon is passed through as is, leaving the title without an icon but still
        // clickable.
        titleView.setCompoundDrawablesRelative(null, null, icon, null);
        titleView.setCompoundDrawablePadding(UiFactory.dp(context, 6));
        int p = UiFactory.dp(context, 8);
        titleView.setPadding(p, p, p, p);
        titleView.setContentDescription(explanationExpanded ? "收起说明" : "展开说明：怎么装悬浮地图");
        titleView.setOnClickListener(new FloatMapClickListener(this, 0));
    }
}
