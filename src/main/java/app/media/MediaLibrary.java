package app.media;

import android.content.Context;
import android.media.session.MediaController;
import android.provider.Settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The other apps' media sessions, per package. Reading them needs this app's notification access.
 */
public final class MediaLibrary {
    public final Context context;
    public volatile boolean sessionAccess;
    /** What each package reports as playing. */
    public final Map<String, MediaEntry> nowPlaying = new ConcurrentHashMap<>();
    private final Map<String, MediaController> controllers = new ConcurrentHashMap<>();

    public MediaLibrary(Context context) {
        this.context = context;
        try {
            String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            sessionAccess = listeners != null && listeners.contains(context.getPackageName() + "/");
        } catch (Throwable t) {
            AppLog.error("MediaLibrary", t);
        }
    }

    public void refreshSessions() {
        throw new UnsupportedOperationException("unfinished");
    }

    /** Null when the package has no session. */
    public MediaController getController(String pkg) {
        return pkg == null ? null : controllers.get(pkg);
    }
}
