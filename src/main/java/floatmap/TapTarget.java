package floatmap;

/**
 * What a gated tap on a slot item sets off.
 */
public interface TapTarget {
    /**
     * Called for a tap that has passed the gate.
     */
    void activate();
}
