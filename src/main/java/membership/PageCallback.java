package membership;

import tasks.ErrorCallback;
import tasks.ResultCallback;

// End of the component catalogue load (kind 1): redraw the page either way, and say why it failed.
public final class PageCallback implements ResultCallback, ErrorCallback {
    public final ComponentsPage page;
    public final int kind;

    public PageCallback(ComponentsPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void accept(Object result) {
        // Only kind 1 is handled; other kinds ignore both result and error.
        switch (kind) {
            case 1:
                page.refresh();
                break;
        }
    }

    @Override
    public final void onError(String message, Exception error) {
        switch (kind) {
            case 1:
                page.toast("读不到组件列表：" + message);
                // Redraw on failure too, so the page does not keep waiting for a list that will
                // not come.
                page.refresh();
                break;
        }
    }
}
