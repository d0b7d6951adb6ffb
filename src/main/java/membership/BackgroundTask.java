package membership;

import core.Server;
import tasks.BackgroundCall;

// Background server calls of the settings pages; kind 11 fetches the component catalogue.
public final class BackgroundTask implements BackgroundCall {
    public final int kind;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object run() throws Exception {
        switch (kind) {
            case 11:
                // Sent with no token, so the catalogue can be read without logging in.
                return Server.call("/components", null, null);
            // Any other kind throws rather than returning null.
            default:
                throw new IllegalStateException("BackgroundTask kind " + kind);
        }
    }
}
