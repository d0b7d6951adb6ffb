package app.playback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the user asked to play. kind is "song", "recent", "daily", "liked" or "playlist"; name and
 * artist are never null, empty when not said.
 */
public final class SearchRequest {
    public final String kind;
    public final String name;
    public final String artist;

    public SearchRequest(String kind, String name, String artist) {
        this.kind = kind;
        this.name = name;
        this.artist = artist;
    }

    /**
     * The request in a sentence, null when it asks for no music: 放/播放/来一首/我想听 then 周杰伦的晴天,
     * 晴天, 周杰伦的歌, 最近播放, 每日推荐, 我喜欢的音乐 or 歌单 + its name.
     */
    public static SearchRequest parse(String text) {
        // Spaces and punctuation go first, so 播放，晴天 matches. The longer prefixes come before 放, so
        // 放一首晴天 gives 晴天, not 一首晴天.
        Matcher m = Pattern.compile("^(?:播放|放一首|来一首|来首|我想听|想听|放)(.+)$")
                .matcher(text.replaceAll("[\\s，。！？,.!?]", ""));
        if (!m.matches()) return null;
        String what = m.group(1);
        // List words are checked before titles: any request containing 最近 is read as recent.
        if (what.contains("最近")) return new SearchRequest("recent", "", "");
        if (what.contains("每日推荐") || what.contains("日推")) return new SearchRequest("daily", "", "");
        if (what.contains("喜欢") || what.contains("收藏")) return new SearchRequest("liked", "", "");
        // Every 歌单 is removed and a leading 的 dropped: 歌单的跑步 gives 跑步.
        if (what.contains("歌单")) return new SearchRequest("playlist", what.replace("歌单", "").replaceFirst("^的", ""), "");
        int of = what.indexOf('的');
        // 周杰伦的歌 gives artist 周杰伦 and no title.
        if (what.endsWith("的歌")) return new SearchRequest("song", "", what.substring(0, what.length() - 2));
        // The first 的 splits artist and title: 周杰伦的晴天 gives 周杰伦 and 晴天. A 的 at the start or end
        // stays in the title.
        if (of > 0 && of < what.length() - 1) return new SearchRequest("song", what.substring(of + 1), what.substring(0, of));
        return new SearchRequest("song", what, "");
    }

    // The text searched for a song: artist and title.
    public String label() {
        return (artist + " " + name).trim();
    }

    // The text spoken back, e.g. 周杰伦的晴天.
    public String displayText() {
        if (!"song".equals(kind)) return SongPlayer.describeRequest(this);
        return artist.isEmpty() || name.isEmpty() ? label() : artist + "的" + name;
    }
}
