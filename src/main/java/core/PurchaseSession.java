package core;

/**
 * One purchase attempt inside the purchase dialog: the order, its pay QR and the payment polling.
 * Closing the dialog ends it. Only the server's answer may mark the order paid.
 */
public final class PurchaseSession {
    public final AccountState account;

    public PurchaseSession(AccountState account) {
        this.account = account;
    }
}
