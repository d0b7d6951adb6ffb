package theme;

/**
 * The names a saved state may use for theme and island looks.
 */
public final class ThemeTokens {
    /** "auto" follows the day/night switch. */
    public static final String[] THEMES = {"auto", "day", "night"};
    /** Island text colour: "ink" is the theme's text colour. */
    public static final String[] INK_OPTIONS = {"ink", "accent"};
    /** Island background: "theme" takes the theme's card colour. */
    public static final String[] BG_OPTIONS = {"black", "theme"};
    /**
     * "none" draws no edge.
     */
    public static final String[] EDGE_STYLES = {"line", "none"};

    private ThemeTokens() {
    }

    /** A literal colour, "#RRGGBB" or "#AARRGGBB", may stand in for a named option. */
    public static boolean isColorValue(String s) {
        // Whole string only. "#abc", a colour without '#', and seven digits all fail; "#80FF0000"
        // passes.
        return s != null && s.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }
}
