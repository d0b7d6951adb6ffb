package tasks;

// Receives a background call's result on the main thread.
public interface ResultCallback {
    /**
     * result is whatever BackgroundCall.run returned and may be null.
     */
    void accept(Object result);
}
