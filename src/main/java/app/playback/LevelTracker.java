package app.playback;

/**
 * Live level meter of the microphone, fed from the "voice-mic" thread.
 */
public final class LevelTracker {
    public volatile double averageDb;
    public volatile double peakDb;
    /** The smoothed level in dBFS, NaN before the first frame. */
    public volatile double level = Double.NaN;

    // Smooths over roughly ten frames (one second); the peak falls back 1 dB per frame.
    public synchronized void push(byte[] frame, double db) {
        // Each frame moves the average a tenth of the way: an average of -60 and a frame at -40
        // give -58.
        averageDb = Double.isNaN(averageDb) ? db : averageDb * 0.9 + db * 0.1;
        // A louder frame raises the peak at once; otherwise it drops 1 dB, so -20 then a frame at
        // -50 gives -21.
        peakDb = Math.max(db, peakDb - 1.0);
        level = averageDb;
    }
}
