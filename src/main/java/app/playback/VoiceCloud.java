package app.playback;

import android.content.Context;
import android.content.Intent;

import app.media.CloudVoiceInfo;

/**
 * The Tencent Cloud voices a member can pick, and starting another app's screen for the
 * assistant.
 */
public final class VoiceCloud {
    public static final CloudVoiceInfo[] voices = {
            new CloudVoiceInfo(1001, "智瑜", "情感女声"),
            new CloudVoiceInfo(1002, "智聆", "通用女声"),
            new CloudVoiceInfo(1003, "智美", "客服女声"),
            new CloudVoiceInfo(1004, "智云", "通用男声"),
            new CloudVoiceInfo(1005, "智莉", "通用女声"),
            new CloudVoiceInfo(1008, "智琪", "客服女声"),
            new CloudVoiceInfo(1009, "智芸", "知性女声"),
            new CloudVoiceInfo(1010, "智华", "通用男声"),
            new CloudVoiceInfo(1017, "智蓉", "情感女声"),
            new CloudVoiceInfo(1018, "智靖", "情感男声"),
            new CloudVoiceInfo(101015, "智萌", "男童声"),
            new CloudVoiceInfo(101016, "智甜", "女童声"),
            new CloudVoiceInfo(101019, "智彤", "粤语女声")
    };

    private VoiceCloud() {
    }

    /** Null for an unknown id; 0 means no cloud voice. */
    public static CloudVoiceInfo find(int id) {
        // Ids jump from the 1000s to the 101000s, so lookup scans all thirteen entries; 0 matches
        // none and gives null.
        for (CloudVoiceInfo voice : voices) {
            if (voice.id == id) return voice;
        }
        return null;
    }

    // Callers pass the application context, so the activity needs a task of its own.
    public static void launch(Context context, String pkg, Intent intent) {
        // addFlags changes the caller's intent itself and returns it; without NEW_TASK a start
        // from a non-activity context throws.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
