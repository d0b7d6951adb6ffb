package membership;

// Runs when a companion purchase is paid; kind 0 redraws the page so the new credit shows.
public final class CompanionCallback implements Runnable {
    public final CompanionPage page;
    public final int kind;

    public CompanionCallback(CompanionPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kinds other than 0 do nothing after payment.
        switch (kind) {
            case 0:
                // The redraw calls /companion again, so the new credit count comes from the
                // server.
                page.refresh();
                break;
        }
    }
}
