/*
 * Plays one request in one target app by trying a list of strategies in order: a package-specific
 * intent, a MediaSession playFromSearch, and a MediaBrowser walk. tryNextStrategy moves index
 * forward and launches the next strategy. Each launch returns how many milliseconds to wait, and
 * the timeout task is posted on the main-thread handler. finish(ok) is the single exit: it cancels
 * the timeout and schedules the browser disconnect. It then compares now-playing against the
 * snapshot taken in the constructor and speaks the outcome through the callback's assistant. The
 * static helpers and callback classes share index, vendorTried, browser and finished through the
 * player passed to them.
 */
package app.playback;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.media.MediaBrowserService;
import android.util.Base64;
import android.util.Log;

import cn.wayecai.launcher.YecaiApp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.launcher.DisconnectTask;
import app.launcher.LaunchContext;
import app.launcher.PeriodicTask;
import app.launcher.RetryTask;
import app.launcher.StrBuild;
import app.media.MediaEntry;
import app.media.MediaLibrary;
import util.FileNameUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在用户指定的那个 App 里，按 {@link SearchRequest} 点歌。
 *
 * <p>策略链按 {@link #strategies} 顺序尝试（vendor → session → browser），一个不成就接力下一个；
 * 全部不成时兜底打开 App 的搜索页或主界面，并用语音告诉用户结果。
 */
public final class SongPlayer {

    /**
     * Keys that launchStrategy switches on; finish compares the strategy at the current index with
     * the vendor key to choose its failure message.
     */
    private static final String STRATEGY_VENDOR  = "vendor";
    private static final String STRATEGY_SESSION = "session";
    private static final String STRATEGY_BROWSER = "browser";

    /**
     * startedAt, timeoutMs and resolved are set together each time a strategy launches. timeoutMs
     * is the wait returned by launchStrategy, counted from startedAt on the elapsedRealtime clock,
     * and resolved is reset to false.
     */
    public long                        startedAt;
    public long                        timeoutMs;
    public boolean                     resolved;
    /**
     * One-way latch set only by finish. Once it is set, finish, tryNextStrategy and subscribeChild
     * return without doing anything.
     */
    public boolean                     finished;
    /** vendor 策略已经发出去后，不再接力其它策略。 */
    public boolean                     vendorTried;
    /**
     * Set only by the browser strategy; finish clears it and posts the disconnect of the old
     * instance.
     */
    public MediaBrowser                browser;
    /**
     * Timeouts, broadcast retries and the browser disconnect are all posted here, so they run on
     * the main thread.
     */
    public final Handler               handler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no strategy has been launched yet; the first tryNextStrategy call raises it to 0.
     */
    public int                         index = -1;
    /**
     * Removed from the handler both in finish and before every launch, so a timeout from an
     * earlier strategy cannot fire against a later one.
     */
    public final PeriodicTask          timeoutTask;
    public final Context               context;
    public final MediaLibrary          mediaManager;
    public final SearchRequest         request;
    public final String                packageName;
    public final LaunchContext         callback;
    /** 策略链顺序。 */
    public final List<String>          strategies;
    /** 点歌前的"正在播放"快照，finish 时拿它和现在比，判断播放状态有没有变化。 */
    public final String                initialState;

    public SongPlayer(Context ctx, SearchRequest request, String packageName,
            LaunchContext callback) {
        this.timeoutTask  = new PeriodicTask(this, 12);
        this.context      = ctx.getApplicationContext();
        this.mediaManager = YecaiApp.instance.mediaLibrary;
        this.request      = request;
        this.packageName  = packageName;
        this.callback     = callback;

        // 这些包只走厂商自己的点歌入口；其它包依次试 vendor → session → browser。
        switch (packageName) {
            case "com.tencent.qqmusic":
            case "com.luna.music":
            case "com.tencent.qqmusiccar":
            case "com.kugou.android":
            case "com.luna.music.car":
            case "com.netease.cloudmusic.iot":
                this.strategies = Arrays.asList(STRATEGY_VENDOR);
                break;
            default:
                this.strategies = Arrays.asList(STRATEGY_VENDOR, STRATEGY_SESSION, STRATEGY_BROWSER);
                break;
        }

        // 先刷一次 sessions，下面的快照才是新鲜数据。
        if (mediaManager.sessionAccess) {
            mediaManager.refreshSessions();
        }

        // Stored as "title|artist", for example "null|null" when nothing is playing; finish
        // compares it with a fresh snapshot.
        this.initialState = snapshotNowPlaying();
    }

    // ---------- Browser 辅助 ----------

    /** 在浏览节点里按请求类型找标题含关键词的第一项；找不到返回 null。 */
    public static MediaBrowser.MediaItem findMatchingItem(SongPlayer player,
            List<MediaBrowser.MediaItem> mediaItems) {
        // Whitespace is removed before matching, so a title "每日 推荐" becomes "每日推荐" and matches the
        // daily keywords. The first item in list order that matches wins. A song request always
        // falls to the default case and never matches, and a playlist request with an empty name
        // never matches either.
        if (mediaItems != null) {
            for (MediaBrowser.MediaItem item : mediaItems) {
                CharSequence titleText = item.getDescription().getTitle();
                String title = titleText == null ? null : titleText.toString();
                if (title == null) continue;
                String normalized = title.replaceAll("\\s+", "");
                SearchRequest request = player.request;
                boolean hit;
                switch (request.kind) {
                    case "recent":
                        hit = normalized.contains("最近") || normalized.contains("历史");
                        break;
                    case "daily":
                        hit = normalized.contains("每日") || normalized.contains("日推")
                                || normalized.contains("今日推荐");
                        break;
                    case "liked":
                        hit = normalized.contains("喜欢") || normalized.contains("收藏")
                                || normalized.contains("红心");
                        break;
                    case "playlist":
                        hit = !request.name.isEmpty() && normalized.contains(request.name);
                        break;
                    default:
                        hit = false;
                        break;
                }
                if (hit) return item;
            }
        }
        return null;
    }

    /** 可播放的直接按 mediaId 播；否则订阅它的子节点，由回调挑能播的。 */
    public static void playItem(SongPlayer player, MediaController controller,
            MediaBrowser.MediaItem item) {
        // player.browser must still be set here; finish nulls it, so callers need to stop once the
        // player is finished.
        Objects.toString(item.getDescription().getTitle());
        // A playable item is played by its mediaId with no extras. Otherwise its children are
        // subscribed, and PlayFirstPlayableCallback picks from them.
        if (item.isPlayable()) {
            controller.getTransportControls().playFromMediaId(item.getMediaId(), null);
        } else {
            player.browser.subscribe(item.getMediaId(),
                    new PlayFirstPlayableCallback(player, controller, item));
        }
    }

    /** 逐个订阅子节点（最多前 6 个）；翻完都没找到就改用 playFromSearch。 */
    public static void subscribeChild(SongPlayer player, MediaController controller,
            ArrayList<MediaBrowser.MediaItem> items, int position) {
        if (player.finished) return;
        // Only positions 0 to 5 are subscribed. With ten items, position 6 stops the walk and
        // falls back to playFromSearch; with two items, position 2 does the same.
        if (position < items.size() && position < 6) {
            String mediaId = items.get(position).getMediaId();
            player.browser.subscribe(mediaId, new RetrySubscriptionCallback(player, controller, items, position));
        } else {
            player.playFromSearchRequest(controller.getTransportControls());
        }
    }

    /**
     * Gives the text used for spoken replies and search queries. Preset kinds get fixed phrases, a
     * playlist uses its own name or a generic word when the name is empty, and every other kind
     * uses request.label().
     */
    public static String describeRequest(SearchRequest request) {
        return switch (request.kind) {
            case "recent"   -> "最近播放";
            case "daily"    -> "每日推荐";
            case "liked"    -> "我喜欢的音乐";
            case "playlist" -> request.name.isEmpty() ? "歌单" : request.name;
            default         -> request.label();
        };
    }

    /**
     * 现在播放的标题 / 歌手是否就是请求的那首歌。
     * 非 song 请求直接返回 {@code fallback}；{@code enabled} 为 false 时一律 false。
     */
    public static boolean matchesRequest(SearchRequest request, String title, String artist,
            boolean fallback, boolean enabled) {
        // The order of checks matters: a false enabled overrides everything, and for non-song
        // kinds the answer is simply the fallback value.
        if (!enabled) {
            return false;
        }
        if (!"song".equals(request.kind)) {
            return fallback;
        }
        String nowTitle = normalize(title);
        String nowArtist = normalize(artist);
        String wantTitle = normalize(request.name);
        String wantArtist = normalize(request.artist);
        // With a wanted title, a mutual containment check decides. For example, a request for "晴天"
        // and a current title "晴天 (Live)" normalize to "晴天" and "晴天live", which matches. The
        // reverse check, where the wanted title contains the current one, needs a current title of
        // at least two characters, so a one-letter title does not match.
        if (!wantTitle.isEmpty()) {
            if (!nowTitle.isEmpty() && (nowTitle.contains(wantTitle)
                    || wantTitle.contains(nowTitle) && nowTitle.length() >= 2)) {
                return true;
            }
            // When the title check fails, a match can still come from the artist field. That
            // happens only if no artist was requested, the current artist contains the wanted
            // title, and the fallback is true.
            return wantArtist.isEmpty() && !nowArtist.isEmpty() && nowArtist.contains(wantTitle) && fallback;
        }
        // For an artist-only request, mutual containment of the artist names decides, and the
        // result is still gated by the fallback value.
        return !wantArtist.isEmpty() && !nowArtist.isEmpty()
                && (nowArtist.contains(wantArtist) || wantArtist.contains(nowArtist)) && fallback;
    }

    /** 比较前统一小写，并去掉空白和常见标点。 */
    public static String normalize(String s) {
        // A null input becomes the empty string, which the containment checks in matchesRequest
        // treat as "no value".
        if (s == null) {
            return "";
        }
        // Lowercases with Locale.ROOT and strips whitespace, middle dots, hyphens, dashes,
        // underscores, ASCII and full-width parentheses, square and CJK brackets, and quotes. For
        // example, "Hello-World (Live)" becomes "helloworldlive".
        return s.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s\u00b7\u30fb\\-\u2014_()\uff08\uff09\\[\\]\u3010\u3011\u300a\u300b\"'\u201c\u201d\u2018\u2019]",
                "");
    }

    // ---------- Finish ----------

    public final void finish(boolean ok) {
        // Whichever of the timeout, a callback or the strategy chain calls first wins; later calls
        // return here.
        if (finished) return;
        finished = true;
        handler.removeCallbacks(timeoutTask);
        // On success the old browser is disconnected 30 s later; on failure the disconnect is
        // posted with no delay.
        long disconnectDelay = ok ? 30000L : 0L;
        MediaBrowser oldBrowser = browser;
        // browser is cleared before the disconnect is posted, so anything that runs later sees
        // null instead of a connection being closed.
        browser = null;
        if (oldBrowser != null) {
            handler.postDelayed(new DisconnectTask(oldBrowser, 28), disconnectDelay);
        }
        String[] now = readNowPlaying(mediaManager.getController(packageName));
        // 明确成功或播放状态变了，才拿现在在放的歌来说
        boolean changed = ok || !snapshotNowPlaying().equals(initialState);
        // Gives null when index is outside the list. For example, a one-strategy list whose vendor
        // launch returned 0 leaves index at 1, which leads to the fallback branch below.
        String strategy = (index >= 0 && index < strategies.size()) ? strategies.get(index) : null;
        String currentTitle  = changed ? now[0] : null;
        String currentArtist = changed ? now[1] : null;
        String targetPackage = callback.packageName;
        VoiceAssistant assistant = callback.assistant;
        // Detaches this player from the assistant before anything is spoken.
        assistant.songPlayer = null;
        String playStatus = null;
        // Builds "title · artist", leaving out the separator when the artist is null or empty.
        if (currentTitle != null) {
            playStatus = currentTitle
                    + (currentArtist != null && !currentArtist.isEmpty() ? " · ".concat(currentArtist) : "");
        }
        SearchRequest target = callback.request;
        if (ok) {
            // Success speaks either the current track or the request text and returns, skipping
            // every failure path.
            assistant.speak("正在放：" + (playStatus == null ? target.displayText() : playStatus));
            return;
        }
        String appName = callback.appName;
        // On failure, a song request whose track is now showing gets a login-or-membership message
        // instead of "not found".
        if (currentTitle != null && "song".equals(target.kind)
                && matchesRequest(target, currentTitle, currentArtist, true, true)) {
            // 歌找到了但没放起来，多半是要登录或会员
            assistant.speakProblem("找到了" + currentTitle + "，要在" + appName + "里登录或开会员才能放");
        } else if (STRATEGY_VENDOR.equals(strategy)) {
            // Without session access the app's state cannot be read, so the reply only says the
            // app was asked to play.
            if (!YecaiApp.instance.mediaLibrary.sessionAccess) {
                // 看不到播放状态，只能说已经让 App 去放
                assistant.speak("已让" + appName + "放" + target.displayText());
            } else {
                assistant.speakProblem(StrBuild.of(appName, "里没找到").append(target.displayText()).toString());
            }
        } else {
            // 兜底：打开搜索页，打不开就打开 App 主界面
            Context appContext = assistant.context;
            // outcome only goes up: 2 when a search was pre-filled, 1 when a page or the app was
            // opened, and 0 when nothing opened.
            int outcome = 0; // 2 = 已搜好，1 = 已打开，0 = 打不开
            boolean opened = false;
            try {
                // The action code depends on the kind: 4 for liked, 2 for recent and 8 for
                // anything else. Only action 8 carries a search_key, which is the describeRequest
                // text in UTF-8, Base64-encoded on one line with NO_WRAP.
                if ("com.tencent.qqmusiccar".equals(targetPackage)) {
                    int action;
                    if ("liked".equals(target.kind)) {
                        action = 4;
                    } else if ("recent".equals(target.kind)) {
                        action = 2;
                    } else {
                        action = 8;
                    }
                    Intent intent = new Intent("com.tencent.qqmusiccar.action")
                            .setComponent(new ComponentName("com.tencent.qqmusiccar",
                                    "com.tencent.qqmusiccar.app.activity.DispacherActivityForThird"))
                            .putExtra("action", action).putExtra("mb", true);
                    if (action == 8) {
                        intent.putExtra("search_key",
                                Base64.encodeToString(describeRequest(target).getBytes(StandardCharsets.UTF_8),
                                        Base64.NO_WRAP));
                    }
                    VoiceCloud.launch(appContext, targetPackage, intent);
                    // Only the search action counts as "searched"; the other actions count as
                    // merely opened.
                    outcome = action == 8 ? 2 : 1;
                    opened = true;
                } else if ("com.luna.music.car".equals(targetPackage)) {
                    VoiceCloud.launch(appContext, targetPackage,
                            new Intent(Intent.ACTION_VIEW, Uri.parse("byted://deeplink/search/main"))
                                    .setPackage(targetPackage));
                    outcome = 1;
                    opened = true;
                }
            } catch (Throwable t) {
                Log.w("SongPlayer", "兜底：" + targetPackage + " 的搜索页打不开，改成打开软件", t);
            }
            // This also covers every package that has no special search entry above.
            if (!opened) {
                Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(targetPackage);
                // Packages without a launcher activity give null here, and outcome stays 0.
                if (launchIntent != null) {
                    try {
                        VoiceCloud.launch(appContext, targetPackage,
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                        outcome = 1;
                    } catch (Throwable t) {
                        Log.w("SongPlayer", "兜底：" + targetPackage + " 打不开", t);
                    }
                }
            }
            // Picks one of three messages according to outcome: searched, opened, or could not
            // open.
            assistant.speakProblem(outcome == 2
                    ? FileNameUtil.concat(appName, "不能直接点歌，搜好了，点一下就放")
                    : outcome == 1
                    ? StrBuild.of(appName, "不能直接点歌，已打开，搜一下").append(target.displayText()).toString()
                    : FileNameUtil.concat(appName, "打不开"));
        }
    }

    // ---------- 策略链 ----------

    /** 试下一个策略；策略失败立即接力，没有可试的就 finish(false)。 */
    public final void tryNextStrategy() {
        if (finished) return;
        // Clears any pending timeout before the next launch. Each call in the relay starts clean.
        handler.removeCallbacks(timeoutTask);
        // The index moves forward before launching, so a strategy that throws or returns 0 is
        // skipped for good and the next call tries the following one. After a vendor intent it
        // stays on the vendor slot, so finish reports that strategy.
        int next = vendorTried ? index : ++index;
        // Once vendorTried is set, every later call goes straight to finish(false), so nothing
        // relays after a vendor intent.
        if (next < strategies.size() && !vendorTried) {
            String strategy = strategies.get(index);
            long used;
            try {
                used = launchStrategy(strategy);
            } catch (Throwable t) {
                Log.w("SongPlayer", "点歌 " + strategy + " 出错", t);
                used = 0L;
            }
            // Failures recurse into the next strategy. The depth is bounded by the list size,
            // three at most, because index rises on every call.
            if (used <= 0L) {
                tryNextStrategy();
                return;
            }
            if (STRATEGY_VENDOR.equals(strategy)) vendorTried = true;
            request.displayText();
            // These fields are set only after a launch returns a positive wait, so they always
            // describe the strategy now running.
            startedAt = SystemClock.elapsedRealtime();
            timeoutMs = used;
            resolved  = false;
            // The timeout task first runs 500 ms after the launch, not after timeoutMs.
            handler.postDelayed(timeoutTask, 500L);
            return;
        }
        finish(false);
    }

    /** 读 controller 的标题 / 歌手；读不到标题时用媒体库里记下的在播信息。 */
    public final String[] readNowPlaying(MediaController controller) {
        // Returns a two-element array {title, artist}, where either element may be null. The
        // artist falls back to the album artist.
        MediaMetadata metadata = controller == null ? null : controller.getMetadata();
        String[] result;
        if (metadata == null) {
            result = new String[]{null, null};
        } else {
            String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
            String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            result = new String[]{title,
                    artist == null ? metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) : artist};
        }
        // When no title is available, both values come from the media library's now-playing entry
        // for this package. This replaces even an artist that was read from the metadata.
        if (result[0] == null) {
            MediaEntry entry = packageName == null ? null : mediaManager.nowPlaying.get(packageName);
            if (entry != null && entry.title != null) {
                return new String[]{entry.title, entry.artist};
            }
        }
        return result;
    }

    /**
     * Nulls are concatenated as the text "null", so "no metadata" compares equal across two
     * snapshots.
     */
    public final String snapshotNowPlaying() {
        String[] now = readNowPlaying(mediaManager.getController(packageName));
        return now[0] + "|" + now[1];
    }

    /** 通过 MediaSession 的 playFromSearch 点歌。 */
    public final void playFromSearchRequest(MediaController.TransportControls controls) {
        Bundle extras = new Bundle();
        String query = request.label();
        // For songs, artist and title extras are added only when non-empty. The focus is the audio
        // type when a name exists and the artist type when only an artist was given.
        if ("song".equals(request.kind)) {
            if (!request.artist.isEmpty()) {
                extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, request.artist);
            }
            if (!request.name.isEmpty()) {
                extras.putString(MediaStore.EXTRA_MEDIA_TITLE, request.name);
            }
            // 有 title → TYPE_AUDIO（点具体一首）；仅 artist → TYPE_ARTIST
            extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, request.name.isEmpty()
                    ? MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE
                    : MediaStore.Audio.Media.ENTRY_CONTENT_TYPE);
        } else {
            // Other kinds search as playlists by their description; for example, a daily request
            // sends the query "每日推荐" with playlist focus. The same query is also stored under
            // SearchManager.QUERY.
            query = describeRequest(request);
            extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE);
            extras.putString(MediaStore.EXTRA_MEDIA_PLAYLIST, query);
        }
        extras.putString(SearchManager.QUERY, query);
        controls.playFromSearch(query, extras);
    }

    /** @return 等待该策略结果的毫秒数；0 表示该策略没能发起。 */
    public final long launchStrategy(String strategy) {
        // A return of 0 means the strategy could not start, and tryNextStrategy moves on. Any
        // positive value is the wait before the timeout applies.
        return switch (strategy) {
            case STRATEGY_VENDOR  -> launchVendor();
            case STRATEGY_BROWSER -> {
                List<ResolveInfo> services;
                try {
                    // Uses the first service in the package that resolves the MediaBrowserService
                    // interface. The connection result arrives in BrowserConnectionCallback, which
                    // continues the walk.
                    services = context.getPackageManager().queryIntentServices(
                            new Intent(MediaBrowserService.SERVICE_INTERFACE)
                                    .setPackage(packageName), 0);
                } catch (Throwable t) {
                    yield 0L;
                }
                if (services != null && !services.isEmpty()) {
                    ComponentName componentName = new ComponentName(packageName,
                            services.get(0).serviceInfo.name);
                    browser = new MediaBrowser(context, componentName,
                            new BrowserConnectionCallback(this), null);
                    browser.connect();
                    yield 9000L;
                }
                yield 0L;
            }
            case STRATEGY_SESSION -> {
                // Requires a controller that already exists for this package; without one, the
                // strategy is skipped.
                MediaController controller = mediaManager.getController(packageName);
                if (controller == null) {
                    yield 0L;
                }
                playFromSearchRequest(controller.getTransportControls());
                yield 9000L;
            }
            default -> 0L;
        };
    }

    // ---------- Vendor Intent 链 ----------

    private long launchVendor() {
        // Records the strategy index at launch time and passes it to each retry task created
        // below.
        int attempt = index;
        // Packages with no case here return 0 after the switch, so the chain moves on to the next
        // strategy or ends.
        switch (packageName) {
            case "com.kugou.android.auto" -> {
                Intent intent;
                // Only these four kinds have an action; a playlist request returns 0. For a song,
                // the keywords are the name, or the artist when the name is empty. The artist
                // extra is sent only alongside a name: name "" with artist "X" sends keywords "X"
                // and artist "".
                switch (request.kind) {
                    case "recent" -> intent = new Intent("com.byd.action.AUTOVOICE_PLAY_LATELY");
                    case "song" -> intent = new Intent("com.byd.action.AUTOVOICE_SEARCH_PLUS")
                            .putExtra("EXTRA_KEYWORDS_SEARCH",
                                    request.name.isEmpty() ? request.artist : request.name)
                            .putExtra("EXTRA_ARTIST_SEARCH",
                                    !request.name.isEmpty() ? request.artist : "");
                    case "daily"  -> intent = new Intent("com.byd.action.AUTOVOICE_RECOMMEND");
                    case "liked"  -> intent = new Intent("com.byd.action.AUTOVOICE_PLAY_LIKE");
                    default -> {
                        return 0L;
                    }
                }
                // An explicit receiver component makes this a targeted broadcast.
                intent.setComponent(new ComponentName("com.kugou.android.auto",
                        "com.kugou.android.auto.channel.byd.BYDBroadcastReceiver"));
                // 已有酷狗 session：直接发广播，3s 后再补发一次
                MediaController kugouSession = YecaiApp.instance.mediaLibrary.getController("com.kugou.android.auto");
                // With a session present, the broadcast is sent now and repeated once after 3 s,
                // and the player waits 10 s.
                if (kugouSession != null) {
                    context.sendBroadcast(intent);
                    handler.postDelayed(
                            new RetryTask(this, attempt, new BroadcastTask(context, intent, 2), 13), 3000L);
                    return 10000L;
                }
                // 没有 session：先拉起应用，再在 4s / 8s 各补发一次
                Intent launchIntent = context.getPackageManager()
                        .getLaunchIntentForPackage("com.kugou.android.auto");
                if (launchIntent == null) return 0L;
                VoiceCloud.launch(context, "com.kugou.android.auto",
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                handler.postDelayed(
                        new RetryTask(this, attempt, new BroadcastTask(context, intent, 0), 13), 4000L);
                handler.postDelayed(
                        new RetryTask(this, attempt, new BroadcastTask(context, intent, 1), 13), 8000L);
                return 14000L;
            }
            case "cn.kuwo.kwmusiccar", "cn.kuwo.kwmusichd", "cn.kuwo.player" -> {
                // Only song and liked requests have an action verb here; other kinds return 0, and
                // the verb is appended to a fixed action prefix.
                String sdkVerb = switch (request.kind) {
                    case "song"  -> "SEARCH_MUSIC";
                    case "liked" -> "OPEN_FAVORITE_MUSIC";
                    default      -> null;
                };
                if (sdkVerb == null) return 0L;
                Intent intent = new Intent("cn.kuwo.kwmusicauto.action." + sdkVerb);
                if ("cn.kuwo.player".equals(packageName)) {
                    intent.setPackage(packageName);
                } else {
                    // For the two other packages, the activity that handles the action inside the
                    // same package is used. If it cannot be resolved, a fixed welcome-activity
                    // component built from the package name is used instead.
                    ComponentName component = null;
                    try {
                        ResolveInfo info = context.getPackageManager()
                                .resolveActivity(new Intent(intent.getAction()).setPackage(packageName), 0);
                        if (info != null) {
                            ActivityInfo activityInfo = info.activityInfo;
                            if (activityInfo != null && packageName.equals(activityInfo.packageName)) {
                                component = new ComponentName(packageName, info.activityInfo.name);
                            }
                        }
                    } catch (RuntimeException e) {
                        // 解析失败时改用下面固定的 WelcomeActivity
                    }
                    if (component == null) {
                        component = new ComponentName(packageName,
                                StrBuild.join(new StringBuilder("cn.kuwo."),
                                        "cn.kuwo.kwmusiccar".equals(packageName) ? "kwmusiccar" : "kwmusichd",
                                        ".ui.WelcomeActivity"));
                    }
                    intent.setComponent(component);
                }
                // Song requests carry the name and singer as search parameters, with the album
                // left empty.
                if ("song".equals(request.kind)) {
                    // name/singer 是搜索参数
                    intent.putExtra("kuwo_key", "YOUR_KUWO_KEY");
                    intent.putExtra("name", request.name);
                    intent.putExtra("singer", request.artist);
                    intent.putExtra("album", "");
                }
                VoiceCloud.launch(context, packageName, intent);
                // After the launch the player waits 10 s for playback to change.
                return 10000L;
            }
            case "com.netease.cloudmusic" -> {
                // Builds an entities list by kind. A song with both name and artist gives two
                // entries, one of type song and one of type artist. A song with neither still
                // launches with an empty list. A playlist with no name returns 0. Other kinds send
                // one keyword, which is a fixed phrase for daily and the describeRequest text
                // otherwise.
                JSONArray entities = new JSONArray();
                try {
                    switch (request.kind) {
                        case "song" -> {
                            if (!request.name.isEmpty()) {
                                entities.put(new JSONObject()
                                        .put("type", "song").put("value", request.name));
                            }
                            if (!request.artist.isEmpty()) {
                                entities.put(new JSONObject()
                                        .put("type", "artist").put("value", request.artist));
                            }
                        }
                        case "playlist" -> {
                            if (request.name.isEmpty()) return 0L;
                            entities.put(new JSONObject()
                                    .put("type", "playlist").put("value", request.name));
                        }
                        default -> entities.put(new JSONObject()
                                .put("type", "keyword")
                                .put("value", "daily".equals(request.kind)
                                        ? "每日歌曲推荐" : describeRequest(request)));
                    }
                    // The params JSON holds q, the display text, plus the entities, and
                    // Uri.Builder encodes it as a single query parameter of the deep link.
                    String params = new JSONObject()
                            .put("q", request.displayText())
                            .put("entities", entities)
                            .toString();
                    Uri uri = new Uri.Builder()
                            .scheme("orpheus-cortana").authority("voice")
                            .appendQueryParameter("action", "play")
                            .appendQueryParameter("type", "general")
                            .appendQueryParameter("params", params)
                            .build();
                    VoiceCloud.launch(context, "com.netease.cloudmusic",
                            new Intent(Intent.ACTION_VIEW, uri)
                                    .setPackage("com.netease.cloudmusic"));
                    // After the launch the player waits 12 s; a JSON build failure drops through
                    // and returns 0.
                    return 12000L;
                } catch (JSONException ignored) {
                }
                return 0L;
            }
        }
        // 没有专属点歌入口的 vendor
        return 0L;
    }
}
