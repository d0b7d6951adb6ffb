package editor;

/**
 * An editing overlay whose taps report a chosen key to its listener.
 */
public final class Overlay {
    /** Null while nobody listens; taps are then ignored. */
    public OverlayListener listener;
}
