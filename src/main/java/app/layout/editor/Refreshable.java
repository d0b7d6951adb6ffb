package app.layout.editor;

/**
 * Something on screen that brings itself up to date: a view redrawn from its data, or a choice
 * dialog closed before its item runs (ActionClickListener 0).
 */
public interface Refreshable {
    /**
     * Takes no argument: the implementation decides what to re-read.
     */
    void refresh();
}
