package app.media;

// A font offered by the font store; file is the name it is saved under once downloaded.
public final class FontPackage {
    public final String name;
    public final String file;

    public FontPackage(String name, String file) {
        this.name = name;
        this.file = file;
    }

    /**
     * The saved file name, not the display name.
     */
    public String fileName() {
        return file;
    }
}
