package app.playback;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThresholdDetectorTest {
    // Feeds the levels, the last one repeated, until a verdict: "verdict@samples".
    static String run(ThresholdDetector d, double... db) {
        for (int i = 0; ; i++) {
            int verdict = d.onSample(db[Math.min(i, db.length - 1)]);
            if (verdict != 0) return verdict + "@" + (i + 1);
        }
    }

    @Test
    public void speechEndsAfterEightQuietSamplesOverTheFloor() {
        // Car noise at -40 dB: the floor is capped at -45, so only above -35 is speech.
        assertEquals("1@13", run(new ThresholdDetector(50, true), -40, -40, -40, -20, -30, -40));
        assertEquals("2@50", run(new ThresholdDetector(50, true), -40, -40, -40, -45));
        // A quiet car (-60) lowers the bar to -50, so -45 is speech there.
        assertEquals("1@12", run(new ThresholdDetector(50, true), -60, -60, -60, -45, -60));
        // Speech that never stops is cut at limit - 50 + 100 samples.
        assertEquals("1@250", run(new ThresholdDetector(200, true), -20));
    }

    @Test
    public void aClickAtTheStartIsNoSpeechOnlyWhenSustained() {
        assertEquals("2@50", run(new ThresholdDetector(50, true), -20, -60));
        assertEquals("1@11", run(new ThresholdDetector(50, false), -20, -60));
    }
}
