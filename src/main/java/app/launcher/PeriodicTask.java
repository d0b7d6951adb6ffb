package app.launcher;

import android.os.SystemClock;

import app.playback.SongPlayer;

// A song request's repeating check, posted every 500 ms while a strategy waits.
public final class PeriodicTask implements Runnable {
    public final SongPlayer player;
    public final int kind;

    public PeriodicTask(SongPlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 12: {
                SongPlayer p = player;
                // A finished request stops the loop here; nothing is posted again.
                if (p.finished) return;
                String[] now = p.readNowPlaying(p.mediaManager.getController(p.packageName));
                // A song must match by title; other requests count once anything new plays.
                boolean changed = !p.snapshotNowPlaying().equals(p.initialState);
                // now[0] is the title; with none, nothing can match and the check runs on toward
                // the timeout.
                if (now[0] != null && SongPlayer.matchesRequest(p.request, now[0], now[1], changed, true)) {
                    p.resolved = true;
                    p.finish(true);
                } else if (SystemClock.elapsedRealtime() - p.startedAt >= p.timeoutMs) {
                    // The timeout counts on the elapsed clock from startedAt, so wall-clock
                    // changes do not move it. This branch does not repost.
                    p.tryNextStrategy();
                } else {
                    // Reposts this same instance, so the loop keeps its player and kind.
                    p.handler.postDelayed(this, 500L);
                }
                break;
            }
        }
    }
}
