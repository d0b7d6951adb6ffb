package membership;

import java.util.function.Consumer;

// A list of choices; a tapped row (ClickDispatcher kind 16) passes its value to onPick.
public final class ChoiceAdapter {
    /**
     * Gets the tapped row's value, once for each tap.
     */
    public final Consumer<String> onPick;

    public ChoiceAdapter(Consumer<String> onPick) {
        this.onPick = onPick;
    }
}
