package tasks;

import android.os.Handler;
import android.os.Looper;

import app.launcher.TaskRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The one background runner: the call runs on the executor, its callbacks on the main thread.
public final class BatchAction {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool makes threads as needed with no upper limit. They are daemon threads, so they
     * never keep the process alive.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "yecai-batch");
        t.setDaemon(true);
        return t;
    });

    private BatchAction() {
    }

    public static void run(BackgroundCall call, ResultCallback onResult, ErrorCallback onError) {
        // Returns at once; the outcome arrives through one of the two callbacks.
        executor.execute(new TaskRunnable(call, onResult, onError, 5));
    }
}
