package membership;

import android.content.DialogInterface;
import android.media.AudioDeviceInfo;

import app.playback.VoiceAssistant;
import app.playback.VoiceMic;

import java.util.ArrayList;

/**
 * "开始" of 挑麦克风: listens 2 s on the system default and on each microphone (rounds in all)
 * and keeps the clearest one. As the page's timer it ends each round.
 */
public final class MicTestStarter implements DialogInterface.OnClickListener, Runnable {
    public final VoiceSettings page;
    public final int rounds;
    public final VoiceAssistant voice;
    public ArrayList<AudioDeviceInfo> devices;
    /** Mean level of each round in dB; NaN where that microphone would not open. */
    public double[] scores;
    public String savedKey;

    public MicTestStarter(VoiceSettings page, int rounds, VoiceAssistant voice) {
        this.page = page;
        this.rounds = rounds;
        this.voice = voice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        VoiceMic mic = voice.mic;
        devices = mic.inputDevices();
        // One round for the default plus one per microphone, capped at rounds: rounds 4 with 5
        // microphones gives 4 scores.
        scores = new double[Math.min(rounds, devices.size() + 1)];
        // Kept so the old choice comes back when every round stays silent.
        savedKey = mic.selectedKey;
        mic.stop();
        // trialIndex is the round now running; trialDone stays false until the last round is
        // scored.
        mic.trialIndex = 0;
        mic.trialDone = false;
        page.toast("请一直对着车机说话…");
        startRound();
    }

    // Round 0 is the system default, round i the i-th microphone.
    private void startRound() {
        VoiceMic mic = voice.mic;
        int i = mic.trialIndex;
        // An empty key means the system default.
        mic.selectedKey = i == 0 ? "" : VoiceMic.deviceKey(devices.get(i - 1));
        // Reset so this round's average and peak do not carry over from the round before.
        mic.levels.averageDb = Double.NaN;
        mic.levels.peakDb = -120.0;
        // 0.0 only marks an opened microphone; the real score is set in run().
        scores[i] = mic.start(null) ? 0.0 : Double.NaN;
        page.handler.postDelayed(this, 2000L);
    }

    @Override
    public final void run() {
        VoiceMic mic = voice.mic;
        int i = mic.trialIndex;
        mic.stop();
        // A microphone that did not open stays NaN, so it can never be picked.
        if (!Double.isNaN(scores[i])) scores[i] = mic.levels.averageDb;
        if (++mic.trialIndex < scores.length) {
            startRound();
            return;
        }
        ArrayList<String> labels = VoiceMic.deviceLabels(devices);
        // Shifted by one so labels.get(n) names the same round as scores[n].
        labels.add(0, "系统默认");
        int best = -1;
        StringBuilder trial = new StringBuilder();
        for (int n = 0; n < scores.length; n++) {
            trial.append(n > 0 ? "、" : "").append(labels.get(n))
                    .append(Double.isNaN(scores[n]) ? " 开不了" : " " + Math.round(scores[n]) + " dB");
            // Only a strictly higher score wins, so on a tie the earlier round, the default first,
            // is kept.
            if (!Double.isNaN(scores[n]) && (best < 0 || scores[n] > scores[best])) best = n;
        }
        mic.lastTrial = trial.toString();
        mic.trialDone = true;
        // Silence everywhere (-100 dB or less) says nothing about the microphones: keep the old one.
        if (best < 0 || scores[best] <= -100.0) {
            mic.selectedKey = savedKey;
            page.toast("都没听到声音，还用原来的");
        } else {
            mic.selectedKey = best == 0 ? "" : VoiceMic.deviceKey(devices.get(best - 1));
            // Only a real pick is saved under "dev"; falling back to savedKey writes nothing.
            mic.prefs.edit().putString("dev", mic.selectedKey).apply();
            page.toast("以后用「" + labels.get(best) + "」");
        }
        page.refresh();
    }
}
