package fonts;

import android.content.Context;

/**
 * Names of fonts as shown to the user.
 */
public final class FontNames {
    private FontNames() {
    }

    /** Built-in fonts have fixed names; a downloaded font is shown by its id. */
    public static String displayName(Context context, String fontId) {
        if ("round".equals(fontId)) return "圆体";
        if ("system".equals(fontId)) return "系统字体";
        return fontId;
    }
}
