package app.media;

import java.util.HashMap;

public final class ToolRegistry {
    // Download state per package, kept across rebuilds of the tools page.
    private static final HashMap<String, CacheEntry> caches = new HashMap<>();
    /**
     * Built once when the class loads. The array is shared, so its entries must not be replaced.
     */
    public static final ToolSpec[] tools = registry();

    private ToolRegistry() {
    }

    // The car tools, in the order of the page's search words. key names the tool to the server;
    // the three tools from 星河工坊 are the members-only ones.
    private static ToolSpec[] registry() {
        // ToolSpec.isVisible switches on these keys, so a renamed key loses its device check.
        return new ToolSpec[]{
                new ToolSpec("usbcam", "cn.xinghe.usbcamera", "USB 倒车摄像头", "插上 USB 摄像头就能当倒车影像用", null, true, 24),
                new ToolSpec("volume", "cn.xinghe.volume", "音量工具", "音量分成 100 级，调得更细", null, true, 24),
                new ToolSpec("carplay", "cn.qinghe.carplay", "CarPlay 投屏", "苹果手机（iPhone）用 CarPlay 投到车机屏上", null, false, 24),
                new ToolSpec("connect", "cn.qinghe.connect", "青禾连接助手", "帮手机和车机连好 Wi-Fi 和蓝牙", null, false, 26),
                new ToolSpec("zte", "cn.xinghe.ztewake", "中兴语音助手唤醒控制器", "管住中兴智慧语音的「小兴小兴」唤醒，免得和野菜抢麦克风",
                        "它是 LSPosed 模块，车机要先装好 LSPosed 才起作用。", true, 24),
                new ToolSpec("voice", "cn.wayecai.voice", "野菜语音", "识别引擎：装了常用的话在本机就能认出来，「你好野菜」唤醒也要靠它", null, false, 24),
                new ToolSpec("tts", "cn.wayecai.tts", "野菜播报", "车机自带的播报不会说中文时，用它念出结果", null, false, 24),
                new ToolSpec("bootanim", "cn.qinghe.bootanim", "开机动画安装器", "把做好的开机动画装进车机", null, false, 24),
                new ToolSpec("shizuku", "moe.shizuku.privileged.api", "Shizuku", "让野菜开真画中画，压低别的应用的声音",
                        "第三方开源工具，这里提供的是官方原版；装好后按它的说明启动一次。", false, 29),
                new ToolSpec("gps", "cn.qinghe.gpsshare", "GPS共享", "把手机定位共享给车机用",
                        "车机要在开发者选项里把它设成「模拟位置信息应用」。", false, 24),
        };
    }

    // A new entry starts at -1: the page reads progress >= 0 as "downloading N%".
    public static synchronized CacheEntry cacheFor(String pkg) {
        // A null package and an empty one share one entry, so all tools without an app of their
        // own share one state.
        String key = pkg == null ? "" : pkg;
        CacheEntry entry = caches.get(key);
        if (entry == null) {
            entry = new CacheEntry();
            entry.progress = -1;
            caches.put(key, entry);
        }
        return entry;
    }
}
