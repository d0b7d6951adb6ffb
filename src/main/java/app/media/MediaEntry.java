package app.media;

// What a music app's media session reports as playing.
public final class MediaEntry {
    public final String title;
    /**
     * May be null; only a non-null title makes an entry.
     */
    public final String artist;

    public MediaEntry(String title, String artist) {
        this.title = title;
        this.artist = artist;
    }
}
