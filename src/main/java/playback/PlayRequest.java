package playback;

/**
 * What to play and where; filled field by field by the caller.
 */
public final class PlayRequest {
    /**
     * Fields start as false or null; a null targetId leaves the display unset.
     */
    public boolean autoPlay;
    public String itemId;
    public String targetId;
    public String title;
}
