package floatmap;

/**
 * Ends a gate's window after an activation: the gate forgets which key fired last.
 */
public final class TapResetTask implements Runnable {
    public final TapGate gate;

    public TapResetTask(TapGate gate) {
        this.gate = gate;
    }

    @Override
    public final void run() {
        // Both fields are cleared together so no key stays paired with an old time.
        gate.lastKey = null;
        gate.lastTime = 0L;
    }
}
