package editor;

/**
 * Work waiting for an editing session to close.
 */
public interface PendingAction extends Runnable {
}
