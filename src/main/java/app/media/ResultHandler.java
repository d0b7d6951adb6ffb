package app.media;

import membership.PageCallback;
import tasks.ResultCallback;

// Background results on the main thread; kind 0: the fetched component catalogue.
public final class ResultHandler implements ResultCallback {
    public final int kind;
    public final Catalog catalog;
    public final PageCallback callback;

    public ResultHandler(int kind, Catalog catalog, PageCallback callback) {
        this.kind = kind;
        this.catalog = catalog;
        this.callback = callback;
    }

    @Override
    public void accept(Object result) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("unfinished");
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
