package state;

/** What the window picker needs to know of one desktop slot. */
public final class WindowSlot {
    /**
     * Both flags are fixed at construction; a changed slot needs a new WindowSlot.
     */
    private final boolean locked;
    /** The slot shows a tool or a group, not an app window. */
    private final boolean hidden;

    public WindowSlot(boolean locked, boolean hidden) {
        this.locked = locked;
        this.hidden = hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isHidden() {
        return hidden;
    }
}
