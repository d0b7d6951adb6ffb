package app.playback;

/**
 * What the user asked to play. kind is "song", "recent", "daily", "liked" or "playlist"; name and
 * artist are never null, empty when not said.
 */
public final class SearchRequest {
    public final String kind;
    public final String name;
    public final String artist;

    public SearchRequest(String kind, String name, String artist) {
        this.kind = kind;
        this.name = name;
        this.artist = artist;
    }

    // The text searched for a song: artist and title.
    public String label() {
        return (artist + " " + name).trim();
    }

    // The text spoken back, e.g. 周杰伦的晴天.
    public String displayText() {
        if (!"song".equals(kind)) return SongPlayer.describeRequest(this);
        return artist.isEmpty() || name.isEmpty() ? label() : artist + "的" + name;
    }
}
