/*
 * Builds the voice settings page by reading the shared launcher state and the voice assistant,
 * then appending rows, choices, sliders and help text to the page content in a fixed top-to-bottom
 * order. It ends with a second section of example phrases. Many rows appear only under conditions:
 * voice wake on, results spoken, the TTS engine ready, or more than one engine, voice or
 * microphone. Three boolean fields keep their values across repeated populate calls, so the engine
 * callback, the TTS ready callback and the entry download each follow a once-per-instance rule.
 */
package membership;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.LinearLayout;

import core.AccountState;
import app.launcher.ClickDispatcher;
import app.launcher.EditAction;
import app.launcher.StrBuild;
import app.launcher2.LauncherState;
import app.media.CloudVoiceInfo;
import app.media.DeviceInfo;
import app.playback.VoiceAssistant;
import app.playback.VoiceCloud;
import app.playback.VoiceEngine;
import app.playback.VoiceTtsEngine;
import cn.wayecai.launcher.SettingsActivity;
import ui.UiFactory;
import util.FileNameUtil;

import java.util.ArrayList;

public final class VoiceSettings extends BasePage {
    /**
     * Each row holds a page title, the section tag "voice" and a space-separated keyword string.
     * Both rows point to the same tag that searchTags returns.
     */
    public static final String[][] searchIndex = {
            {"语音", "voice",
                    "语音助手 你好野菜 语音唤醒 唤醒 唤醒词 自定义唤醒词 说话 麦克风 录音 语音控制 声控 播报 念出结果 念出来 野菜语音 导航用的地图 默认地图 放大地图 路况 唤醒灵敏度 灵敏度 防误唤醒 误唤醒 在其他应用上也能唤醒 后台唤醒 一直听 播报语速 语速 说快点 说慢点 播报引擎 语音引擎 TTS 播报音色 音色 声音 试听 唤醒后回应 我在 应答 回应 连续对话 接着问 追问 多轮对话 不用再叫 播报音量 播报声音小 声音太小 大声点 压低音乐 压低 让一让 降低音乐 最灵敏 最严 说话风格 风格 温柔 活泼 沉稳 可爱 播报音调 音调 声调 童声 声音尖 声音低沉 变声 云端音色 好听的声音 换声音 腾讯云 男声 女声 粤语 智瑜 试听 直接导航 自动选 不走高速 躲避拥堵 少收费 路线偏好 第几个"},
            {"能说什么", "voice", "能说什么 说法 例句 命令 怎么说 支持哪些"}};
    /**
     * Created once in the constructor and reused: it is handed to engine.register on each populate
     * until engineFailed becomes true.
     */
    public final SettingAction engineCallback;
    /**
     * Set when the engine status is still negative after a populate. From then on, register
     * receives null instead of engineCallback.
     */
    public boolean engineFailed;
    /**
     * Guards the TTS ready callback so that it is installed at most once per page instance.
     */
    public boolean retryRegistered;
    /**
     * Set the first time populate reaches the download step with results spoken and more than one
     * entry. Nothing here resets it, so that step runs at most once, even if tts.loading skipped
     * the download.
     */
    public boolean sortRequested;

    public VoiceSettings(SettingsActivity settingsActivity) {
        super(settingsActivity);
        this.engineCallback = new SettingAction(this, 0);
    }

