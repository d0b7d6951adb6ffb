package app.launcher;

// The step that runs after a holder is cleared and its cleanup has run (TaskRunnable kind 8).
public interface ChainedRunnable extends Runnable {
}
