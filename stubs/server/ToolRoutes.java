// Stand-in for the server's car-tool shelf: answers each tool's latest version from the package
// files it holds and serves them for download. A package file is named
// "<key>-<versionCode>-<versionName>.apk"; the newest code of a key is its latest version. Beside a
// package file, "<same name>.txt" holds its release note, and "<key>.lock" a tool's members' day lock.
// Members-only tools need a signed-in member's token (only a test's markMember or payOrder makes a member)
// with more days left than the tool's lock.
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
            long remain = membersOnly ? remainDays(server, r, r.token) : 0;
            boolean free = free(key, remain);
            File file = latest(key);
            File note = new File(dir, file.getName().replace(".apk", ".txt"));
            String[] parts = file.getName().substring(0, file.getName().length() - 4).split("-", 3);
            byte[] data = Files.readAllBytes(file.toPath());
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            String url = "http://" + r.exchange.getRequestHeaders().getFirst("Host") + "/tools/download?key=" + key
                    + (membersOnly && free ? "&t=" + r.token : "");
            return new JSONObject().put("version_code", Long.parseLong(parts[1])).put("version_name", parts[2])
                    .put("size_bytes", data.length).put("note", note.isFile() ? Files.readString(note.toPath()).trim() : "")
                    .put("free_to_download", free).put("lock_days", lockDays(key)).put("remain_days", Math.max(remain, 0))
                    .put("url", url).put("sha256", hex.toString());
        });
        server.route("GET", "/tools/download", r -> {
            String key = r.query.getOrDefault("key", "");
            String token = r.token != null ? r.token : r.query.get("t");
            if (!free(key, MEMBERS_ONLY.contains(key) ? remainDays(server, r, token) : 0)) {
                throw new AppServer.Failure(403, "会员才能下载");
            }
            AppServer.send(r.exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(latest(key).toPath()));
            return null;
        });
    }

    // Days left of token's membership as the account part stores it: 0 for none, -1 for a lifetime member,
    // who passes any lock.
    private static long remainDays(AppServer server, AppServer.Request r, String token) throws Exception {
        JSONObject a = server.account(r, token);
        long left = a.optLong("member_expires_at") - System.currentTimeMillis();
        return a.optBoolean("lifetime") ? -1 : Math.max(0, (left + AccountRoutes.DAY - 1) / AccountRoutes.DAY);
    }

    // Members-only tools need more days left than the tool's lock.
    private static boolean free(String key, long remain) throws IOException {
        return !MEMBERS_ONLY.contains(key) || remain < 0 || remain > lockDays(key);
    }

    // A tool's lock is the number in "<key>.lock" on the shelf; 0 (any member) without one.
    private static int lockDays(String key) throws IOException {
        File f = new File(dir, key + ".lock");
        return f.isFile() ? Integer.parseInt(Files.readString(f.toPath()).trim()) : 0;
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
