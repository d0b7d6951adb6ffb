// Stand-in for the server's car-tool shelf: answers each tool's latest version from the package
// files it holds and serves them for download. A package file is named
// "<key>-<versionCode>-<versionName>.apk"; the newest code of a key is its latest version.
// Members-only tools need a signed-in member's token (only a test's markMember or payOrder makes a member).
package server;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Set;

public final class ToolRoutes {
    /** The tools whose downloads are for members: those from 星河工坊. */
    public static final Set<String> MEMBERS_ONLY = Set.of("usbcam", "volume", "zte");
    /** The folder of package files; a test points it at its own folder. */
    public static volatile File dir;

    private ToolRoutes() {
    }

    public static void register(AppServer server) throws IOException {
        if (dir == null) {
            // The start's shelf: one small package per tool, so the page has versions to show.
            dir = Files.createTempDirectory("tools").toFile();
            for (String key : new String[]{"usbcam", "volume", "carplay", "connect", "zte", "voice", "tts", "bootanim", "shizuku", "gps"}) {
                Files.write(new File(dir, key + "-10-1.0.apk").toPath(), ("package " + key).getBytes());
            }
        }
        server.route("GET", "/tools/latest", r -> {
            String key = r.query.getOrDefault("key", "");
            boolean membersOnly = MEMBERS_ONLY.contains(key);
            // The app sends a token only for members-only tools; without a signed-in one their versions are not shown.
            boolean member = membersOnly && server.isMember(r, r.token);
            File file = latest(key);
            String[] parts = file.getName().substring(0, file.getName().length() - 4).split("-", 3);
            byte[] data = Files.readAllBytes(file.toPath());
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            String url = "http://" + r.exchange.getRequestHeaders().getFirst("Host") + "/tools/download?key=" + key
                    + (membersOnly && member ? "&t=" + r.token : "");
            return new JSONObject().put("version_code", Long.parseLong(parts[1])).put("version_name", parts[2])
                    .put("size_bytes", data.length).put("note", "")
                    .put("free_to_download", !membersOnly || member).put("lock_days", 0).put("remain_days", 0)
                    .put("url", url).put("sha256", hex.toString());
        });
        server.route("GET", "/tools/download", r -> {
            String key = r.query.getOrDefault("key", "");
            String token = r.token != null ? r.token : r.query.get("t");
            if (MEMBERS_ONLY.contains(key) && !server.isMember(r, token)) {
                throw new AppServer.Failure(403, "会员才能下载");
            }
            AppServer.send(r.exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(latest(key).toPath()));
            return null;
        });
    }

    private static File latest(String key) throws AppServer.Failure {
        File best = null;
        long bestCode = -1;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String[] parts = f.getName().split("-", 3);
            if (parts.length == 3 && parts[0].equals(key) && f.getName().endsWith(".apk")
                    && Long.parseLong(parts[1]) > bestCode) {
                best = f;
                bestCode = Long.parseLong(parts[1]);
            }
        }
        if (best == null) throw new AppServer.Failure(404, "没有这个工具");
        return best;
    }
}
