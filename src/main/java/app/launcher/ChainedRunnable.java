package app.launcher;

// The step that runs after a holder is cleared and its lock released (TaskRunnable kind 8).
public interface ChainedRunnable extends Runnable {
}
