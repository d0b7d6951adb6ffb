package app.launcher;

import app.playback.SearchRequest;
import app.playback.VoiceAssistant;

// What a SongPlayer needs to report back: which app, for whom, what was asked, and the app's name.
public final class LaunchContext {
    /**
     * A plain holder; all four fields are fixed at construction.
     */
    public final String packageName;
    public final VoiceAssistant assistant;
    public final SearchRequest request;
    public final String appName;

    public LaunchContext(String packageName, VoiceAssistant assistant, SearchRequest request, String appName) {
        this.packageName = packageName;
        this.assistant = assistant;
        this.request = request;
        this.appName = appName;
    }
}
