package app.playback;

/**
 * Decides per level sample (dB) whether speech has ended or never started, against a noise floor
 * taken from the first three samples.
 */
public final class ThresholdDetector {

    public final boolean isSustained;
    public final int sampleLimit;
    /** How far over the floor speech must be; the wake listener sets it by 唤醒灵敏度. */
    public double margin = 10.0;

    public double floor;
    public int startIndex = -1;
    public int lastLoudIndex;
    public int quietCount;
    public int sampleCount;

    public ThresholdDetector(int sampleLimit, boolean isSustained) {
        this.isSustained = isSustained;
        this.sampleLimit = sampleLimit;
    }

    // Returns 0 to keep listening, 1 when speech has ended, 2 when nothing was heard.
    public final int onSample(double last) {
        sampleCount++;
        // The first three samples set the floor as their minimum, capped at -45 dB, and only a
        // fixed -35 dB threshold counts as loud here.
        if (sampleCount <= 3) {
            floor = sampleCount == 1 ? last : Math.min(floor, last);
            if (sampleCount == 3) {
                floor = Math.min(floor, -45.0);
            }
            if (last > -35.0) {
                if (startIndex < 0) {
                    startIndex = sampleCount - 1;
                }
                lastLoudIndex = sampleCount;
            }
            return 0;
        }
        // After that, loud means margin (10 dB) over the floor but never below -50 dB; e.g. floor
        // -60 gives -50, floor -45 gives -35.
        if (last > Math.max(floor + margin, -50.0)) {
            if (startIndex < 0) {
                startIndex = sampleCount - 1;
            }
            quietCount = 0;
            lastLoudIndex = sampleCount;
        } else if (startIndex >= 0) {
            quietCount++;
        }
        // In sustained mode, a loud burst confined to the first three samples followed by two
        // quiet ones is discarded as a start click, and listening restarts.
        if (isSustained && startIndex == 0 && lastLoudIndex <= 3 && sampleCount - lastLoudIndex >= 2) {
            startIndex = -1;
            quietCount = 0;
        }
        // Eight quiet samples in a row after speech end the utterance.
        int settle = 8;
        if (startIndex >= 0 && quietCount >= settle) {
            return 1;
        }
        if (startIndex < 0 && sampleCount >= sampleLimit) {
            return 2;
        }
        // Hard cap: max(0, limit-50)+100 samples, e.g. limit 200 stops at 250, even if speech
        // keeps going.
        if (sampleCount >= Math.max(0, sampleLimit - 50) + 100) {
            return startIndex < 0 ? 2 : 1;
        }
        return 0;
    }
}
