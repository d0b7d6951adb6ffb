package tasks;

// Receives a background call's failure on the main thread.
public interface ErrorCallback {
    /**
     * message is ready to show as it is; WithdrawClick toasts it directly.
     */
    void onError(String message, Exception error);
}
