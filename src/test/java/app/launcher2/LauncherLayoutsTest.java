package app.launcher2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.launcher.AppPredicate;
import cn.wayecai.launcher.YecaiApp;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherLayoutsTest {
    /**
     * Requires the Robolectric application to be YecaiApp.
     */
    private static YecaiApp app() { return (YecaiApp) RuntimeEnvironment.getApplication(); }

    /**
     * The store saves to this same file, so writing it here fakes an earlier save.
     */
    private static File saveFile() { return new File(app().getFilesDir(), "launcher_state.json"); }

    private static String read() throws Exception {
        return new String(Files.readAllBytes(saveFile().toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the launcher again, as after a reboot: the app reads its save (or makes the default desktop). */
    private static LauncherState restart(String saved) throws Exception {
        // With null, the file is left as it is, so the last persisted state, if any, is read
        // again.
        if (saved != null) Files.write(saveFile().toPath(), saved.getBytes(StandardCharsets.UTF_8));
        // Runs startup again; the tests rely on it reloading the state store and setting
        // YecaiApp.instance.
        app().onCreate();
        return YecaiApp.instance.stateStore.state();
    }

    private static void install(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.nonLocalizedLabel = label;
        // Registered under MAIN plus LAUNCHER, so the package counts as an installed, launchable
        // app.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /** The first n slots as saved, with ' for ". */
    private static String items(LauncherState st, int n) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Every slot up to n must be non-null; an empty slot prints "{}".
        for (int i = 0; i < n; i++) sb.append(st.slots[i].toJson()).append(' ');
        // Expected strings can use single quotes, which org.json also accepts when parsing the
        // saves below.
        return sb.toString().trim().replace('"', '\'');
    }

    @Test
    public void defaultDesktopOnANewHeadUnit() throws Exception {
        // The automotive feature makes the device a head unit.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true);
        install("com.autonavi.minimap", "高德地图");
        install("com.baidu.BaiduMap", "百度地图");
        install("com.tencent.qqmusiccar", "QQ音乐");
        install("com.tencent.qqmusic", "QQ音乐");
        install("com.android.chrome", "Chrome");
        install("com.luna.music", "汽水音乐");
        install("com.luna.music.car", "汽水音乐");
        // With null, there is no save file, so the default desktop is built from the installed
        // apps.
        LauncherState st = restart(null);
        // The floating map of a head unit wins over the general map list, and its slot is locked.
        assertEquals("{'app':'com.baidu.BaiduMap'} {'tool':'media','scale':0} {'tool':'pet:xiaoye','scale':0}",
                items(st, 3));
        assertTrue(st.lockedSlots[0] && !st.lockedSlots[1] && st.ballOn && st.slots[3].isGroup());
        assertEquals("three_bar p_main_side", st.layoutId + " " + st.portraitLayoutId);
        // Map, music and browser first; one app per label, the car edition taking the place of the phone one.
        assertEquals(Arrays.asList("com.baidu.BaiduMap", "com.tencent.qqmusiccar", "com.android.chrome"),
                st.dockApps.subList(0, 3));
        // Seven installs minus two repeated labels (QQ音乐 and 汽水音乐) leave five dock apps.
        assertEquals(5, st.dockApps.size());
        assertTrue(st.dockApps.containsAll(Arrays.asList("com.luna.music.car", "com.autonavi.minimap")));
    }

    @Test
    public void fillAllSavedThroughTheStore() throws Exception {
        LauncherState st = restart("{'layout':'three_bar','slots':[{'app':'com.android.chrome'},"
                + "{'app':'com.autonavi.minimap'},{'app':'com.tencent.qqmusic'},"
                + "{'group':['weather'],'apps':['com.tencent.mm']}]}");
        AppPredicate map = new AppPredicate(List.of("com.autonavi.minimap"));
        PickFilters picks = new PickFilters(null, map, new AppPredicate(List.of("com.tencent.qqmusic")), map);
        // Edited through the store so that it is persisted; the restart below reads it back.
        YecaiApp.instance.stateStore.edit(s -> LauncherLayouts.applyDefaultSlots(s, picks));
        st = restart(null);
        assertEquals("main_side p_main_side", st.layoutId + " " + st.portraitLayoutId);
        // The map goes to the locked main slot; its old slot gets the first unused tool, the music
        // app's slot becomes media, the group keeps its tools, and the apps move to the quick bars.
        assertEquals("{'app':'com.autonavi.minimap'} {'tool':'lyrics','scale':0} {'tool':'media','scale':0} "
                + "{'group':['weather'],'apps':[],'scales':{}}", items(st, 4));
        assertTrue(st.lockedSlots[0]);
        // Five cells in each bar, and both bars hold the same content, hence repeat(2).
        assertEquals("[com.tencent.qqmusic, com.tencent.mm, , , ]".repeat(2), "" + st.quickBarCells(false) + st.quickBarCells(true));
        // On custom layouts with nothing left to move, fill-all changes nothing.
        st.setLayout(false, "custom", st.layout);
        st.setLayout(true, "custom", st.portraitLayout);
        LauncherLayouts.applyDefaultSlots(st, picks);
        assertEquals("custom", st.layoutId);
        // Without a map app anywhere, no slot is locked and every app slot becomes a tool.
        LauncherState plain = LauncherLayouts.parseState(new JSONObject("{'slots':[{'app':'a.b'},{'app':'c.d'}]}"));
        LauncherLayouts.applyDefaultSlots(plain, picks);
        assertEquals("{'tool':'shortcuts','scale':0} {'tool':'media','scale':0} {'tool':'lyrics','scale':0}", items(plain, 3));
        assertFalse(plain.lockedSlots[0]);
    }

    @Test
    public void bootAppsGoBackToTheirSlotsAtStart() throws Exception {
        install("com.a.one", "一");
        install("com.b.two", "二");
        String save = "{'layout':'three_bar','slots':[{'app':'com.x.other'},{'app':'com.a.one'},"
                + "{'group':['weather'],'apps':['com.b.two']},{'tool':'clock'}],'bootFixed':%s,"
                + "'bootApps':{'0':'com.a.one','3':'com.b.two','4':'com.b.two','5':'com.not.installed',"
                + "'6':'com.a.one','99':'com.a.one'}}";
        // With bootFixed false, bootApps are ignored and slot 0 keeps its own app.
        LauncherState st = restart(String.format(save, false));
        assertEquals("com.x.other", st.slots[0].packageName);
        // Slot 3 keeps its clock, so the '3' entry is skipped. com.a.one goes to slot 0 only, so
        // '6' stays empty. The uninstalled '5' stays empty, and '99' is past the slots.
        st = restart(String.format(save, true));
        // A tool is never replaced, an app is placed once, a missing app not at all, and the other
        // copies of a placed app leave their slots and groups.
        assertEquals("{'app':'com.a.one'} {} {'group':['weather'],'apps':[],'scales':{}} "
                + "{'tool':'clock','scale':0} {'app':'com.b.two'} {} {}", items(st, 7));
        // The placement is already written to the save during startup.
        assertTrue(read().contains("{\"app\":\"com.b.two\"}"));
        // A second pass has nothing left to move and returns false.
        assertFalse(LauncherLayouts.applyBootApps(st, YecaiApp.instance.repository::isInstalled));
        // Rebuilt when the slots change: every app slot, and nothing else.
        YecaiApp.instance.stateStore.edit(s -> s.slots[1] = ItemInfo.app("com.x.other"));
        // Slot 3's tool and the empty slots are left out of the rebuilt map.
        assertEquals("{0=com.a.one, 1=com.x.other, 4=com.b.two}", restart(null).bootApps.toString());
    }

    @Test
    public void legacyFontScalesBecomeFontLevels() throws Exception {
        LauncherState st = LauncherLayouts.parseState(new JSONObject("{'layout':'three_bar',"
                + "'slots':[{'tool':'clock','fontSize':132},{'group':['lyrics','weather'],"
                + "'fontSizes':{'lyrics':169,'weather':115}},{'tool':'lyrics','scale':50}],"
                + "'system':{'fontScale':132,'widgetFontScale':115},'widgets':{'lyricScale':130}}"));
        // 132 / 1.1 = 120 misses every preset; 115 and 130 hit theirs, so the base stays 100.
        assertArrayEquals(new int[]{100, 120, 115, 130}, new int[]{st.fontBase, st.fontUi, st.fontWidget, st.fontLyric});
        // Absolute sizes of old slots become percentages of their font level; ~100% is 0, "follow".
        assertEquals(115, st.slots[0].size);
        // Lyrics 169 at level 130 is 130%; weather 115 at level 115 is 100%, stored as 0.
        assertEquals("{lyrics=130, weather=0}", st.slots[1].groupSizes.toString());
        // A slot already saved as a percentage keeps it.
        assertEquals(50, st.slots[2].size);
        assertFalse(st.slots[0].scalePending || st.slots[1].scalePending);
        // The base that lands the most values on presets wins, the one nearest 100 among equals.
        LauncherLayouts.applyFontScales(st, 121, 110, 99);
        // With base 110, the values 121, 110 and 99 become 110, 100 and 90, all of them presets.
        assertArrayEquals(new int[]{110, 100, 100, 90}, new int[]{st.fontBase, st.fontUi, st.fontWidget, st.fontLyric});
    }

    @Test
    public void savedDesktopRestoredAndBadFilesRejected() throws Exception {
        LauncherState st = restart("{'layout':'main_side','slots':[{'app':'com.autonavi.minimap'},{},"
                + "{'tool':'pet:xiaoye'}],'locked':[0,99],'dock':{'apps':['c.hr','','','c.hr'],'count':5,"
                + "'home':{'c.hr':2,'x.y':70},'full':['x.y']},'appearance':{'theme':'night','accent':255,"
                + "'islandTop':500,'dockPosition':'up','wallpaperNight':'builtin:0','dests':['no tab']},"
                + "'voice':{'word':'你好','sens':2,'rate':999},'pet':{'id':'momo','floatId':'xiaoye','floatSize':5},"
                + "'garden':{'clockSize':'m'},'ball':{'tap':{'name':'voice'},'long':{'name':'bogus'}}}");
        // The pet id "momo" renames the pet slot. Locked index 99 is out of range and dropped, and
        // the repeated or empty dock entries collapse.
        assertEquals("main_side pet:momo true [c.hr, , ]",
                st.layoutId + " " + st.slots[2].toolName + " " + st.lockedSlots[0] + " " + st.dockApps);
        // "c.hr" is homed to window 2; "x.y" is listed as full, giving -2. An unknown package
        // gives -1.
        assertEquals(Arrays.asList(2, -2, -1), Arrays.asList(st.defaultWindowFor("c.hr"),
                st.defaultWindowFor("x.y"), st.defaultWindowFor("z")));
        // Values out of range or unknown fall back, each as its rule says.
        assertEquals(Arrays.asList("night", 0xFF0000FF, 160, "left", "follow", "[家\t, 公司\t]", "你好野菜", 4, 300,
                "xiaoye", 140, 76, "voice", "none"), Arrays.asList(st.theme, st.accent, st.islandTop, st.dockPosition,
                st.wallpaperNight, st.dests.toString(), st.voiceWord, st.sensitivity, st.ttsSpeed, st.floatId,
                st.floatSize, st.scaleMap.get("clock"), st.ballTap, st.ballLong));
        // Not a launcher save, or not JSON at all: the default desktop is used.
        for (String bad : new String[]{"{'name':'x'}", "not json", "{'layout':{'cols':[]}}"}) {
            // Each bad file replaces the previous one, so every variant starts again from
            // defaults.
            st = restart(bad);
            assertEquals("three_bar", st.layoutId);
            assertEquals("media", st.slots[1].toolName);
            assertTrue(st.dockApps.isEmpty());
        }
    }

    @Test
    public void saveThenLoadIsTheSameDesktop() throws Exception {
        install("com.autonavi.minimap", "高德地图");
        LauncherState a = restart(null);
        // Every switch away from its default, so that one the save leaves out shows.
        for (Field f : LauncherState.class.getFields()) {
            // Only public, non-static booleans are flipped; other fields are set by hand below.
            if (f.getType() == boolean.class && !Modifier.isStatic(f.getModifiers())) f.setBoolean(a, !f.getBoolean(a));
        }
        a.bootFixed = true;
        LauncherLayouts.rebuildBootMap(a);
        a.canvas = grid.CanvasSpec.empty(false);
        grid.CanvasSpec.fill(a.canvas, a.layout, 0, 0, 24, 12);
        a.activateCanvas(a.canvas, false);
        a.folders.add(new LauncherFolder("f", "文件夹"));
        a.folders.get(0).apps.add("a.b");
        a.tasks.add(TaskParser.parse(new JSONObject("{'name':'回家','steps':[{'do':'nav'}]}")));
        a.hiddenItems.add("weather");
        a.accent = 0xFF336699;
        a.stdActive = "pip";
        a.stdOther = new JSONObject("{'w':3}");
        a.voiceWord = "打开音乐";
        // The first write; the restart reads exactly these bytes.
        YecaiApp.instance.stateStore.persist(app());
        String first = read();
        // canon compares every public field, so a field that the save drops or loads back wrong
        // shows up here.
        assertEquals(canon(a), canon(restart(null)));
        // Writing the loaded state again must give the same bytes, so the output order must be
        // stable.
        YecaiApp.instance.stateStore.persist(app());
        assertEquals(first, read());
    }

    /** A value as text, through the public fields of the state's own classes, to compare states by. */
    private static String canon(Object v) throws Exception {
        // A JSONObject is compared by its toString.
        if (v == null || v instanceof CharSequence || v instanceof Number || v instanceof Boolean
                || v instanceof JSONObject) return String.valueOf(v);
        // Keys and then values, each in iteration order, so two equal maps that iterate
        // differently compare unequal.
        if (v instanceof Map) return canon(((Map<?, ?>) v).keySet()) + canon(((Map<?, ?>) v).values());
        // Collections are compared element by element, like arrays.
        if (v instanceof Collection) return canon(((Collection<?>) v).toArray());
        StringBuilder sb = new StringBuilder("[");
        // Object graphs must have no cycles, or this recursion never ends.
        if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) sb.append(canon(Array.get(v, i))).append(',');
        } else {
            // getFields also returns inherited public fields; private ones are never compared.
            for (Field f : v.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) sb.append(f.getName()).append('=').append(canon(f.get(v))).append(',');
            }
        }
        return sb.append(']').toString();
    }
}
