/*
 * Tracks other apps' media sessions: refreshSessions registers this object once as the
 * session-change listener, then passes the current list to onActiveSessionsChanged. That method
 * rebuilds the package-to-controller map and records each title and artist in nowPlaying, and
 * getController reads that map. sessionAccess is set once, in the constructor, from the secure
 * setting that lists enabled notification listeners.
 */
package app.media;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.provider.Settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The other apps' media sessions, per package. Reading them needs this app's notification access.
 */
public final class MediaLibrary implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final Context context;
    public volatile boolean sessionAccess;
    /** What each package reports as playing. */
    public final Map<String, MediaEntry> nowPlaying = new ConcurrentHashMap<>();
    private final Map<String, MediaController> controllers = new ConcurrentHashMap<>();
    /**
     * Keeps the listener from being added twice; it is never reset, so later calls only read the
     * sessions again.
     */
    private boolean watching;

    public MediaLibrary(Context context) {
        this.context = context;
        try {
            String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            // The list holds component names such as package/class, so the check looks for this
            // package followed by "/"; if the setting is missing or the read fails, sessionAccess
            // stays false.
            sessionAccess = listeners != null && listeners.contains(context.getPackageName() + "/");
        } catch (Throwable t) {
            AppLog.error("MediaLibrary", t);
        }
    }

    // Reads the sessions now and keeps watching, so an app started later is seen with its session.
    public void refreshSessions() {
        try {
            MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
            ComponentName listener = new ComponentName(context, MediaListener.class);
            if (!watching) {
                manager.addOnActiveSessionsChangedListener(this, listener);
                watching = true;
            }
            // The first read goes through the same method as the system callback, so both fill the
            // maps the same way.
            onActiveSessionsChanged(manager.getActiveSessions(listener));
        } catch (Throwable t) {
            AppLog.error("MediaLibrary", t);
        }
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> sessions) {
        if (sessions == null) return;
        // The controllers map is rebuilt from scratch, but nowPlaying is not cleared, so a package
        // keeps its last title after its session ends or reports no title.
        controllers.clear();
        for (MediaController c : sessions) {
            // If one package has two sessions, the later one in the list wins.
            controllers.put(c.getPackageName(), c);
            MediaMetadata m = c.getMetadata();
            if (m != null && m.getString(MediaMetadata.METADATA_KEY_TITLE) != null) {
                nowPlaying.put(c.getPackageName(), new MediaEntry(m.getString(MediaMetadata.METADATA_KEY_TITLE),
                        m.getString(MediaMetadata.METADATA_KEY_ARTIST)));
            }
        }
    }

    /** Null when the package has no session. */
    public MediaController getController(String pkg) {
        // A null pkg must not reach get, since ConcurrentHashMap throws on a null key.
        return pkg == null ? null : controllers.get(pkg);
    }
}
