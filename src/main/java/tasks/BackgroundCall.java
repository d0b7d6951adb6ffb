package tasks;

// Work that runs on the background executor; its result goes to a ResultCallback.
public interface BackgroundCall {
    /**
     * Runs off the main thread, so it must not touch views; a thrown exception goes to the error
     * callback.
     */
    Object run() throws Exception;
}
