package panel;

/**
 * The window that hosts the control panel; the home window's AppHost is one.
 */
public interface PanelHost {
}
