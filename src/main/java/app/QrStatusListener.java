package app;

import android.graphics.Bitmap;

import membership.MembershipPage;

// Carries a QR login's progress to the membership page.
public final class QrStatusListener {
    public final MembershipPage page;

    public QrStatusListener(MembershipPage page) {
        this.page = page;
    }

    public final void onStatus(Bitmap qr, String status) {
        // Every status carries the bitmap to show; onExpired passes the current one back.
        page.setQr(qr, status);
    }

    // The old code stays on screen, faded, until a new one is asked for.
    public final void onExpired(String status) {
        // Set before setQr so the redraw already treats the code as expired.
        page.qrExpired = true;
        page.setQr(page.qrBitmap, status);
    }

    public final void onLoggedIn() {
        page.stopQrLogin();
        // The device list belongs to the account that was signed in before.
        page.devices.items = null;
        page.refresh();
    }
}
