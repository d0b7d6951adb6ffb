/*
 * Receives a key and its new enabled state when a toggle changes.
 */
package app.media;

public interface ToggleCallback {
    void onToggle(String key, boolean enabled);
}
