package membership;

import java.util.function.BiFunction;

// Map.merge function that counts: the old count plus the new one.
public final class CountMerger implements BiFunction<Integer, Integer, Integer> {
    @Override
    public final Integer apply(Integer a, Integer b) {
        // Map.merge calls this only when a count exists, so neither side is null. The sum wraps
        // past Integer.MAX_VALUE.
        return a + b;
    }
}
