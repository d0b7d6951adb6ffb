package settings;

// The launcher's own settings as last saved; offsets are in pixels, the package may be null.
public final class LauncherSettings {
    /**
     * Portrait and landscape offsets are stored apart; unset ones read 0.
     */
    public int portraitX;
    public int portraitY;
    public int landscapeX;
    public int landscapeY;
    public String customPackage;
}
