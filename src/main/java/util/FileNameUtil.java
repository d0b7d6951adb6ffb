package util;

// Joins two pieces of a label; despite the name nothing here touches files.
public final class FileNameUtil {
    private FileNameUtil() {
    }

    public static String concat(String a, String b) {
        // Plain concatenation, so a null piece reads "null": concat(null, "a") is "nulla".
        return a + b;
    }
}
