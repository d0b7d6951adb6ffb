package editor;

/**
 * An open editing session that must be closed before a pending action runs.
 */
public interface EditorSession {
    /**
     * Ends the session; pending work waits until this has run.
     */
    void close();
}
