package app.playback;

/**
 * Min and max level per 10-second slot for the last six slots, newest at index 5; NaN marks a slot
 * with no samples.
 */
public final class MinMaxWindow {

    public final double[] maxes = new double[6];
    public final double[] mins = new double[6];
    public long slotIndex = -1;

    public synchronized void addSample(double db, long nowMs) {
        long slot = nowMs / 10_000L;
        if (slot != slotIndex) {
            // Shift by the number of elapsed slots, capped at 6 since that clears everything; the
            // first sample clears all six. A clock going backwards gives a negative shift and no
            // shift.
            long shift = slotIndex < 0 ? 6 : Math.min(6, slot - slotIndex);
            for (int i = 0; i < shift; i++) {
                System.arraycopy(maxes, 1, maxes, 0, 5);
                System.arraycopy(mins, 1, mins, 0, 5);
                maxes[5] = Double.NaN;
                mins[5] = Double.NaN;
            }
            slotIndex = slot;
        }
        // The first sample in a slot replaces NaN; later samples widen the range.
        maxes[5] = Double.isNaN(maxes[5]) ? db : Math.max(maxes[5], db);
        mins[5] = Double.isNaN(mins[5]) ? db : Math.min(mins[5], db);
    }

}
