package app.launcher;

// The listener of one voice session: the mic thread hands it every frame.
public final class ActivityTaskHandle {
    /** The VoiceAssistant that started the session; its handler gets the mic's warnings. */
    public final Object owner;

    public ActivityTaskHandle(Object owner) {
        this.owner = owner;
    }

    // Called on the mic thread with each 3200-byte frame and its level in dB.
    public final void onFrame(byte[] frame, double db) {
        throw new UnsupportedOperationException("unfinished");
    }
}
