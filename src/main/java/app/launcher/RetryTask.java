package app.launcher;

import app.playback.SongPlayer;

// Resends a song request broadcast later, only while the same attempt is still running.
public final class RetryTask implements Runnable {
    public final SongPlayer player;
    public final int attempt;
    public final Runnable resend;
    public final int kind;

    public RetryTask(SongPlayer player, int attempt, Runnable resend, int kind) {
        this.player = player;
        this.attempt = attempt;
        this.resend = resend;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 13:
                // A retry for an earlier attempt finds index moved on and does nothing, as does
                // one that arrives after finish.
                if (!player.finished && player.index == attempt) resend.run();
                break;
        }
    }
}
