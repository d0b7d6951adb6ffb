package app.media;

// Told after the app list was reloaded.
public interface AppsListener {
    /**
     * No argument: listeners re-read the whole list, not a difference.
     */
    void onAppsChanged();
}
