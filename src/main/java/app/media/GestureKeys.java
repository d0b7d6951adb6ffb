package app.media;

// Default actions of the gestures; name is the action id saved in the state.
public final class GestureKeys {
    /**
     * Saved state holds only name, so read actions match these by name.
     */
    public static final GestureKeys LEAF_LONG = new GestureKeys("none");
    public static final GestureKeys HOME_KEY = new GestureKeys("home");

    public final String name;

    private GestureKeys(String name) {
        this.name = name;
    }
}
