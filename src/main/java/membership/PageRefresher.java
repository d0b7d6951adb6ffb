package membership;

// Runs when the key mapping plan closes; kind 1 redraws the page with the edited plan.
public final class PageRefresher implements Runnable {
    public final KeyDiagnosticsPage page;
    public final int kind;

    public PageRefresher(KeyDiagnosticsPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Other kinds do nothing; only kind 1 redraws.
        switch (kind) {
            case 1:
                page.refresh();
                break;
        }
    }
}
