package editor;

/**
 * Told which key was picked on an overlay.
 */
public interface OverlayListener {
    /**
     * key is the one chosen by a tap on the overlay.
     */
    void onSelected(String key);
}
