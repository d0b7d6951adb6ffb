package editor;

/**
 * An editor panel that can be put away before another page opens.
 */
public interface PanelController {
    /**
     * Puts the panel away so another page can open over it.
     */
    void hide();
}
