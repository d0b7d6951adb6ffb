package app.launcher;

import android.widget.Button;

import app.launcher2.LauncherState;
import grid.LayoutGrid;
import layout.LayoutEntry;
import layout.LayoutRegistry;
import core.Server;
import membership.BasePage;
import tasks.BackgroundCall;
import tasks.ErrorCallback;

import java.util.function.Consumer;

import org.json.JSONObject;

// Settings-page jobs: 16 applies a layout as a state edit, 23 sends the key diagnostics, 24 is that send's failure.
public final class Task implements Consumer<LauncherState>, BackgroundCall, ErrorCallback {
    public final int kind;
    public final Object a;
    public final Object b;

    public Task(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    // The store's edit(task) hands it the live state, then saves and tells the listeners.
    @Override
    public final void accept(LauncherState state) {
        switch (kind) {
            case 16: {
                // For kind 16, b is the chosen entry and a the page to refresh.
                LayoutEntry entry = (LayoutEntry) b;
                // The old grid is read before setLayout replaces it, so recycle gets both the old
                // and the new one.
                LayoutGrid old = state.slotGroup(entry.portrait);
                state.setLayout(entry.portrait, entry.id, state.gridOf(entry));
                LayoutRegistry.recycle(old, state.slotGroup(entry.portrait));
                // Portrait takes a landscape choice while it follows landscape.
                if (!entry.portrait && state.portraitFollow) state.syncPortrait(false);
                ((BasePage) a).refresh();
                break;
            }
            default:
                // One class serves three roles; each kind is valid in one method only, the others
                // throw.
                throw new IllegalStateException("Task " + kind + " is not a state edit");
        }
    }

    @Override
    public final Object run() throws Exception {
        switch (kind) {
            // a is the report text and b the page; getString throws when the account has no
            // "token", which ends the call.
            case 23:
                // The report goes to the server with the account, so the author can answer the sender.
                return Server.call("/diagnostics/keys", ((BasePage) b).account.getString("token"),
                        new JSONObject().put("text", (String) a));
            default:
                throw new IllegalStateException("Task " + kind + " is not a background call");
        }
    }

    @Override
    public final void onError(String message, Exception error) {
        switch (kind) {
            case 24: {
                // The button comes back so the user can try again.
                Button send = (Button) a;
                // a is the send button and b the page.
                send.setEnabled(true);
                send.setText("重新发送");
                ((BasePage) b).toast("没发出去：" + message);
                break;
            }
            default:
                throw new IllegalStateException("Task " + kind + " is not an error callback");
        }
    }
}
