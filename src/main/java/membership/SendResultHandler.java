package membership;

import android.widget.Button;

import tasks.ResultCallback;

// The key diagnostics log reached the server (kind 1). The button stays off so it is not sent twice.
public final class SendResultHandler implements ResultCallback {
    public final Button sendBtn;
    public final KeyDiagnosticsPage page;
    /**
     * Decided by the caller before sending; it only picks which toast is shown.
     */
    public final boolean noKeyLog;
    public final int kind;

    public SendResultHandler(Button sendBtn, KeyDiagnosticsPage page, boolean noKeyLog, int kind) {
        this.sendBtn = sendBtn;
        this.page = page;
        this.noKeyLog = noKeyLog;
        this.kind = kind;
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 1:
                // Only the text changes; this handler never turns the button back on.
                sendBtn.setText("已发送");
                // A log without any recognised key tells the author little; the user should press the keys first.
                if (noKeyLog) {
                    page.toast("已发送。不过日志里没有认到按键、新广播或日志的记录，先按几下要映射的键再发一次更有用");
                } else {
                    page.toast("已发送，谢谢");
                }
                break;
        }
    }
}
