/*
 * Runs one of sixteen small jobs chosen by kind: home-menu edits, a settings call, a background
 * call whose result or error goes to the main handler, render-result fan-out, chained and delayed
 * steps, folder renaming, periodic audio-state logging, the microphone capture loop and a JPEG
 * snapshot write. The three Object fields are cast per kind, so a caller must pair each kind with
 * arguments of the matching types or run throws ClassCastException. Kind 5 creates kind 6
 * runnables to deliver errors, and kinds 9 and 12 schedule a Runnable read from a one-element
 * array.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.launcher2.LauncherFolder;
import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import app.launcher2.TaskEntry;
import app.launcher2.TaskParser;
import app.layout.editor.LayoutEditorView;
import app.media.AudioStateDescriber;
import app.playback.RefreshTask;
import app.playback.SpeechTrigger;
import app.playback.VoiceAssistant;
import app.playback.VoiceEvent;
import app.playback.VoiceMic;
import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.SettingsActivity;
import floatmap.TapGate;
import membership.BasePage;
import membership.MemberTaskPage;
import pet.render.RenderCallback;
import pet.render.RenderRequests;
import tasks.ApiException;
import tasks.BackgroundCall;
import tasks.BatchAction;
import tasks.ErrorCallback;
import tasks.ResultCallback;
import ui.ChoiceListLayout;
import ui.UiFactory;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

// Runs one of several small tasks; kind selects the task and the other three fields hold its arguments.
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; 0 to 14 are explicit cases and every other value falls to the
     * snapshot write.
     */
    public final int kind;
    /**
     * Usually the object the job acts on, such as the menu, activity, mic or gate; for kind 7 it
     * is the request key and for kind 8 the holder array.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    public TaskRunnable(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    // Kind 8: clears holder[0], runs cleanup[0], then the chained step.
    public TaskRunnable(String[] holder, Runnable[] cleanup, ChainedRunnable then) {
        this.kind = 8;
        this.target = holder;
        this.extra = cleanup;
        this.payload = then;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HomeMenu m = (HomeMenu) target;
                HomeActivity ctx = m.activity;
                String cur = ctx.stateStore.state().selectedOption;
                // The list is cleared and rebuilt, so only the row whose key equals the stored
                // selection is shown as chosen.
                ChoiceListLayout list = (ChoiceListLayout) payload;
                list.removeAllViews();
                for (int i = 0; i < LauncherState.optionKeys.length; i++) {
                    String k = LauncherState.optionKeys[i];
                    list.addView(UiFactory.optionRow(ctx, LauncherState.optionLabels[i], k.equals(cur),
                        new HomeMenuAction(m, k, (Runnable[]) extra, 1)));
                }
                break;
            }
            case 1: {
                HomeMenu m = (HomeMenu) target;
                // The app is added only when at least one dock slot holds an empty string;
                // otherwise a toast is shown and the state is left unchanged.
                if (!((LauncherState) payload).dockSlots().contains("")) {
                    m.activity.showToast("Dock 满了，先清空一格，或在设置里调大数量");
                } else {
                    HomeActivity ctx = m.activity;
                    StateStore store = ctx.stateStore;
                    store.state().addToDock((String) extra);
                    LauncherSync.commit(store, store.appContext);
                }
                break;
            }
            case 2: {
                HomeActivity ctx = ((HomeMenu) target).activity;
                StateStore store = ctx.stateStore;
                // The change is persisted, listeners are notified and the store is refreshed
                // before the toast, which shows extra rather than the stored payload.
                store.state().navMapChoice = (String) payload;
                store.persist(store.appContext);
                store.notifyChanged();
                store.refresh();
                ctx.showToast("导航用的地图：" + ((String) extra));
                break;
            }
            case 3: {
                HomeMenu m = (HomeMenu) target;
                // The open popup is closed first so the menu for the new item is not layered over
                // it.
                m.activity.popupMenu.close();
                m.openFor((String) payload, (Runnable) extra);
                break;
            }
            case 4: {
                ((SettingsActivity) target).applySetting((String) payload, (String) extra);
                break;
            }
            case 5: {
                BackgroundCall action = (BackgroundCall) target;
                Handler handler = BatchAction.mainHandler;
                Exception err;
                try {
                    // The call runs on the current thread, and only its outcome is posted to the
                    // main handler.
                    Object result = action.run();
                    ResultCallback resultCallback = (ResultCallback) payload;
                    // A null result callback drops the result silently, and the error path is not
                    // taken.
                    if (resultCallback == null) return;
                    handler.post(new FrameAction(3, resultCallback, result));
                    return;
                } catch (Exception e) {
                    err = e;
                }
                // For an ApiException the message is kept even when it is null; for other
                // exceptions a null message becomes toString().
                String msg = err.getMessage();
                if (err instanceof ApiException) msg = err.getMessage();
                else if (msg == null) msg = err.toString();
                ErrorCallback errCallback = (ErrorCallback) extra;
                if (errCallback != null) {
                    // The error is delivered as a kind 6 runnable on the main handler, so onError
                    // always runs there.
                    handler.post(new TaskRunnable(errCallback, msg, err, 6));
                }
                break;
            }
            case 6:
                ((ErrorCallback) target).onError((String) payload, (Exception) extra);
                break;
            case 7: {
                String key = (String) target;
                // The key stops being pending before any listener runs, so a request made from
                // inside a callback starts fresh instead of joining this batch.
                RenderRequests.pending.remove(key);
                RenderCallback listener = (RenderCallback) payload;
                String result = (String) extra;
                listener.onResult(result);
                // Waiters are removed in the same step they are read, so each one is called only
                // once per result.
                List<RenderCallback> listeners = RenderRequests.waiters.remove(key);
                if (listeners != null) {
                    for (RenderCallback l : listeners) l.onResult(result);
                }
                break;
            }
            case 8:
                ((String[]) target)[0] = null;
                ((Runnable[]) extra)[0].run();
                ((ChainedRunnable) payload).run();
                break;
            case 9:
                ((Runnable) target).run();
                ((FrameLayout) payload).postDelayed(((Runnable[]) extra)[0], 100L);
                break;
            case 10: {
                BasePage page = (MemberTaskPage) target;
                ((TaskParser) payload).entries.add((TaskEntry) extra);
                page.refresh();
                break;
            }
            case 11: {
                LayoutEditorView editorView = (LayoutEditorView) target;
                EditText field = (EditText) payload;
                String newName = field.getText().toString().trim();
                // A blank name keeps the menu open and shows a message, so the user can correct
                // it.
                if (newName.isEmpty()) { editorView.showMessage("名字不能是空的", false); break; }
                InputMethodManager imm = editorView.getContext().getSystemService(InputMethodManager.class);
                if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                editorView.menu.dismiss();
                StateStore store = editorView.stateStore;
                LauncherState state = store.state();
                LauncherFolder folder = state.folderById((String) extra);
                String normalized = LauncherState.normalizeName(newName);
                // If the folder is gone or normalization leaves nothing, the name stays as it was,
                // yet the state is still committed and the views refreshed.
                if (folder != null && !normalized.isEmpty()) {
                    folder.name = state.uniqueFolderName(normalized, folder);
                }
                LauncherSync.commit(store, store.appContext);
                // The list is filtered again with the current search text, and the detail panel is
                // redrawn only when it is visible and an app is selected.
                editorView.filter(editorView.searchField.getText().toString());
                if (editorView.selectedApp != null && editorView.detailPanel.isShowing()) editorView.showDetail(editorView.selectedApp);
                break;
            }
            case 12: {
                Context ctx = (Context) target;
                try {
                    AudioManager am = ctx.getSystemService(AudioManager.class);
                    if (am != null) {
                        int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        boolean muted = am.isStreamMute(AudioManager.STREAM_MUSIC);
                        int mode = am.getMode();
                        // Unlisted modes fall back to the raw number.
                        String modeStr = mode == AudioManager.MODE_NORMAL ? "普通模式" : mode == AudioManager.MODE_RINGTONE ? "响铃模式" : mode == AudioManager.MODE_IN_CALL ? "通话模式" : mode == AudioManager.MODE_IN_COMMUNICATION ? "语音通话模式" : "模式 " + mode;
                        int players = 0;
                        // Each count is guarded on its own, so a failure leaves that count at 0
                        // without dropping the rest of the line.
                        try { players = am.getActivePlaybackConfigurations().size(); } catch (Throwable ignored) {}
                        int recorders = 0;
                        try { recorders = am.getActiveRecordingConfigurations().size(); } catch (Throwable ignored) {}
                        boolean playing = am.isMusicActive();
                        String line = String.format(Locale.CHINA,
                            "媒体音量 %d/%d%s，%s，%s，播放器 %d 个，在录音 %d 个",
                            vol, max, muted ? "（静音）" : "", modeStr,
                            playing ? "有声音在放" : "没声音在放", players, recorders);
                        String whoRec = AudioStateDescriber.activeRecordingDescription(am);
                        String where = AudioStateDescriber.activePlaybackDevices(am);
                        if (!whoRec.isEmpty()) line += "（" + whoRec + "）";
                        if (!where.isEmpty()) line += "，声音走 " + where;
                        // A line is logged only when it differs from the previous one, so a steady
                        // state is written once.
                        if (!line.equals(AudioStateDescriber.lastAudioTag)) {
                            AudioStateDescriber.lastAudioTag = line;
                            AudioStateDescriber.log(line);
                        }
                    }
                } catch (Throwable ignored) {}
                // Failures above are swallowed so this rescheduling still happens; polling every
                // 15 s stops once the device has been up for 600000 ms, at most 40 runs when
                // started at boot.
                if (SystemClock.elapsedRealtime() < 600000L) {
                    ((Handler) payload).postDelayed(((Runnable[]) extra)[0], 15000L);
                } else {
                    AudioStateDescriber.log("（开机 10 分钟，不再记）");
                }
                break;
            }
            case 13: {
                SpeechTrigger trigger = (SpeechTrigger) target;
                ((boolean[]) payload)[0] = true;
                trigger.handler.removeCallbacks(((Runnable[]) extra)[0]);
                break;
            }
            case 14: {
                VoiceMic mic = (VoiceMic) target;
                AudioRecord record = (AudioRecord) payload;
                AudioEffect[] effects = (AudioEffect[]) extra;
                // Work proceeds in fixed 3200-byte frames; the inner loop keeps reading until the
                // buffer is full or the mic stops.
                byte[] buf = new byte[3200];
                int initialSource = mic.mode;
                mic.state = 1;
                mic.recordingElsewhere = false;
                int switches = 0;
                int frames = 0;
                int silentRun = 0;
                int silencedFrames = 0;
                int lastWarnFrame = -300;
                int warmupFrames = 0;
                double warmupMaxDb = -200.0;
                try {
                    while (mic.running) {
                        int got = 0;
                        while (got < 3200 && mic.running) {
                            int n = record.read(buf, got, 3200 - got);
                            // A read of zero or less ends capture for good and posts a kind 0
                            // RefreshTask so the listener's owner can react.
                            if (n <= 0) {
                                ActivityTaskHandle listener = mic.listener;
                                if (listener != null) {
                                    ((VoiceAssistant) listener.owner).handler.post(new RefreshTask(listener, 0));
                                }
                                mic.running = false;
                                break;
                            }
                            got += n;
                        }
                        if (!mic.running || got < 3200) break;
                        // The frame is copied because buf is refilled on the next pass while the
                        // level store and listener may keep it.
                        byte[] frame = buf.clone();
                        double db = VoiceMic.rmsDb(frame);
                        long elapsed = SystemClock.elapsedRealtime();
                        mic.levelWindow.addSample(db, elapsed);
                        // The first 15 frames decide whether the current source only delivers silence.
                        if (warmupFrames < 15) {
                            warmupMaxDb = Math.max(warmupMaxDb, db);
                            warmupFrames++;
                            if (warmupFrames == 15) {
                                mic.warmupPeakDb = warmupMaxDb;
                                boolean allSilent = false;
                                // A peak at or below -100 dB counts as silence only when the mic
                                // is not shared and, on Android Q and later, the system has not
                                // silenced this client.
                                if (warmupMaxDb <= -100.0 && !mic.isMicShared(record)) {
                                    boolean clientSilenced = false;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        try {
                                            AudioRecordingConfiguration mine = record.getActiveRecordingConfiguration();
                                            clientSilenced = mine != null && mine.isClientSilenced();
                                        } catch (Throwable ignored) {}
                                    }
                                    allSilent = !clientSilenced;
                                }
                                // At most three switches are made; after that a silent source is
                                // kept without retrying.
                                if (allSilent && switches < 3) {
                                    int from = mic.mode;
                                    AudioRecord alt = null;
                                    for (int i = 1; i < 4; i++) {
                                        // Other sources are tried in a cycle, so from mode 2 the
                                        // order is 3, 0, 1; the first one that opens wins.
                                        int cand = (from + i) % 4;
                                        try {
                                            AudioRecord opened = VoiceMic.openRecord(cand, mic.selectedDevice());
                                            if (opened != null) {
                                                mic.mode = cand;
                                                alt = opened;
                                                break;
                                            }
                                        } catch (Throwable e) {
                                            Log.w("YecaiVoice", "收音方式 " + cand + " 开不起来", e);
                                        }
                                    }
                                    if (alt != null) {
                                        VoiceMic.closeRecord(record, effects);
                                        record = alt;
                                        // Effects are attached only for mode 0; warmup is reset so
                                        // the new source gets its own 15-frame check.
                                        effects = mic.mode == 0 ? mic.attachEffects(record) : mic.noEffects();
                                        switches++;
                                        Log.w("YecaiVoice", "收音方式「" + VoiceMic.modeNames[from] + "」头 1.5 秒全是静音，换成「" + VoiceMic.modeNames[mic.mode] + "」");
                                        warmupFrames = 0;
                                        warmupMaxDb = -200.0;
                                        silentRun = 0;
                                    }
                                } else if (!allSilent && mic.mode != initialSource) {
                                    // A source that produced sound after a switch is saved as the
                                    // preference, and the notice records both mode names.
                                    mic.prefs.edit().putInt("cfg", mic.mode).apply();
                                    mic.switchNotice = "原来的「" + VoiceMic.modeNames[initialSource] + "」录到的全是静音，已自动换成「" + VoiceMic.modeNames[mic.mode] + "」";
                                    Log.w("YecaiVoice", mic.switchNotice);
                                }
                            }
                        }
                        // silentRun counts consecutive frames at or below -120 dB and drops to 0
                        // on any louder frame.
                        silentRun = db <= -120.0 ? silentRun + 1 : 0;
                        mic.levels.push(frame, db);
                        mic.lastLevel = mic.levels.level;
                        ActivityTaskHandle h = mic.listener;
                        if (h != null) h.onFrame(frame, db);
                        frames++;
                        // Health is checked every 30 frames instead of every frame.
                        if (frames % 30 == 0) {
                            boolean silencedNow = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                try {
                                    AudioRecordingConfiguration config = record.getActiveRecordingConfiguration();
                                    silencedNow = config != null && config.isClientSilenced();
                                } catch (Throwable ignored) {}
                            }
                            boolean elsewhere = mic.isMicShared(record);
                            // silencedFrames grows by 30 per check while silenced and resets
                            // otherwise, so four checks in a row give 120 and pass the 100
                            // threshold.
                            silencedFrames = silencedNow ? silencedFrames + 30 : 0;
                            mic.recordingElsewhere = elsewhere;
                            // State 2 means silenced by the system, 3 means at least 30 silent
                            // frames in a row, and 1 means normal.
                            mic.state = silencedNow ? 2 : (silentRun >= 30 ? 3 : 1);
                            // With lastWarnFrame starting at -300 the first warning can come at
                            // the first check; later ones need 300 frames between them, a listener
                            // and a mic not shared.
                            if (!elsewhere && (silencedFrames >= 100 || silentRun >= 300) && frames - lastWarnFrame >= 300 && h != null) {
                                String reason = silencedNow ? "被系统静音" : "收到的全是 0";
                                ((VoiceAssistant) h.owner).handler.post(new VoiceEvent(1, h, reason));
                                lastWarnFrame = frames;
                            }
                        }
                    }
                } finally {
                    mic.state = 0;
                    mic.recordingElsewhere = false;
                    // The record still open at this point is closed, which may be a replacement
                    // opened during warmup rather than the one passed in.
                    VoiceMic.closeRecord(record, effects);
                    // After a switch that was never saved and a warmup that stayed silent, the
                    // mode returns to the starting source so the next run does not begin on the
                    // fallback.
                    if (switches > 0 && mic.prefs.getInt("cfg", 0) != mic.mode && mic.warmupPeakDb <= -100.0) {
                        mic.mode = initialSource;
                    }
                }
                break;
            }
            default: {
                String path = (String) payload;
                Bitmap shot = (Bitmap) extra;
                TapGate gate = (TapGate) target;
                try {
                    FileOutputStream out = new FileOutputStream(gate.snapshotFile(path));
                    try {
                        // JPEG quality 80; if compress throws, the stream is closed first and any
                        // close error is attached as suppressed before rethrowing.
                        shot.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    } catch (Throwable t) {
                        try { out.close(); } catch (Throwable t2) { t.addSuppressed(t2); }
                        throw t;
                    }
                    out.close();
                } catch (Exception e) {
                    // Exceptions from opening, writing or closing are only logged, so a failed
                    // snapshot does not stop the caller.
                    Log.w("YecaiEngine", "写快照失败: " + e);
                }
                break;
            }
        }
    }

}
