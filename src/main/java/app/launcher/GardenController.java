package app.launcher;

import cn.wayecai.launcher.HomeActivity;

// Shows and hides the 菜园 screen over the home screen; HomeActivity.gardenOpen mirrors it.
public final class GardenController {
    public final HomeActivity home;

    public GardenController(HomeActivity home) {
        this.home = home;
    }

    public final void setOpen(boolean open) {
        throw new UnsupportedOperationException("unfinished");
    }

    public final void open(boolean animate, boolean fromStart) {
        throw new UnsupportedOperationException("unfinished");
    }
}
