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
                throw new UnsupportedOperationException("unfinished");
        }
    }
}
