/*
 * Holds one dialog choice: an icon resource, a label, the Runnable to run, and whether the dialog
 * closes after it runs.
 */
package app.layout.editor;

public final class MenuItem {
    public final int iconRes;
    public final String label;
    public final Runnable action;
    public final boolean closeOnRun;

    public MenuItem(int iconRes, Runnable action, String label, boolean closeOnRun) {
        this.iconRes = iconRes;
        this.label = label;
        this.action = action;
        this.closeOnRun = closeOnRun;
    }

    /**
     * The shorthand defaults closeOnRun to true and takes the label before the action.
     */
    public static MenuItem create(int iconRes, String label, Runnable listener) {
        return new MenuItem(iconRes, listener, label, true);
    }
}
