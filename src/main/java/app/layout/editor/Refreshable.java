package app.layout.editor;

/**
 * A view that redraws itself from its current data.
 */
public interface Refreshable {
    void refresh();
}
