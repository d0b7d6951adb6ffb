package app.media;

// Latest version of one car tool as the server reports it.
public final class ToolInfo {
    public long versionCode;
    public String versionName;
    public long sizeBytes;
    /**
     * Starts empty, not null; the other fields keep Java's defaults until set.
     */
    public String note = "";
    public boolean freeToDownload;
    public int lockDays;
    public int remainDays;
    public String url;
    public String sha256;
}
