/*
 * Checks how LyricSourceConfig.fromJson turns a JSON object into settings. Values that pass its
 * checks are kept, absent keys take DEFAULT's values, out-of-range numbers are clamped and
 * malformed URLs replaced by the default's, while null input yields DEFAULT itself.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LyricSourceConfigTest {
    /**
     * The default every fallback is compared with.
     */
    private static final LyricSourceConfig D = LyricSourceConfig.DEFAULT;

    @Test
    public void keepsGoodValues() throws Exception {
        JSONObject json = new JSONObject()
                .put("enabled", false).put("maxDiffMs", 4000).put("maxDiffExactMs", 9000)
                .put("search", "https://a.example/s?q={kw}").put("candidates", "http://b.example/c?h={hash}")
                .put("skipWords", new JSONArray(Arrays.asList("x", "y"))).put("qq", false);
        LyricSourceConfig c = LyricSourceConfig.fromJson(json);
        assertFalse(c.enabled);
        assertEquals(4000L, c.maxDiffMs);
        assertEquals(9000L, c.maxDiffExactMs);
        assertEquals("https://a.example/s?q={kw}", c.searchUrl);
        assertEquals("http://b.example/c?h={hash}", c.candidatesUrl);
        assertEquals(Arrays.asList("x", "y"), c.skipWords);
        assertFalse(c.qqEnabled);
        // "download" is absent here, so it takes the default.
        assertEquals(D.downloadUrl, c.downloadUrl);
    }

    @Test
    public void fallsBackOnBadValues() throws Exception {
        // The same instance, not a copy.
        assertSame(D, LyricSourceConfig.fromJson(null));
        // Clamps: maxDiffMs to 500..15000, maxDiffExactMs to maxDiffMs..20000.
        LyricSourceConfig low = LyricSourceConfig.fromJson(new JSONObject().put("maxDiffMs", 100).put("maxDiffExactMs", 50));
        assertEquals(500L, low.maxDiffMs);
        // Worked: maxDiffMs 100 rises to 500, and maxDiffExactMs 50 rises to that clamped 500, not
        // to its own floor.
        assertEquals(500L, low.maxDiffExactMs);
        LyricSourceConfig high = LyricSourceConfig.fromJson(new JSONObject().put("maxDiffMs", 99999).put("maxDiffExactMs", 99999));
        assertEquals(15000L, high.maxDiffMs);
        // 99999 stops at 15000 for one field but 20000 for the other, so the two ceilings differ.
        assertEquals(20000L, high.maxDiffExactMs);
        // A URL without its placeholder or not starting with http falls back; "off" empties the optional ones.
        LyricSourceConfig urls = LyricSourceConfig.fromJson(new JSONObject()
                .put("search", "https://a.example/s?q=") .put("download", "ftp://x/{id}")
                .put("search2", "off").put("kugouById", "OFF").put("neteaseLyric", "off"));
        // The search URL lacks its {kw} placeholder.
        assertEquals(D.searchUrl, urls.searchUrl);
        // ftp fails the http check even with its {id} placeholder.
        assertEquals(D.downloadUrl, urls.downloadUrl);
        assertEquals("", urls.search2Url);
        // "OFF" is matched regardless of case.
        assertEquals("", urls.kugouByIdUrl);
        // This key treats "off" as a bad URL and keeps the default, so it is not one that can be
        // switched off.
        assertEquals(D.neteaseLyricUrl, urls.neteaseLyricUrl);
    }
}
