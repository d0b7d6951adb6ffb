package app.media;

// One Tencent Cloud speech voice; id is the cloud's voice type.
public final class CloudVoiceInfo {
    public final int id;
    public final String name;
    public final String description;

    public CloudVoiceInfo(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }
}