    /**
     * Linear search over {key, value} arrays that returns the value of the first row whose key
     * matches, or null. A null key never matches, because equals(null) is false. Used to turn
     * engine ids from tts entries into labels.
     */
    public static String lookupValue(ArrayList rows, String key) {
        for (String[] pair : (ArrayList<String[]>) rows) {
            if (pair[0].equals(key)) {
                return pair[1];
            }
        }
        return null;
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"voice"};
    }

    /**
     * The text column has width 0 and weight 1, so it takes whatever space the status label and
     * button leave. The action button is added only when done is false, and the click goes through
     * DelayedRunnable with 6 rather than calling the action directly.
     */
    public final void addSettingRow(String title, String desc, boolean done,
            String buttonText, Runnable action) {
        LayoutBuilder layoutBuilder = this.builder;
        LinearLayout row = layoutBuilder.row();
        SettingsActivity activity = this.activity;

        LinearLayout textCol = new LinearLayout(activity);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.addView(UiFactory.text(activity, title, 15.0f, UiFactory.textPrimary));
        textCol.addView(UiFactory.text(activity, desc, 12.0f, UiFactory.textSecondary));
        row.addView(textCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        String statusText = done ? "✓ 好了" : "还没有";
        int statusColor = done ? UiFactory.okColor : UiFactory.warnColor;
        row.addView(UiFactory.text(activity, statusText, 13.0f, statusColor),
                layoutBuilder.margin(10));

        if (!done) {
            row.addView(layoutBuilder.button(buttonText, new DelayedRunnable(action, 6)),
                    layoutBuilder.margin(10));
        }
        this.content.addView(row, layoutBuilder.topMargin(8));
    }

    @Override
    public final void populate(String sectionId) {
        LauncherState state = ConfigProvider.get();
        Context context = this.activity;
        VoiceAssistant voice = VoiceAssistant.of(context);

        section("语音", "点 Dock 上的麦克风、小白点或映射的按键，然后直接说，比如「下一首」「导航回家」"
                + "「打开高德地图」。Dock 上没有麦克风的话，在「Dock 栏」里把「语音」加上去。"
                + "听不懂的话会交给大模型回答，比如「今天有什么新闻」「这首歌谁唱的」「附近油价多少」。");
        hint("听不懂的由腾讯混元大模型回答，以「AI：」开头，可能不准确，仅供参考。");

        AccountState account = this.account;
        boolean loggedIn = account.isLoggedIn();
        // Counts as done only when the user is logged in and is also a member. The button text
        // depends on login state alone.
        addSettingRow("会员", "语音是会员功能", loggedIn && account.isMember(),
                loggedIn ? "去开通" : "去登录", new SettingAction(this, 2));
        // Whether the voice package is installed decides this row's status, is passed to the wake
        // toggle's ToggleAction, and gates the engine connection below.
        boolean hasVoiceApp = VoiceEngine.hasPackage(voice.engine.context, "cn.wayecai.voice");
        addSettingRow("野菜语音", "识别引擎。不装也能用，只是每句都要联网；装了常用的话在本机就能认出来，语音唤醒也要靠它",
                hasVoiceApp, "去装", new SettingAction(this, 4));
        addSettingRow("麦克风", "听你说的那一句", context.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED,
                "去开", new SettingAction(this, 5));

        addChoice("语音唤醒", new String[]{"关", "开"},
                state.voiceWakeEnabled ? 1 : 0, new ToggleAction(this, hasVoiceApp, 3));

        // A stored wake word that fails the validity check falls back to the default. The same
        // value then feeds the row label, the editor and the help text.
        String wakeWord = VoiceAssistant.current().wakeWord;
        if (!LauncherState.isValidWakeWord(wakeWord)) {
            wakeWord = "你好野菜";
        }
        addValueRow("唤醒词", StrBuild.concat("「", wakeWord, "」"), "修改",
                new EditAction(this, voice, wakeWord, 9));

        addHelp("wakeword", "开着时，野菜显示在屏幕上就一直在听「" + wakeWord + "」"
                + "（系统的麦克风提示会亮着）" + (state.voiceWakeEnabled && state.anywhereEnabled
                        ? "；开了下面的「在其他应用上也能唤醒」，别的应用盖住野菜时也在听。"
                        : "；别的应用全屏盖住野菜时不听。")
                + "唤醒词可以改成任意四个汉字，越不像平常说的话，越不容易被误叫醒；"
                + "带轻声的字（像「芝麻」的麻、「东西」的西）不容易认出来，改完说几遍试试。");

        int rawSens = state.sensitivity;
        // Values outside 0..4 fall back to index 2, the middle of the five levels. For example, a
        // stored 7 or -1 shows as 2, while a stored 4 stays 4.
        int sensIndex = rawSens < 0 || rawSens >= 5 ? 2 : rawSens;
        addChoice("唤醒灵敏度", new String[]{"最严", "防误", "标准", "灵敏", "最灵敏"},
                sensIndex, new ValueChangeListener(this, 0));

        // 装了野菜语音才连识别引擎；连不上记下来，之后不再带回调重连。
        int engineStatus = -1;
        if (hasVoiceApp) {
            SettingAction callback = this.engineFailed ? null : this.engineCallback;
            VoiceEngine engine = voice.engine;
            // Registers only while the status is negative and no last error is reported. After an
            // earlier failure, the callback passed is null.
            if (engine.status < 0 && voice.lastError() == null) {
                engine.register(callback);
            }
            // The status is read after register, so a synchronous connect can already count. If it
            // stays negative, later populates stop passing the callback.
            engineStatus = engine.status;
            if (engineStatus < 0) {
                this.engineFailed = true;
            }
        }
        // Only status exactly 1 shows the update hint. Every other value, including -1 when the
        // voice app is missing, shows the sensitivity help.
        if (engineStatus < 1 || engineStatus >= 2) {
            addHelp("sens", "从左到右越来越容易叫醒。老被误叫醒（聊天、放歌时自己醒）就往左调一档，"
                    + "要说清楚些才醒；叫好几遍才醒就往右调一档。车里开着歌叫不醒，可以试「灵敏」。");
        } else {
            hint("更新「野菜语音」后生效：到「车机工具」里更新。");
        }

        // The anywhere-wake option and its notification check exist only while voice wake is on.
        if (state.voiceWakeEnabled) {
            addChoice("在其他应用上也能唤醒", new String[]{"关", "开"},
                    state.anywhereEnabled ? 1 : 0, new ValueChangeListener(this, 1));
            addHelp("anywhere", "开着时，用着地图、音乐这些应用也能直接叫野菜，"
                    + "通知栏会一直挂着一条「野菜在听唤醒词」。屏幕关了、打电话时不听；"
                    + "别的应用正在用麦克风时（比如地图自己的语音助手）可能叫不醒。");
            if (state.anywhereEnabled) {
                boolean blocked;
                // Any Throwable from the lookup counts as not blocked, as does a null manager. In
                // both cases the hint is suppressed rather than shown by mistake.
                try {
                    NotificationManager notifications = context.getSystemService(NotificationManager.class);
                    blocked = notifications != null && !notifications.areNotificationsEnabled();
                } catch (Throwable t) {
                    blocked = false;
                }
                if (blocked) {
                    hint("野菜现在不能发通知，通知栏里看不到「野菜在听唤醒词」那一条，"
                            + "想看到就到系统设置里给野菜开通知。");
                }
            }
        }

        addChoice("念出结果", new String[]{"不念", "念"}, state.speakResults ? 1 : 0,
                new ValueChangeListener(this, 2));
        VoiceTtsEngine tts = voice.tts;
        // Clears any earlier ready callback before checking readiness. On later populates the
        // callback stays cleared, because retryRegistered is already true.
        tts.setReadyCallback(null);
        boolean ready = tts.isReady();
        if (!ready && !this.retryRegistered) {
            this.retryRegistered = true;
            tts.setReadyCallback(new SettingAction(this, 1));
        }

        // 念出结果开着且有多个引擎时，把还没有的条目下载一次，下完刷新本页。
        ArrayList entries = tts.getEntries();
        if (state.speakResults && entries.size() > 1 && !this.sortRequested) {
            this.sortRequested = true;
            SettingAction reload = new SettingAction(this, 1);
            // Skips the download when one is already running. It sets loading before starting, so
            // a populate in between will not start a second one.
            if (!tts.loading) {
                ArrayList missing = new ArrayList<>();
                for (String[] entry : tts.getEntries()) {
                    // An entry counts as missing when its id, element 0, is not a key in voiceMap.
                    // Only those ids are downloaded, starting from index 0, with a page reload on
                    // completion.
                    if (!tts.voiceMap.containsKey(entry[0])) {
                        missing.add(entry[0]);
                    }
                }
                if (!missing.isEmpty()) {
                    tts.loading = true;
                    tts.download(missing, 0, reload);
                }
            }
        }

        // When the engine is ready, the help text depends on builtinSpeak together with a non-null
        // nativeVoice. When it is not ready, a hint is shown instead, worded by entry count and
        // speakResults.
        if (ready) {
            addHelp("speak", tts.builtinSpeak && tts.nativeVoice != null
                    ? "车机自带的语音播报不会说中文，野菜自动用「野菜播报」念，"
                            + "比如「现在晴 23 度」。结果同时显示在野菜岛上。"
                    : "用车机自带的语音播报念一句，比如「现在晴 23 度」。结果同时显示在野菜岛上。");
        } else {
            hint(entries.size() > 1 && state.speakResults
                    ? "现在的播报引擎不会说中文，结果只显示在野菜岛上；可以在下面换一个播报引擎，"
                            + "或者到「车机工具」里装「野菜播报」。"
                    : "这台车机没有中文语音播报，结果只显示在野菜岛上。到「系统与工具 → 车机工具」"
                            + "里装「野菜播报」就能念出来。");
        }

        if (state.speakResults) {
            // An unknown or unset cloud voice id gives null, and the row then shows the fallback
            // label.
            CloudVoiceInfo voiceInfo = VoiceCloud.find(state.cloudVoiceId);
            String voiceName = voiceInfo != null
                    ? voiceInfo.name + " · " + voiceInfo.description
                    : "不用（车机自己的播报）";
            addValueRow("云端音色", voiceName, "更换", new EditAction(this, voice, state, 10));
            addHelp("cloudvoice", "会员可以选腾讯云的音色，比车机自带的好听，十几种男声女声童声；"
                    + "要念的话会发到腾讯云合成成声音，不保存。没网、云端一时没回来就自动用车机"
                    + "自己的播报，不会不出声。点一个先听样音，不是会员也能听。");
            if (ready) {
                int count = LauncherState.styles.length;
                String[] names = new String[count];
                // Ends as the last style whose speed and pitch both equal the stored values, or -1
                // when the user has dragged to a combination that no style matches.
                int index = -1;
                for (int i = 0; i < count; i++) {
                    Object[] style = LauncherState.styles[i];
                    names[i] = (String) style[0];
                    if (state.ttsSpeed == (Integer) style[1] && state.ttsPitch == (Integer) style[2]) {
                        index = i;
                    }
                }
                addChoice("说话风格", names, index, new ValueChangeListener(this, 3));
                // Ranges are speed 50–300, pitch 70–150 and volume 100–300, all shown in percent.
                addSlider("播报语速", state.ttsSpeed, 50, 300, "%", new ValueChangeListener(this, 4));
                addSlider("播报音调", state.ttsPitch, 70, 150, "%", new ValueChangeListener(this, 5));
                addHelp("pitch", "音调往上调声音更清脆、更像小孩，往下调更低沉。「说话风格」一键配好语速和音调，"
                        + "也可以再自己拖。音调不是 100% 时野菜先把要说的话合成好再放，第一句会晚一点点出声。");
                addSlider("播报音量", state.ttsVolume, 100, 300, "%", new ValueChangeListener(this, 6));
                addHelp("volume", "野菜说话比歌声小时往上调，在媒体音量之上再放大（200% 大约响一倍，300% 再响一截；"
                        + "太大可能会破音）。野菜说话、听你说话时，"
                        + (DeviceInfo.isShizukuConnected()
                                ? "会请正在放的歌和导航让一让；连着 Shizuku 时直接把它们压到两成，不管那个应用配不配合。"
                                : "会把正在放的歌和导航压到两成；野菜念长回答时导航正好开口，野菜先让导航说。")
                        + "有的车机自带播报引擎自己出声，放大对它不起作用，可以换成「野菜播报」。");

                // The reply option needs the engine to be ready, results to be spoken and voice
                // wake to be on.
                if (state.voiceWakeEnabled) {
                    addChoice("唤醒后回应", new String[]{"只显示", "说「我在」"},
                            state.replyMode ? 1 : 0, new ValueChangeListener(this, 7));
                    addHelp("reply", "叫醒后停一下再说命令，会先听到「我在」；一口气说下去的（「你好野菜打开导航」）不回，直接办。");
                }
            }
            int voiceIndex;
            if (entries.size() > 1) {
                String savedEngine = state.engineChoice;
                if (savedEngine == null) {
                    savedEngine = "";
                }
                String engineLabel;
                // Falls back to the system default label when nothing is saved or the saved id is
                // not among the entries. For example, a saved id that is absent gives the default
                // label, with the default engine's name in brackets if known, followed by the
                // not-installed note.
                if (savedEngine.isEmpty() || (engineLabel = lookupValue(entries, savedEngine)) == null) {
                    String sysName = lookupValue(entries, tts.defaultEngine());
                    engineLabel = "系统默认" + (sysName != null ? StrBuild.concat("（", sysName, "）") : "");
                    if (!savedEngine.isEmpty()) {
                        engineLabel = FileNameUtil.concat(engineLabel, "，选的没装");
                    }
                }
                addValueRow("播报引擎", engineLabel, "更换",
                        new VoicePickListener(this, voice, entries, savedEngine, 0));
            }
            if (ready) {
                // Replaces the engine list with the voice list: each row holds {voice name, "1" if
                // it needs the network, otherwise ""}. This list goes to the picker in mode 1.
                entries = new ArrayList<>();
                for (Voice ttsVoice : tts.getVoices()) {
                    entries.add(new String[]{ttsVoice.getName(), ttsVoice.isNetworkConnectionRequired() ? "1" : ""});
                }
                if (entries.size() >= 2) {
                    String savedVoice = state.voiceChoice;
                    if (savedVoice == null) {
                        savedVoice = "";
                    }
                    // Takes the first voice whose name equals the saved one, and the label is
                    // one-based. A match at index 2 shows "音色 3", and no match shows the default
                    // label.
                    voiceIndex = -1;
                    for (int i = 0; i < entries.size(); i++) {
                        if (((String[]) entries.get(i))[0].equals(savedVoice)) {
                            voiceIndex = i;
                            break;
                        }
                    }
                    addValueRow("播报音色", voiceIndex >= 0 ? "音色 " + (voiceIndex + 1) : "默认", "更换",
                            new VoicePickListener(this, voice, entries, savedVoice, 1));
                }
                addValueRow("试听", "照现在的语速、音色念一句", "听一下", new TrialListener(voice, 0));
            }
        }

        addChoice("连续对话", new String[]{"关", "开"}, state.continuousDialog ? 1 : 0,
                new ValueChangeListener(this, 8));
        addHelp("follow", "开着时，大模型回答完不用再叫，直接接着问，比如「那明天呢」「再详细点」；"
                + "会响一声、野菜岛上写「还在听，接着说」。8 秒没开口，或者说「没事了」「退下」就不听了。"
                + "切歌、导航这些一句就办完的不接着听。");

        String navChoice = state.navMapChoice;
        if (navChoice == null) {
            navChoice = "";
        }
        String navLabel;
        // An empty choice shows automatic. A non-empty choice that is no longer installed shows
        // automatic with a note. Only an installed package gets its app label.
        if (navChoice.isEmpty() || !this.appRepository.isInstalled(navChoice)) {
            navLabel = navChoice.isEmpty() ? "自动" : "自动（指定的没装）";
        } else {
            navLabel = this.appRepository.getLabel(navChoice).toString();
        }

        addValueRow("导航用的地图", navLabel, "更换", new ClickDispatcher(22, this, navChoice));
        addHelp("navmap", DeviceInfo.isShizukuConnected()
                ? "说「导航去…」、点常用目的地时，先发给桌面上正显示着的悬浮地图，在悬浮窗里搜；"
                        + "在别的应用里说的，先回到桌面让它浮上来再搜。桌面上没有悬浮地图才用这里选的。"
                        + "选「自动」先找高德。搜出来有把握的直接开始导航，没把握念前 3 个，"
                        + "说「第几个」或名字就行；说了「不走高速」「躲避拥堵」「少收费」「走高速」"
                        + "按说的算路线。用高德车机版、悬浮版以外的地图时，"
                        + "地点名字和大概位置会经野菜的服务器交给腾讯位置服务查坐标（会员），"
                        + "查不到照旧在地图里搜；腾讯车机版只能打开它、地址复制好。"
                : "说「导航去…」、点常用目的地时，先发给窗口里正显示着的地图，"
                        + "再是全屏开着的地图；都没有才用这里选的。"
                        + "选「自动」先找高德。搜出来有把握的直接开始导航，没把握念前 3 个，"
                        + "说「第几个」或名字就行；说了「不走高速」「躲避拥堵」「少收费」「走高速」"
                        + "按说的算路线。用高德车机版、悬浮版以外的地图时，"
                        + "地点名字和大概位置会经野菜的服务器交给腾讯位置服务查坐标（会员），"
                        + "查不到照旧在地图里搜；腾讯车机版只能打开它、地址复制好。");

        LayoutBuilder layoutBuilder = this.builder;
        LinearLayout buttons = layoutBuilder.row();
        buttons.addView(UiFactory.button(context, "试一下", true, new TrialListener(voice, 1)));
        // The mic picker button and its help appear only when the assistant reports at least two
        // microphones. The count is read again for each use.
        if (voice.micCount() >= 2) {
            buttons.addView(UiFactory.button(context, "挑麦克风", false,
                    new ClickDispatcher(23, this, voice)), layoutBuilder.margin(10));
        }
        // The button row is wrapped in a scroll container so the buttons stay reachable on narrow
        // screens.
        View buttonRow = layoutBuilder.scroll(buttons);
        this.content.addView(buttonRow, layoutBuilder.topMargin(12));
        if (voice.micCount() >= 2) {
            addHelp("pickmic", "「试一下」老说没听到时点「挑麦克风」："
                    + "一直对着车机说话，野菜把这台车机上的 " + voice.micCount()
                    + " 个麦克风和系统默认的各听 2 秒，以后用听得最清楚的那个。");
        }

        // A second section follows, listing example phrases grouped by topic, each added with
        // addPhrase.
        section("能说什么", "常用的话在本机就认出来；本机认不出的那一句会传到腾讯云识别成文字"
                + "（带上常用目的地的名字，帮它认准地名，不带地址），声音和文字都不保存。");

        addPhrase("音乐", "下一首、上一首、暂停、继续播放、这首歌是谁唱的");
        addPhrase("音量", "大声点、小声点、音量调到 30");
        addPhrase("导航", "回家、导航去公司（常用目的地里的名字）、导航到西湖不走高速；"
                + "找到好几个时说「第二个」");
        addPhrase("地图", "放大地图、打开路况、查看全程、退出导航（高德车机版、悬浮版）");
        addPhrase("应用", "打开高德地图、把微信放进窗口");
        addPhrase("桌面", "回到桌面、进入菜园、下一个窗口、深色模式");
        addPhrase("开关", "打开蓝牙、关闭热点");

        addPhrase("其他", "现在几点、今天天气怎么样、明天天气");
    }

}
