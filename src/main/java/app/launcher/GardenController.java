package app.launcher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.wayecai.launcher.HomeActivity;
import editor.PanelController;
import ui.UiFactory;

// Shows and hides the 菜园 screen over the home screen; HomeActivity.gardenOpen mirrors it.
public final class GardenController implements PanelController {
    public final HomeActivity home;
    public View view;

    public GardenController(HomeActivity home) {
        this.home = home;
    }

    public final void setOpen(boolean open) {
        if (open) {
            // Opening through setOpen never animates.
            open(false, false);
        } else if (home.gardenOpen) {
            ((ViewGroup) view.getParent()).removeView(view);
            home.gardenOpen = false;
        }
    }

    @Override
    public final void hide() {
        setOpen(false);
    }

    // fromStart is not used: the garden has a single page.
    public final void open(boolean animate, boolean fromStart) {
        // An open garden is not stacked a second time.
        if (home.gardenOpen) return;
        LinearLayout page = new LinearLayout(home);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(UiFactory.backgroundColor);
        int pad = UiFactory.dp(home, 24.0F);
        page.setPadding(pad, pad, pad, pad);
        page.addView(UiFactory.boldText(home, "菜园", 22.0F, UiFactory.textPrimary));
        page.addView(UiFactory.button(home, "回到桌面", false, v -> setOpen(false)));
        // ClickDispatcher's default kind puts the garden away, then opens the immersive display settings.
        page.addView(UiFactory.button(home, "沉浸设置", false, new ClickDispatcher(-1, this, home)));
        view = page;
        home.addContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (animate) {
            page.setAlpha(0.0F);
            // Only the alpha fades. Without animate the page appears at once.
            page.animate().alpha(1.0F).setDuration(200L);
        }
        // Set only after the page is attached.
        home.gardenOpen = true;
    }
}
