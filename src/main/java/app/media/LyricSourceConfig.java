/*
 * Immutable settings for looking up lyrics from several online sources: a switch for each source,
 * URL templates with {kw}, {id}, {hash}, {ms} or {key} placeholders, a skip-word list and two
 * millisecond limits. fromJson lays a JSON object over DEFAULT field by field. It clamps the
 * limits and rejects any URL template that does not start with http or lacks the placeholder its
 * source needs.
 */
package app.media;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LyricSourceConfig {
    /**
     * Arguments follow the constructor's order; the skip-word list is unmodifiable.
     */
    public static final LyricSourceConfig DEFAULT = new LyricSourceConfig(true, 3000L, "http://mobilecdn.kugou.com/api/v3/search/song?format=json&keyword={kw}&page=1&pagesize=20&showtype=1", "http://krcs.kugou.com/search?ver=1&man=yes&client=mobi&keyword=&duration={ms}&hash={hash}&album_audio_id=", "http://lyrics.kugou.com/download?ver=1&client=pc&id={id}&accesskey={key}&fmt=lrc&charset=utf8", Collections.unmodifiableList(Arrays.asList("DJ", "Remix", "伴奏", "纯音乐", "Instrumental", "铃声", "片段", "Live", "现场", "翻唱", "Cover", "加速", "降速", "0.8x", "1.1x", "1.2x", "1.5x")), true, "https://music.163.com/api/search/get/web?s={kw}&type=1&limit=20", "https://music.163.com/api/song/lyric?id={id}&lv=1&kv=1&tv=-1", 8000L, "http://msearch.kugou.com/api/v3/search/song?format=json&keyword={kw}&page=1&pagesize=20&showtype=1", "http://krcs.kugou.com/search?ver=1&man=yes&client=mobi&keyword={kw}&duration={ms}&hash=&album_audio_id={id}", "https://music.163.com/api/song/detail?ids=%5B{id}%5D", true, "https://c.y.qq.com/splcloud/fcgi-bin/smartbox_new.fcg?key={kw}&format=json", "https://c.y.qq.com/v8/fcg-bin/fcg_play_single_song.fcg?songid={id}&tpl=yqq_song_detail&format=json&platform=yqq.json", "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?musicid={id}&format=json&nobase64=1&g_tk=5381", true, "https://www.kuwo.cn/openapi/v1/www/lyric/getlyric?musicId={id}&httpsStatus=1", true, "https://music.douyin.com/qishui/share/track?track_id={id}");
    public final boolean enabled;
    /**
     * Clamped by fromJson to between 500 and 15000.
     */
    public final long maxDiffMs;
    public final String searchUrl;
    public final String candidatesUrl;
    public final String downloadUrl;
    /**
     * A list from JSON replaces the defaults whole, even when it is empty.
     */
    public final List skipWords;
    public final boolean neteaseEnabled;
    public final String neteaseSearchUrl;
    public final String neteaseLyricUrl;
    /**
     * After fromJson, never below maxDiffMs and at most 20000.
     */
    public final long maxDiffExactMs;
    /**
     * Empty string when the JSON sets it to off; the same holds for kugouByIdUrl and
     * neteaseDetailUrl.
     */
    public final String search2Url;
    public final String kugouByIdUrl;
    public final String neteaseDetailUrl;
    public final boolean qqEnabled;
    public final String qqSearchUrl;
    public final String qqSongUrl;
    public final String qqLyricUrl;
    public final boolean kuwoEnabled;
    public final String kuwoLyricUrl;
    public final boolean lunaEnabled;
    public final String lunaTrackUrl;

    public LyricSourceConfig(boolean enabled, long maxDiffMs, String searchUrl, String candidatesUrl, String downloadUrl, List skipWords, boolean neteaseEnabled, String neteaseSearchUrl, String neteaseLyricUrl, long maxDiffExactMs, String search2Url, String kugouByIdUrl, String neteaseDetailUrl, boolean qqEnabled, String qqSearchUrl, String qqSongUrl, String qqLyricUrl, boolean kuwoEnabled, String kuwoLyricUrl, boolean lunaEnabled, String lunaTrackUrl) {
        this.enabled = enabled;
        this.maxDiffMs = maxDiffMs;
        this.searchUrl = searchUrl;
        this.candidatesUrl = candidatesUrl;
        this.downloadUrl = downloadUrl;
        this.skipWords = skipWords;
        this.neteaseEnabled = neteaseEnabled;
        this.neteaseSearchUrl = neteaseSearchUrl;
        this.neteaseLyricUrl = neteaseLyricUrl;
        this.maxDiffExactMs = maxDiffExactMs;
        this.search2Url = search2Url;
        this.kugouByIdUrl = kugouByIdUrl;
        this.neteaseDetailUrl = neteaseDetailUrl;
        this.qqEnabled = qqEnabled;
        this.qqSearchUrl = qqSearchUrl;
        this.qqSongUrl = qqSongUrl;
        this.qqLyricUrl = qqLyricUrl;
        this.kuwoEnabled = kuwoEnabled;
        this.kuwoLyricUrl = kuwoLyricUrl;
        this.lunaEnabled = lunaEnabled;
        this.lunaTrackUrl = lunaTrackUrl;
    }

    /**
     * A null object returns DEFAULT itself. Missing keys keep the default values: optString yields
     * an empty string, which fails the http check, and optBoolean and optLong fall back to the
     * given default.
     */
    public static LyricSourceConfig fromJson(JSONObject json) {
        LyricSourceConfig defaultConfig = DEFAULT;
        if (json == null) return defaultConfig;
        JSONArray skipWordsArray = json.optJSONArray("skipWords");
        // Clamped to between 500 and 15000, so 200 becomes 500 and 30000 becomes 15000.
        long maxDiffMs = Math.max(500L, Math.min(15000L, json.optLong("maxDiffMs", defaultConfig.maxDiffMs)));
        
        // maxDiffExactMs is capped at 20000 and then raised to maxDiffMs if lower: with maxDiffMs
        // 9000 and 4000 requested it becomes 9000, and a request of 25000 becomes 20000. Only
        // search2, kugouById and neteaseDetail accept "off", in any case, as an empty string;
        // "off" anywhere else fails the http check and yields the default.
        return new LyricSourceConfig(
            json.optBoolean("enabled", defaultConfig.enabled),
            maxDiffMs,
            urlOrDefault(json.optString("search"), defaultConfig.searchUrl, "{kw}"),
            urlOrDefault(json.optString("candidates"), defaultConfig.candidatesUrl, "{hash}"),
            urlOrDefault(json.optString("download"), defaultConfig.downloadUrl, "{id}"),
            skipWordsArray != null ? JsonUtil.toList(skipWordsArray) : defaultConfig.skipWords,
            json.optBoolean("netease", defaultConfig.neteaseEnabled),
            urlOrDefault(json.optString("neteaseSearch"), defaultConfig.neteaseSearchUrl, "{kw}"),
            urlOrDefault(json.optString("neteaseLyric"), defaultConfig.neteaseLyricUrl, "{id}"),
            Math.max(maxDiffMs, Math.min(20000L, json.optLong("maxDiffExactMs", defaultConfig.maxDiffExactMs))),
            "off".equalsIgnoreCase(json.optString("search2")) ? "" : urlOrDefault(json.optString("search2"), defaultConfig.search2Url, "{kw}"),
            "off".equalsIgnoreCase(json.optString("kugouById")) ? "" : urlOrDefault(json.optString("kugouById"), defaultConfig.kugouByIdUrl, "{id}"),
            "off".equalsIgnoreCase(json.optString("neteaseDetail")) ? "" : urlOrDefault(json.optString("neteaseDetail"), defaultConfig.neteaseDetailUrl, "{id}"),
            json.optBoolean("qq", defaultConfig.qqEnabled),
            urlOrDefault(json.optString("qqSearch"), defaultConfig.qqSearchUrl, "{kw}"),
            urlOrDefault(json.optString("qqSong"), defaultConfig.qqSongUrl, "{id}"),
            urlOrDefault(json.optString("qqLyric"), defaultConfig.qqLyricUrl, "{id}"),
            json.optBoolean("kuwo", defaultConfig.kuwoEnabled),
            urlOrDefault(json.optString("kuwoLyric"), defaultConfig.kuwoLyricUrl, "{id}"),
            json.optBoolean("luna", defaultConfig.lunaEnabled),
            urlOrDefault(json.optString("lunaTrack"), defaultConfig.lunaTrackUrl, "{id}")
        );
    }

    /**
     * Keeps a URL only if it starts with http and contains the required placeholder, so a
     * candidates URL without {hash} falls back to the default. A null url also yields the default.
     */
    public static String urlOrDefault(String url, String defaultUrl, String requiredPlaceholder) {
        return url != null && url.startsWith("http") && url.contains(requiredPlaceholder) ? url : defaultUrl;
    }
}
