/*
 * Receives a key and whether it is now checked after a toggle.
 */
package app.media;

public interface ToggleListener {
    void onToggle(String key, boolean checked);
}
