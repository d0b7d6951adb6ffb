package app.launcher;

import app.media.AppRepository;

// Posted when the app list could not be read; tries the whole reload again.
public final class ReloadRetry implements Runnable {
    public final AppRepository repo;
    public final int kind;

    public ReloadRetry(AppRepository repo, int kind) {
        this.repo = repo;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // One retry per post; nothing here posts it again.
        switch (kind) {
            case 21:
                // refresh also warms the icons and tells the listeners, which a bare reload would not.
                repo.refresh(null);
                break;
        }
    }
}
