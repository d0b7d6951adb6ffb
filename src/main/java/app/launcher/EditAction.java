/*
 * Each instance first opens a dialog from its button click, then, as that dialog's listener,
 * writes the choice into the launcher state, commits it through LauncherSync and refreshes the
 * page. For kind 9, arg is the current wake word; for kind 10, it is the LauncherState whose
 * cloudVoiceId decides the checked row. input is set only in the click path, so the kind 9 dialog
 * callback needs the click to have run first.
 */
package app.launcher;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import app.media.CloudVoiceInfo;
import app.playback.VoiceAssistant;
import app.playback.VoiceCloud;
import membership.VoiceSettings;

// The 修改 / 更换 buttons of the voice page: 9 edits the wake word, 10 picks the cloud voice.
// The same object answers the dialog it opens.
public final class EditAction implements View.OnClickListener, DialogInterface.OnClickListener {
    public final VoiceSettings page;
    public final VoiceAssistant voice;
    public final Object arg;
    public final int kind;
    public EditText input;

    public EditAction(VoiceSettings page, VoiceAssistant voice, Object arg, int kind) {
        this.page = page;
        this.voice = voice;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 9:
                input = page.builder.input("四个汉字", false);
                input.setText((String) arg);
                page.dialogs.newBuilder().setTitle("唤醒词").setView(page.scrollWrap(input))
                        .setPositiveButton("好", this).setNegativeButton("取消", null).show();
                break;
            case 10: {
                // Item 0 is "no cloud voice" (id 0); item i is VoiceCloud.voices[i - 1].
                String[] labels = new String[VoiceCloud.voices.length + 1];
                labels[0] = "不用（车机自己的播报）";
                int checked = 0;
                for (int i = 0; i < VoiceCloud.voices.length; i++) {
                    CloudVoiceInfo info = VoiceCloud.voices[i];
                    labels[i + 1] = info.name + " · " + info.description;
                    // If no voice matches the saved id, the dialog opens with row 0 checked.
                    if (info.id == ((LauncherState) arg).cloudVoiceId) checked = i + 1;
                }
                page.dialogs.newBuilder().setTitle("云端音色").setSingleChoiceItems(labels, checked, this)
                        .setNegativeButton("取消", null).show();
                break;
            }
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        StateStore store = page.store;
        LauncherState state = store.state();
        switch (kind) {
            case 9: {
                String word = input.getText().toString().trim();
                // A rejected word returns before the commit, so the saved word stays as it was.
                if (!LauncherState.isValidWakeWord(word)) {
                    page.toast("唤醒词要四个汉字");
                    return;
                }
                state.voiceWord = word;
                // The running assistant is updated as well as the saved state.
                voice.wakeWord = word;
                break;
            }
            case 10:
                // Tapping a single-choice item does not close the dialog by itself, so it is
                // dismissed before any check.
                dialog.dismiss();
                if (which > 0 && !page.account.isMember()) {
                    page.toast("云端音色是会员功能");
                    return;
                }
                // Row 3, for example, stores VoiceCloud.voices[2].id; row 0 stores 0.
                state.cloudVoiceId = which == 0 ? 0 : VoiceCloud.voices[which - 1].id;
                break;
            default:
                return;
        }
        LauncherSync.commit(store, store.appContext);
        page.refresh();
    }
}
