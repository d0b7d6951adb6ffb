package app.layout.editor;

/**
 * Callback receiving a single yes/no result.
 */
public interface BooleanCallback {
    /** Report a boolean answer back. */
    void onResult(boolean value);
}
