package worker;

// Told once the app's background work has its first results.
public interface ReadyListener {
    /**
     * Nothing is passed; the listener fetches the results it needs itself.
     */
    void onReady();
}
