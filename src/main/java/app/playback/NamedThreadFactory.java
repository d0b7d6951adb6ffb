package app.playback;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable task) {
        // Kind 0 gives a daemon thread so it never keeps the process alive; any other kind gives a
        // non-daemon minimum-priority thread.
        switch (kind) {
            case 0:
                Thread pump = new Thread(task, "voice-nudge");
                pump.setDaemon(true);
                return pump;
            default:
                Thread scan = new Thread(task, "yecai-floatscan");
                scan.setPriority(Thread.MIN_PRIORITY);
                return scan;
        }
    }
}
