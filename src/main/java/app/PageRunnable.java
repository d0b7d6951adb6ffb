package app;

import membership.MembershipPage;

// Timed work of the membership page.
public final class PageRunnable implements Runnable {
    public final MembershipPage page;
    public final int kind;

    public PageRunnable(MembershipPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4:
                // Every 3 s while a QR login runs: a login finished meanwhile (another page of the
                // settings screen, a pending poll) shows at once.
                if (page.account.isLoggedIn()) {
                    page.stopQrLogin();
                    page.refresh();
                } else if (page.qrTask != null) {
                    // Reposting this same object keeps a single poll chain. Once qrTask is null
                    // the chain simply stops.
                    page.handler.postDelayed(this, 3000L);
                }
                break;
        }
    }
}
