package membership;

import android.os.Looper;

/**
 * Actions of the voice page: 0 and 1 redraw it when the engine or the speech output reports (on
 * any thread), 2 goes to membership or login, 4 to the car tools, 5 asks for the microphone.
 */
public final class SettingAction implements Runnable {
    public final VoiceSettings page;
    public final int kind;

    public SettingAction(VoiceSettings page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            case 1:
                // Reports may come from any thread, but views may only change on the main thread,
                // so this re-posts itself there.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    page.handler.post(this);
                    return;
                }
                page.refresh();
                break;
            case 2:
                // Buying needs a login; a logged-out user goes to the account page instead.
                if (page.account.isLoggedIn()) {
                    new MembershipPage(page.activity).showPurchaseDialog();
                } else {
                    BasePage.open(page.activity, "acct");
                }
                break;
            case 4:
                // 野菜语音 (cn.wayecai.voice) is installed from the car tools page.
                BasePage.open(page.activity, "market");
                break;
            case 5:
                // 5 is the request code the activity's permission result receives.
                page.activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 5);
                break;
        }
    }
}
