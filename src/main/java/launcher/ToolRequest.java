/*
 * Runs one server call about a car tool, chosen by kind, and returns the parsed result. Kind 19
 * queries /tools/latest with the URL-encoded tool key and fills a ToolInfo; DownloadClickListener
 * later uses its url, size, versionCode and sha256.
 */
package launcher;

import java.net.URLEncoder;

import org.json.JSONObject;

import app.media.ToolInfo;
import app.media.ToolSpec;
import core.Server;
import tasks.BackgroundCall;

/**
 * Background server request about one car tool. Kind 19 asks for the tool's latest version; the
 * token goes along only for tools whose download rights depend on the account.
 */
public final class ToolRequest implements BackgroundCall {
    public final int kind;
    public final ToolSpec spec;
    public final String token;

    public ToolRequest(int kind, ToolSpec spec, String token) {
        this.kind = kind;
        this.spec = spec;
        this.token = token;
    }

    @Override
    public Object run() throws Exception {
        switch (kind) {
            case 19: {
                JSONObject r = Server.call("/tools/latest?key=" + URLEncoder.encode(spec.key, "UTF-8"), token, null);
                ToolInfo info = new ToolInfo();
                // version_code is read with getLong, so a reply without it throws; the other
                // fields use opt getters and default to empty, 0 or false.
                info.versionCode = r.getLong("version_code");
                info.versionName = r.optString("version_name");
                info.sizeBytes = r.optLong("size_bytes");
                info.note = r.optString("note");
                info.freeToDownload = r.optBoolean("free_to_download");
                info.lockDays = r.optInt("lock_days");
                info.remainDays = r.optInt("remain_days");
                info.url = r.optString("url");
                info.sha256 = r.optString("sha256");
                return info;
            }
            default:
                // Any other kind fails with an exception instead of returning null.
                throw new IllegalStateException("ToolRequest kind " + kind);
        }
    }
}
