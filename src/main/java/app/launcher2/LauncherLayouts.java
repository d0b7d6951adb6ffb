/*
 * Builds, rearranges and restores the launcher's desktop state held in a LauncherState.
 * createDefaultState fills a fresh state for a first start from apps that AppRepository reports as
 * installed. applyDefaultSlots drives refreshMainSides, assignMediaSlots and fillToolSlots: it
 * switches both orientations to the main/side layout, keeps one map app in slot 0, turns other app
 * cells into tools and pushes their apps into the quick bars. parseState reads an archive JSON
 * object section by section into a new state, clamping or replacing bad values with defaults, and
 * ends by deriving font tiers. Every method is static and mutates the state passed in, and no
 * method here synchronizes on it.
 */
package app.launcher2;

import app.launcher.AppPredicate;

import floatmap.FloatMapManager;

import layout.CanvasCache;
import grid.CanvasSpec;
import layout.LayoutEntry;
import grid.LayoutGrid;
import layout.LayoutRegistry;

import app.media.AppEntry;
import app.media.AppRepository;
import app.media.DeviceInfo;
import app.media.GestureKeys;

import pet.render.CarPackageCheck;
import pet.render.FloatIdCheck;
import pet.render.PetImages;

import theme.ColorUtils;
import theme.ThemeTokens;

import app.playback.VoiceCloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 野菜 · 桌面默认状态、版式切换与存档导入解析。
 */
public abstract class LauncherLayouts {

    /** 默认横屏版式前两列 / 两行的权重。 */
    public static final float[] defaultWeights = {6.0F, 1.0F};

    /** 首启优先放进主格的地图。 */
    public static final String[] mapPackages = {
            "com.autonavi.amapauto", "com.autonavi.amapautolite", "com.autonavi.minimap",
            "com.baidu.naviauto", "com.baidu.BaiduMap", "com.tencent.map",
            "com.google.android.apps.maps", "net.osmand", "net.osmand.plus", };

    /**
     * Passed to repo.firstInstalled in createDefaultState; whatever it returns is added to the
     * dock right after the map package, and a null result adds nothing.
     */
    public static final String[] musicPackages = {
            "com.tencent.qqmusiccar", "com.tencent.qqmusic", "com.kugou.android",
            "com.netease.cloudmusic", "cn.kuwo.kwmusiccar", "cn.kuwo.player",
            "com.kugou.android.lite", "com.spotify.music", "com.google.android.apps.youtube.music", };

    /**
     * Used the same way as musicPackages: the first match becomes the third dock entry after map
     * and music, or nothing when none is installed.
     */
    public static final String[] videoPackages = {
            "com.ss.android.ugc.aweme", "tv.danmaku.bili", "com.smile.gifmaker",
            "com.tencent.qqlive", "com.qiyi.video", "com.youku.phone", "com.google.android.youtube", };

    /** 首启时优先放进吧台 dock 的应用。 */
    public static final String[] dockPackages = {
            "com.android.settings", "com.android.chrome",
            "com.android.browser", "com.via.browser", "com.tencent.mm", };

    /** 字号预设档（百分比）。 */
    public static final int[] presetSizes = {90, 100, 115, 130};
    /** 工具格字号重算时可吸附的档（0 = 不吸附）。 */
    public static final int[] fallbackSizes = {90, 0, 115, 130};

    /** 可填空格的工具。*/
    public static final String[] toolNames =
            {"media", "lyrics", "weather", "clock", "shortcuts", "dest", "parking"};

    /**
     * Zero or negative means no override and stays 0; anything else is held to 30..400, so 12
     * becomes 30 and 500 becomes 400.
     */
    public static int clampScaleOrZero(int v) { return v <= 0 ? 0 : Math.max(30, Math.min(400, v)); }

    /** 百分比 → 显示：≤0 视作「跟随」。 */
    public static String percentLabel(int pct) { return pct <= 0 ? "跟随" : pct + "%"; }

    /** 开机直启：把 bootApps 指定的应用放回各自的格，并从其它格 / 分组中移除；有改动返回 true。 */
    public static boolean applyBootApps(LauncherState st, Predicate<String> launchable) {
        // Nothing happens unless boot launching is fixed and at least one slot-to-package pair is
        // stored; false then means nothing changed.
        if (!st.bootFixed || st.bootApps.isEmpty()) return false;
        // want keeps the accepted slot-to-package pairs in bootApps' iteration order. chosen holds
        // their packages, so a package listed for two slots is only placed at the first one met.
        LinkedHashMap<Integer, String> want = new LinkedHashMap<>();
        Set<String> chosen = new HashSet<>();
        for (Map.Entry<Integer, String> e : st.bootApps.entrySet()) {
            Integer key = e.getKey();
            int idx = key;
            String p = e.getValue();
            // Pairs are skipped when the slot index is outside the slots array, the package is
            // null or empty, or the package was already chosen for an earlier slot.
            if (idx < 0 || idx >= st.slots.length || p == null || p.isEmpty() || chosen.contains(p)) continue;
            // Packages the caller's predicate rejects are dropped instead of placed, and they are
            // also not removed from other cells.
            if (!launchable.test(p)) continue;
            ItemInfo tgt = st.slots[idx];
            // A tool or group already in the target cell wins, so boot apps only overwrite empty
            // cells or app cells.
            if (tgt != null && (tgt.isTool() || tgt.isGroup())) continue;
            want.put(key, p);
            chosen.add(p);
        }
        // If no pair survived the filters, the state is left untouched and false is returned.
        if (want.isEmpty()) return false;
        boolean changed = false;
        // First pass: every slot that is not a target loses the chosen packages, so each boot app
        // ends up in exactly one cell.
        for (int i = 0; i < st.slots.length; i++) {
            if (want.containsKey(i)) continue;
            ItemInfo cur = st.slots[i];
            if (cur == null) continue;
            // A plain app cell that holds a chosen package is replaced by an empty ItemInfo and
            // counts as a change.
            if (cur.isApp() && chosen.contains(cur.packageName)) {
                st.slots[i] = new ItemInfo();
                changed = true;
                continue;
            }
            if (cur.isGroup()) {
                ItemInfo g = cur;
                // withoutMember is applied once for each chosen package. The code treats a
                // reference different from cur as a change, so groups that kept the same reference
                // are not written back and do not set changed.
                for (String p : chosen) g = g.withoutMember(p);
                if (g != cur) {
                    st.slots[i] = g;
                    changed = true;
                }
            }
        }
        // Second pass: each wanted package is written into its slot. Slots that already hold that
        // exact app are skipped, so an already correct layout still returns false.
        for (Map.Entry<Integer, String> e : want.entrySet()) {
            ItemInfo cur = st.slots[e.getKey()];
            if (cur != null && cur.isApp() && e.getValue().equals(cur.packageName)) continue;
            st.slots[e.getKey()] = ItemInfo.app(e.getValue());
            changed = true;
        }
        return changed;
    }

    /** 尺寸吸附预设档（各 ±2.5%），匹配返回档值，否则 0。 */
    public static int snapToPreset(float v) {
        // Presets are tried in the order 90, 100, 115, 130 with a tolerance of 2.5% of each
        // preset. For example, 101.9 is within 2.5 of 100 and returns 100, while 103 matches none
        // and returns 0.
        for (int p : presetSizes) {
            if (Math.abs(v - p) <= p * 0.025f) return p;
        }
        return 0;
    }

    /** 横竖两方向版式用到的格序号（去重、保序）。 */
    public static ArrayList<Integer> collectSlotIndices(LauncherState st) {
        // Landscape indices come first, then portrait indices not already present; the
        // LinkedHashSet keeps that first-seen order and drops repeats.
        Set<Integer> set = new LinkedHashSet<>(st.slotGroup(false).slotIndices());
        set.addAll(st.slotGroup(true).slotIndices());
        return new ArrayList<>(set);
    }

    /** 某方向版式中已放置的工具名。 */
    public static LinkedHashSet<String> collectToolNames(LauncherState st, boolean portrait) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        // Both plain tool cells and the tool names inside groups count as used, so callers will
        // not place a second copy of a tool that already lives inside a group.
        for (int i : st.slotGroup(portrait).slotIndices()) {
            ItemInfo s = st.slots[i];
            if (s == null) continue;
            if (s.isTool()) set.add(s.toolName);
            if (s.isGroup()) set.addAll(s.toolNames);
        }
        return set;
    }

    /**
     * The input is trimmed, then only dotted identifiers with at least two segments that start
     * with a letter are accepted. For example, 'a.b' passes, while 'abc' and '1a.b' become ''.
     * Null also yields ''.
     */
    public static String sanitizePackage(String p) {
        String s = p == null ? "" : p.trim();
        return s.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") ? s : "";
    }

    /**
     * Pitch is held to 70..150, so 200 becomes 150 and parseState's default of 100 passes
     * unchanged.
     */
    public static int clampPitch(int v) { return Math.max(70, Math.min(150, v)); }

    /**
     * Speech rate is held to 50..300; parseState's default of 120 passes unchanged.
     */
    public static int clampRate(int v) { return Math.max(50, Math.min(300, v)); }

    /**
     * A non-negative new-style value wins: 5 or above collapses to 2, and 0..4 is returned as it
     * is. Only a negative sens5 falls through to the legacy mapping.
     */
    public static int sensitivityLevel(int sens5, int legacySens) {
        if (sens5 >= 0) return sens5 >= 5 ? 2 : sens5;
        // 旧 sens 三档映射到新档位
        return new int[] {1, 2, 4}[legacySens >= 0 && legacySens <= 2 ? legacySens : 1];
    }

    /**
     * Trimmed text longer than 200 characters is discarded entirely rather than cut, and null
     * becomes ''.
     */
    public static String clampWord(String w) {
        String s = w == null ? "" : w.trim();
        return s.length() > 200 ? "" : s;
    }

    /**
     * Volume is held to 100..300, so parseState's default of 150 passes unchanged and 50 becomes
     * 100.
     */
    public static int clampVolume(int v) { return Math.max(100, Math.min(300, v)); }

    /** 吧台 dock 追加应用：同名应用只收一个，优先车机版。 */
    public static void addResolvedApp(
            LauncherState st,
            AppRepository repo,
            ArrayList<AppEntry> apps,
            String pkg) {
        // Null packages and packages already in the dock are ignored, before any label lookup
        // happens.
        if (pkg == null || st.dockApps.contains(pkg)) return;
        // Labels are compared as strings. A dock app whose cached label text equals this one's
        // blocks the add, so only one app per label is kept.
        String label = String.valueOf(repo.getCachedLabel(pkg));
        for (String have : st.dockApps) {
            if (label.equals(String.valueOf(repo.getCachedLabel(have)))) return;
        }
        // This is a running maximum over snapshot entries that share the label. Each entry is
        // compared against pkg's current value, so the highest scoreCarApp score wins and ties
        // keep the earlier pick. For example, pkg scoring 0, then A scoring 1, then B scoring 1,
        // ends with A.
        for (AppEntry ai : apps) {
            if (!label.equals(String.valueOf(ai.label))) continue;
            if (scoreCarApp(ai.packageName, ai.displayName)
                    > scoreCarApp(pkg, repo.getLabel(pkg))) {
                pkg = ai.packageName;
            }
        }
        st.dockApps.add(pkg);
    }

    /**
     * Unlike addResolvedApp there is no label check and no cap: null and exact duplicates are the
     * only things skipped.
     */
    public static void addAppName(LauncherState st, String pkg) {
        if (pkg != null && !st.dockApps.contains(pkg)) st.dockApps.add(pkg);
    }

    /** 把应用依次填进某方向快捷栏的空位（""），无空位即止。 */
    public static void fillQuickBarCells(LauncherState st, boolean portrait, ArrayList<String> apps) {
        // A local copy of the cells tracks what has been written so far, so later apps see the
        // cells filled by earlier ones without reading the state again.
        ArrayList<String> cells = new ArrayList<>(st.quickBarCells(portrait));
        for (String pkg : apps) {
            // Apps already present in the bar are skipped and do not use up a free cell.
            if (cells.contains(pkg)) continue;
            // The first '' cell is the next free spot. Once none remain the method returns, and
            // the rest of the apps are not placed in this bar.
            int free = cells.indexOf("");
            if (free < 0) return;
            st.setQuickBarCell(portrait, free, pkg);
            cells.set(free, pkg);
        }
    }

    /**
     * Unlike clampScaleOrZero, 0 or below maps to 100 here rather than 0. For example, 0 gives
     * 100, 20 gives 30 and 450 gives 400.
     */
    public static int clampFontPct(int v) { return v <= 0 ? 100 : Math.max(30, Math.min(400, v)); }

    /** slots 改动后按应用格重建 bootApps。 */
    public static void rebuildBootMap(LauncherState st) {
        // The map is rebuilt from scratch, so entries for slots that no longer hold apps
        // disappear; tools, groups and empty cells contribute nothing.
        st.bootApps.clear();
        for (int i = 0; i < st.slots.length; i++) {
            ItemInfo s = st.slots[i];
            if (s != null && s.isApp()) st.bootApps.put(i, s.packageName);
        }
    }

    /** 车机版打分：名称含车机字样 +2，包名（前两段之后）含 auto / car +1。 */
    public static int scoreCarApp(String pkg, CharSequence label) {
        // A label containing one of three car-related words is worth 2. The package is lowercased
        // and split on dots, and only segments from index 2 on are searched, adding at most 1
        // point. For example, 'com.x.auto' with a plain label scores 1, while 'com.car' scores 0
        // because it has only two segments.
        String text = String.valueOf(label);
        int score = text.contains("车机") || text.contains("汽车") || text.contains("车载") ? 2 : 0;
        String[] parts = pkg.toLowerCase(Locale.ROOT).split("\\.");
        for (int i = 2; i < parts.length; i++) {
            if (parts[i].contains("auto") || parts[i].contains("car")) {
                score++;
                break;
            }
        }
        return score;
    }

    /** 收字符串列表：跳空 / 重、封顶 24，目标清单先清空。 */
    public static void readStringList(JSONArray arr, ArrayList<String> out) {
        // out is cleared even when arr is null, so a missing array and an empty array both leave
        // the list empty.
        out.clear();
        if (arr == null) return;
        // The loop stops once 24 ids are collected, not after 24 array elements, so blanks and
        // duplicates do not count toward the cap.
        for (int i = 0; i < arr.length() && out.size() < 24; i++) {
            String id = arr.optString(i, "").trim();
            if (!id.isEmpty() && !out.contains(id)) out.add(id);
        }
    }

    // ===================================================================
    // 默认状态
    // ===================================================================

    /** 新装默认状态：版式「分割」+ 首启填格（地图优先），吧台 dock 前置地图 / 音乐 / 视频，再补常用 App。 */
    public static LauncherState createDefaultState(AppRepository repo) {
        // The landscape grid gets its first two column and row weights set from defaultWeights, so
        // the first column and row carry six times the weight of the second.
        LauncherState s = new LauncherState();
        LayoutEntry land = LayoutRegistry.load("three_bar", false);
        s.layoutId = land.id;
        s.layout = land.grid.build();
        s.layout.colWeights[0] = s.layout.rowWeights[0] = defaultWeights[0];
        s.layout.colWeights[1] = s.layout.rowWeights[1] = defaultWeights[1];
        // The portrait id is derived from the landscape id, so both orientations start as a
        // matching pair.
        LayoutEntry port = LayoutRegistry.load(LayoutRegistry.portraitIdOf(land.id), true);
        s.portraitLayoutId = port.id;
        s.portraitLayout = port.grid.build();
        // map is null when none of mapPackages is found; the slot fill and dock steps below check
        // for that.
        String map = repo.firstInstalled(mapPackages);
        // On a head unit, a match from FloatMapManager's list replaces the earlier pick only when
        // one is found, and ballOn is set either way.
        if (DeviceInfo.isHeadUnit()) {
            String carMap = repo.firstInstalled(FloatMapManager.mapPackages);
            if (carMap != null) map = carMap;
            s.ballOn = true;
        }
        String music = repo.firstInstalled(musicPackages);
        String video = repo.firstInstalled(videoPackages);
        // 首启填格：地图 > 时钟；地图格锁定。
        s.slots[0] = (map != null) ? ItemInfo.app(map) : ItemInfo.tool("clock");
        // Slot 0 is locked only when it actually holds a map app; the clock fallback stays
        // unlocked.
        if (map != null) s.lockedSlots[0] = true;
        s.slots[1] = ItemInfo.tool("media");
        // The pet tool name carries the same id that floatId and portraitFloatId are set to on the
        // next two lines, so the three agree on first start.
        s.slots[2] = ItemInfo.tool("pet:xiaoye");
        s.floatId = "xiaoye";
        s.portraitFloatId = "xiaoye";
        // Slot 3 gets a group built from four tool entries, with null passed as the second
        // argument.
        s.slots[3] = ItemInfo.group(Arrays.asList(
                "weather", "quick:wifi,bt,vol", "satellite", "monitor"), null);
        s.bootAutoStart = true;
        s.petLyrics = true;
        // Map, music and video go first in dock order. addAppName ignores nulls, so categories
        // with nothing installed simply shorten the list.
        addAppName(s, map);
        addAppName(s, music);
        addAppName(s, video);
        ArrayList<AppEntry> apps = repo.getAppsSnapshot();
        // Preferred packages come next. They are resolved by label so car editions win, and the
        // loop stops once the dock holds six apps.
        for (String p : dockPackages) {
            if (s.dockApps.size() >= 6) break;
            if (repo.isInstalled(p)) addResolvedApp(s, repo, apps, p);
        }
        // Any room left up to six is filled from the app snapshot in its own order, with the same
        // label de-duplication.
        for (int i = 0; i < apps.size() && s.dockApps.size() < 6; i++) {
            addResolvedApp(s, repo, apps, apps.get(i).packageName);
        }
        return s;
    }

    // ===================================================================
    // 版式切换
    // ===================================================================

    /** 全填入：换推荐版式，地图 App 放进主格并锁定，其余应用格改为工具、应用移入快捷栏。 */
    public static void applyDefaultSlots(LauncherState st, PickFilters picks) {
        // fillable becomes true when at least one orientation uses a known, non-custom layout that
        // may be replaced.
        boolean fillable = false;
        for (boolean p : new boolean[]{false, true}) {
            if (!st.isCustom(p) && LayoutRegistry.isKnown(st.layoutIdFor(p))) {
                fillable = true;
                break;
            }
        }
        if (!fillable) {
            // 版式不可换时，只有还有需要挪走的应用格 / 分组才继续
            ArrayList<Integer> indices = collectSlotIndices(st);
            int mapIdx = findMapIndex(st, indices, picks);
            boolean needsFill = false;
            for (int i : indices) {
                ItemInfo si = st.slots[i];
                // A cell is skipped when it is null, or when it is both not a movable app (not an
                // app, or the map cell) and not a group with members. Because && binds tighter
                // than ||, only app cells other than the map cell, and groups with members, reach
                // needsFill.
                if (si == null || (!si.isApp() || i == mapIdx) && (!si.isGroup() || si.members().isEmpty())) {
                    continue;
                }
                needsFill = true;
                break;
            }
            if (!needsFill) return;
        }

        // The scan covers layout indices first, then every remaining slot index, so an app in a
        // slot outside both layouts can still be chosen as the map.
        ArrayList<Integer> indices = collectSlotIndices(st);
        for (int i = 0; i < st.slots.length; i++) {
            if (!indices.contains(i)) indices.add(i);
        }
        // Map choice takes the first app cell allowed by FloatMapManager. Failing that, it takes
        // the first cell matching picks.fallbackFilter, and it stays null if neither matches.
        String mapPackage = null;
        for (int i : indices) {
            if (hasApp(st, i) && FloatMapManager.isAllowedPackage(st.slots[i].packageName)) {
                mapPackage = st.slots[i].packageName;
                break;
            }
        }
        if (mapPackage == null) {
            for (int i : indices) {
                if (hasApp(st, i) && picks.fallbackFilter.test(st.slots[i].packageName)) {
                    mapPackage = st.slots[i].packageName;
                    break;
                }
            }
        }
        // mapSlot is the first slot, in plain index order, that holds the chosen package. When the
        // package appears twice, this may differ from the cell found in scan order.
        int mapSlot = -1;
        if (mapPackage != null) {
            for (int i = 0; i < st.slots.length; i++) {
                if (hasApp(st, i) && mapPackage.equals(st.slots[i].packageName)) {
                    mapSlot = i;
                    break;
                }
            }
        }
        // Both orientations are switched to main_side and p_main_side unconditionally at this
        // point, whatever the fillable check found.
        LayoutEntry landE = LayoutRegistry.entry("main_side");
        LayoutEntry portE = LayoutRegistry.entry("p_main_side");
        st.setLayout(false, landE.id, landE.grid.build());
        st.setLayout(true, portE.id, portE.grid.build());

        if (mapPackage != null) {
            // The old cell is emptied before slot 0 is overwritten, so the map package is not left
            // in two cells; whatever slot 0 held before is discarded.
            if (mapSlot >= 0 && mapSlot != 0) st.slots[mapSlot] = new ItemInfo();
            st.slots[0] = ItemInfo.app(mapPackage);
            st.lockedSlots[0] = true;
        }
        // refreshMainSides rebuilds the grid again for each orientation it finds known and
        // non-custom, and its count is ignored here.
        refreshMainSides(st);
        // The main map slot must already be in slot 0 at this point, so findMapIndex inside
        // keeps it and the other app slots are converted.
        assignMediaSlots(st, picks);
        // picks.appFilter decides which single app cell per orientation fillToolSlots leaves in
        // place; after assignMediaSlots that is normally the slot-0 map.
        AppPredicate toolFilter = picks.appFilter;
        // Landscape is filled before portrait. Each call only counts tools used in its own
        // orientation, so the same tool can appear once in each.
        fillToolSlots(st, false, toolFilter);
        fillToolSlots(st, true, toolFilter);
    }

    /**
     * The destination count is held to 0..8, matching the at most 8 destination lines that
     * parseState reads.
     */
    public static int clampDestShow(int v) { return Math.max(0, Math.min(8, v)); }

    /**
     * The dock icon value is held to 50..90; parseState's default of 60 passes unchanged.
     */
    public static int clampDockIcon(int v) { return Math.max(50, Math.min(90, v)); }

    /** 某方向版式的空格依次补上尚未放置的工具；首个符合 filter 的应用格保留不动。 */
    public static void fillToolSlots(LauncherState st, boolean portrait, Predicate<String> filter) {
        // Custom layouts are never auto-filled.
        if (st.isCustom(portrait)) return;
        // keep defaults to 0. When no app cell matches the filter, slot 0 is still skipped if it
        // appears in this layout.
        int keep = 0;
        for (int i : st.slotGroup(portrait).slotIndices()) {
            ItemInfo s = st.slots[i];
            if (s != null && s.isApp() && filter.test(s.packageName)) {
                keep = i;
                break;
            }
        }
        // Tools that are already placed, including those inside groups, are excluded from the
        // choices.
        Set<String> used = collectToolNames(st, portrait);
        for (int i : st.slotGroup(portrait).slotIndices()) {
            if (i == keep) continue;
            ItemInfo s = st.slots[i];
            // Only null or empty cells are filled; apps, tools and groups stay as they are.
            if (s != null && !s.isEmpty()) continue;
            String tool = null;
            // Tools are taken in toolNames order. Once all seven are used, the method returns and
            // the remaining empty cells stay empty.
            for (String t : toolNames) {
                if (!used.contains(t)) {
                    tool = t;
                    break;
                }
            }
            if (tool == null) return;
            used.add(tool);
            st.slots[i] = ItemInfo.tool(tool);
        }
    }

    /** 非自定义、已知版式的方向换成推荐主侧版式，返回换了几个方向。 */
    public static int refreshMainSides(LauncherState st) {
        // Landscape is processed before portrait, so the return value is 0, 1 or 2.
        int count = 0;
        for (boolean portrait : new boolean[]{false, true}) {
            if (!st.isCustom(portrait) && LayoutRegistry.isKnown(st.layoutIdFor(portrait))) {
                LayoutEntry e = LayoutRegistry.entry(portrait ? "p_main_side" : "main_side");
                st.setLayout(portrait, e.id, e.grid.build());
                count++;
            }
        }
        return count;
    }

    /** 应用格（主地图格除外）与分组中的应用移入快捷栏，腾出的格改放工具；返回处理的格数。 */
    public static int assignMediaSlots(LauncherState st, PickFilters picks) {
        // mapIdx is found before any cell changes, which keeps the main map cell out of the
        // targets.
        ArrayList<Integer> indices = collectSlotIndices(st);
        int mapIdx = findMapIndex(st, indices, picks);
        ArrayList<Integer> targets = new ArrayList<>();
        for (Integer idx : indices) {
            int i = idx;
            ItemInfo si = st.slots[i];
            // Targets are the same cells the fillable check looks for: app cells other than the
            // map cell, and groups with at least one app member.
            if (si == null || (!si.isApp() || i == mapIdx) && (!si.isGroup() || si.members().isEmpty())) continue;
            targets.add(idx);
        }
        AppPredicate musicFilter = picks.musicFilter;
        // Nothing needs moving, so 0 is returned without touching the quick bars.
        if (targets.isEmpty()) return 0;
        // used spans the tools of both orientations, so each tool chosen here is unique across
        // landscape and portrait.
        Set<String> used = collectToolNames(st, false);
        used.addAll(collectToolNames(st, true));
        ArrayList<String> moved = new ArrayList<>();
        for (int i : targets) {
            ItemInfo si = st.slots[i];
            String pkg;
            if (si != null && si.isGroup()) {
                pkg = null;
                // Every member is stripped one at a time and queued for the quick bars. The first
                // member becomes pkg, which decides the replacement tool.
                for (String member : si.members()) {
                    si = si.withoutMember(member);
                    moved.add(member);
                    if (pkg == null) pkg = member;
                }
                // 分组还剩工具时保留分组
                if (!si.isEmpty()) {
                    // withoutMember's result is stored back here; the group's apps are still
                    // queued for the quick bars, but no tool replaces it.
                    st.slots[i] = si;
                    continue;
                }
            } else {
                if (si == null || !si.isApp()) continue;
                pkg = si.packageName;
                moved.add(pkg);
            }
            String tool;
            // A music app gets media, then lyrics. For other apps, or once both are used,
            // shortcuts comes next, then the first unused toolNames entry, and clock as the last
            // resort even if clock is already used. For example, two music apps with no tools
            // placed yield media and then lyrics.
            if (musicFilter.test(pkg) && !used.contains("media")) {
                tool = "media";
            } else if (musicFilter.test(pkg) && !used.contains("lyrics")) {
                tool = "lyrics";
            } else if (!used.contains("shortcuts")) {
                tool = "shortcuts";
            } else {
                tool = null;
                for (String t : toolNames) {
                    if (!used.contains(t)) {
                        tool = t;
                        break;
                    }
                }
            }
            if (tool == null) tool = "clock";
            used.add(tool);
            st.slots[i] = ItemInfo.tool(tool);
        }
        // Moved apps are offered to both the landscape and portrait quick bars. Apps already in a
        // bar are skipped, and a full bar leaves the rest unplaced.
        fillQuickBarCells(st, false, moved);
        fillQuickBarCells(st, true, moved);
        // The count includes groups that stayed groups because they still held tools.
        return targets.size();
    }

    // ===================================================================
    // 导入与存档
    // ===================================================================

    /** 存档 JSON → 桌面状态。 */
    public static LauncherState parseState(JSONObject m) throws JSONException {
        // An object with neither 'slots' nor 'layout' is rejected as not an archive of this
        // launcher, before any state is built.
        if (!m.has("slots") && !m.has("layout")) {
            throw new JSONException("不是野菜桌面的存档文件");
        }
        // These locals alias the new state's collections and slot array, so writes through them
        // land in st directly.
        LauncherState st = new LauncherState();
        ArrayList<LauncherFolder> folders = st.folders;
        ArrayList<String> dock = st.dockApps;
        Map<String, Integer> homeIndex = st.homeIndex;
        ItemInfo[] slots = st.slots;

        // 版式：内联自定义 > 版式 id
        Object ln = m.opt("layout");
        // An inline object becomes a custom grid with an id defaulting to 'custom'. Otherwise the
        // string is resolved to a registry id and that entry's grid is built.
        if (ln instanceof JSONObject) {
            st.layout = LayoutGrid.fromJson((JSONObject) ln);
            st.layoutId = m.optString("layoutId", "custom");
        } else {
            st.layoutId = LayoutRegistry.resolveId(m.optString("layout", null));
            st.layout = LayoutRegistry.load(st.layoutId, false).grid.build();
        }
        Object pln = m.opt("portraitLayout");
        if (pln instanceof JSONObject) {
            st.portraitLayout = LayoutGrid.fromJson((JSONObject) pln);
            st.portraitLayoutId = m.optString("portraitLayoutId", "custom");
        } else {
            // Without an inline portrait grid, portrait always starts as p_main_side, whatever
            // portraitLayoutId says.
            st.portraitLayoutId = "p_main_side";
            st.portraitLayout = LayoutRegistry.load("p_main_side", true).grid.build();
        }
        // 画布：canvas/canvasOn（横）、portraitCanvas/portraitCanvasOn（竖），坏数据丢弃
        Object canv = m.opt("canvas");
        if (canv instanceof JSONObject) {
            // A canvas that fails to parse is set to null, and canvasOn only activates one that
            // parsed. A JSONException from activateCanvas also drops the canvas.
            try { st.canvas = CanvasSpec.fromJson((JSONObject) canv);
                if (m.optBoolean("canvasOn", false)) st.activateCanvas(st.canvas, false); }
            catch (JSONException ignore) { st.canvas = null; }
        }
        Object pcv = m.opt("portraitCanvas");
        if (pcv instanceof JSONObject) {
            try { st.portraitCanvas = CanvasSpec.fromJson((JSONObject) pcv);
                if (m.optBoolean("portraitCanvasOn", false)) st.activateCanvas(st.portraitCanvas, true); }
            catch (JSONException ignore) { st.portraitCanvas = null; }
        }
        Object cvb = m.opt("canvasBase");
        // Base canvases are reset to null first, so a missing or broken key leaves them null.
        st.canvasBase = null;
        if (cvb instanceof JSONObject) {
            try { st.canvasBase = CanvasSpec.fromJson((JSONObject) cvb); }
            catch (JSONException ignore) { st.canvasBase = null; }
        }
        Object pcvb = m.opt("portraitCanvasBase");
        st.portraitCanvasBase = null;
        if (pcvb instanceof JSONObject) {
            try { st.portraitCanvasBase = CanvasSpec.fromJson((JSONObject) pcvb); }
            catch (JSONException ignore) { st.portraitCanvasBase = null; }
        }
        // Preset trees are added into the state's maps, and bad entries are skipped one by one.
        parseTreeMap(m.optJSONObject("presetTrees"), st.presetTrees);
        parseTreeMap(m.optJSONObject("portraitPresetTrees"), st.portraitPresetTrees);
        st.canvasAuto = m.optBoolean("canvasAuto", false);
        st.portraitCanvasAuto = m.optBoolean("portraitCanvasAuto", false);
        // 缺 portraitFollow 键时按状态推断
        st.portraitFollow = m.has("portraitFollow") ? m.optBoolean("portraitFollow", true)
                : LauncherState.defaultPortraitFollow(st);
        // Only as many entries as both arrays allow are read; non-object entries reach
        // ItemInfo.fromJson as null.
        JSONArray sa = m.optJSONArray("slots");
        if (sa != null) {
            for (int i = 0; i < slots.length && i < sa.length(); i++) {
                slots[i] = ItemInfo.fromJson(sa.optJSONObject(i));
            }
        }
        // Non-integer entries read as -1, and they and out-of-range indices are ignored; repeated
        // indices are harmless.
        JSONArray la = m.optJSONArray("locked");
        if (la != null) {
            boolean[] locked = st.lockedSlots;
            for (int i = 0; i < la.length(); i++) {
                int li = la.optInt(i, -1);
                if (li >= 0 && li < locked.length) locked[li] = true;
            }
        }
        // 分屏 / 子窗口方式：悬浮 / 画中画
        JSONObject stm = m.optJSONObject("stdModes");
        if (stm != null) {
            String a = stm.optString("active", "");
            // Only 'float' and 'pip' are kept, and anything else clears the active mode. 'other'
            // is parsed only when a mode is active.
            st.stdActive = "float".equals(a) || "pip".equals(a) ? a : "";
            JSONObject oth = stm.optJSONObject("other");
            if (oth != null && !st.stdActive.isEmpty()) {
                // Any parse failure, including runtime exceptions, leaves stdOther null instead of
                // aborting the whole import.
                try { st.stdOther = WindowModeParser.parse(oth); }
                catch (JSONException | RuntimeException ig) { st.stdOther = null; }
            }
        }

        // dock：老格式为数组，新格式为对象
        Object dv = m.opt("dock");
        // Old archives store the dock as a bare array. The object form carries apps plus count,
        // mode, home, full and keepAlive.
        JSONArray da = dv instanceof JSONArray ? (JSONArray) dv : null;
        if (dv instanceof JSONObject) {
            JSONObject dd = (JSONObject) dv;
            da = dd.optJSONArray("apps");
            st.dockCount = LauncherState.pickInt(dd.optInt("count", 6), 6, LauncherState.DOCK_COUNTS);
            st.dockMode = "main".equals(dd.optString("mode", "window")) ? "main" : "window";
            JSONObject ho = dd.optJSONObject("home");
            if (ho != null) {
                for (Iterator<String> it = ho.keys(); it.hasNext(); ) {
                    String k = it.next();
                    int i = ho.optInt(k, -1);
                    // Home positions are accepted only in 0..63; other values and non-integers are
                    // dropped.
                    if (i >= 0 && i < 64) homeIndex.put(k, i);
                }
            }
            JSONArray fa = dd.optJSONArray("full");
            if (fa != null) {
                // At most 200 full-app entries are read. Listing an app as full also removes its
                // home position, so an app is not in both.
                for (int i = 0; i < fa.length() && i < 200; i++) {
                    String pkg = fa.optString(i, "");
                    if (!pkg.isEmpty()) { st.fullApps.add(pkg); homeIndex.remove(pkg); }
                }
            }
            // keepAlive is held to 0..2, with a default of 1.
            st.keepAlive = Math.max(0, Math.min(2, dd.optInt("keepAlive", 1)));
        }
        if (da != null) {
            // At most 16 dock entries are read, and non-empty duplicates are dropped. For example,
            // ['a','','a',''] gives ['a','',''].
            for (int i = 0; i < da.length() && i < 16; i++) {
                String pkg = da.optString(i, "");
                // 空串是空位，可重复
                if (pkg.isEmpty() || !dock.contains(pkg)) dock.add(pkg);
            }
        }
        // 快捷栏：键以 p:（竖）/ l:（横）开头
        JSONObject qbs = m.optJSONObject("quickBars");
        if (qbs != null) {
            Iterator<String> it = qbs.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject bo = qbs.optJSONObject(k);
                // Keys without a 'p:' or 'l:' prefix, and keys whose value is not an object, are
                // skipped.
                if (bo == null || (!k.startsWith("p:") && !k.startsWith("l:"))) continue;
                QuickBarConfig qc = new QuickBarConfig();
                // count snaps to an allowed value through pickInt with a default of 5. Up to 16
                // cells are copied, including '' gaps.
                qc.count = LauncherState.pickInt(bo.optInt("count", 5), 5, LauncherState.BAR_COUNTS);
                JSONArray qca = bo.optJSONArray("cells");
                if (qca != null)
                    for (int i = 0; i < qca.length() && i < 16; i++) qc.cells.add(qca.optString(i, ""));
                st.quickBars.put(k, qc);
            }
        }
        JSONObject stage = m.optJSONObject("stage");
        if (stage != null) {
            // These defaults apply only when the stage object exists; without it, the state keeps
            // the values LauncherState starts with.
            st.stageThumbs = LauncherState.pickInt(stage.optInt("thumbs", 3), 3, LayoutRegistry.THUMB_OPTIONS);
            st.stageBottom = stage.optBoolean("bottom", true);
            st.landBottom = stage.optBoolean("landBottom", false);
            st.stageFlip = stage.optBoolean("flip", false);
            st.landFlip = stage.optBoolean("landFlip", false);
            // live is held to 0..2.
            st.stageLive = Math.max(0, Math.min(2, stage.optInt("live", 0)));
        }
        // 版式缓存与当前底排设置不符 → 按版式重建
        for (boolean p : new boolean[]{false, true}) {
            // For each orientation with a registry layout, a cached canvas is kept only if its
            // thumb count, float id and flip flag match what was just read. Otherwise the grid is
            // rebuilt and the old one is passed to recycle.
            if (!LayoutRegistry.isKnown(st.layoutIdFor(p))) continue;
            CanvasCache cc = CanvasCache.lookup(st.slotGroup(p));
            if (cc != null && cc.thumbs.length == st.stageThumbs && cc.floatId == st.floatIdFor(p)
                    && cc.flipped == (p ? st.stageFlip : st.landFlip)) continue;
            LayoutGrid built = st.gridOf(LayoutRegistry.entry(st.layoutIdFor(p)));
            if (p) { LayoutRegistry.recycle(st.portraitLayout, built); st.portraitLayout = built; }
            else { LayoutRegistry.recycle(st.layout, built); st.layout = built; }
        }
        // When portraitFollow is set, syncPortrait runs only after both grids are settled.
        if (st.portraitFollow) st.syncPortrait(false);
        JSONObject drawer = m.optJSONObject("drawer");
        JSONArray fa = drawer != null ? drawer.optJSONArray("folders") : null;
        if (fa != null) {
            for (int fi = 0; fi < fa.length(); fi++) {
                // At most 60 folders are kept; later entries are ignored.
                if (folders.size() >= 60) break;
                JSONObject fo = fa.optJSONObject(fi);
                String fid = fo != null ? fo.optString("id", "") : "";
                // Folder ids must be non-empty, free of '@' and not already used. Names pass
                // through normalizeName and then uniqueFolderName.
                if (fid.isEmpty() || fid.contains("@") || st.folderById(fid) != null) continue;
                LauncherFolder f = new LauncherFolder(
                        fid, st.uniqueFolderName(LauncherState.normalizeName(fo.optString("name", "")), null));
                JSONArray aa = fo.optJSONArray("apps");
                for (int j = 0; aa != null && j < aa.length(); j++) {
                    String pkg = aa.optString(j, "");
                    // An app joins only if it is non-empty, not special, not already in this
                    // folder and not in an earlier folder. The folder itself is not yet in st,
                    // hence the separate contains check. Folders that end up empty are dropped.
                    if (!pkg.isEmpty() && !LauncherState.isSpecialPackage(pkg)
                            && !f.apps.contains(pkg) && st.folderOf(pkg) == null) {
                        f.apps.add(pkg);
                    }
                }
                if (!f.apps.isEmpty()) folders.add(f);
            }
        }
        // 分 App 倍率 / 分屏倍率
        JSONObject adp = m.optJSONObject("appDpi");
        if (adp != null) {
            for (Iterator<String> it = adp.keys(); it.hasNext(); ) {
                String k = it.next();
                int v = adp.optInt(k, 0);
                // Per-app DPI values of 0 or less are skipped; the rest are held to 100..500.
                if (v > 0) st.appDpi.put(k, Math.max(100, Math.min(500, v)));
            }
        }
        int wd = m.optInt("windowDpi", 0);
        // A windowDpi of 0 or less means unset and stays 0.
        st.windowDpi = wd > 0 ? Math.max(100, Math.min(500, wd)) : 0;
        st.windowSequential = m.optBoolean("windowSequential", false);
        // 开机直启：格序号 → 包名
        st.bootFixed = m.optBoolean("bootFixed", false);
        JSONObject bam = m.optJSONObject("bootApps");
        if (bam != null) {
            for (Iterator<String> it = bam.keys(); it.hasNext(); ) {
                String k = it.next();
                int i;
                // Keys that are not integers are skipped. Slot numbers must lie in 0..63 and
                // packages must be non-empty.
                try { i = Integer.parseInt(k); } catch (NumberFormatException ig) { continue; }
                String pkg = bam.optString(k, "");
                if (i >= 0 && i < 64 && !pkg.isEmpty()) st.bootApps.put(i, pkg);
            }
        }
        JSONObject tc = m.optJSONObject("touch");
        // slopScale is held to 0.5..4.0, with a default of 1.0.
        if (tc != null) st.touchScale = (float) Math.max(0.5, Math.min(4.0, tc.optDouble("slopScale", 1.0)));
        JSONObject widgets = m.optJSONObject("widgets");
        JSONObject obj = m.optJSONObject("appearance");
        if (obj != null) {
            st.theme = LauncherState.pickString(obj.optString("theme", "auto"), ThemeTokens.THEMES, "auto");
            st.amapDayNight = obj.optBoolean("amapDayNight", false);
            // 主题色：0 = 随主题，否则补不透明位
            int ac = obj.optInt("accent", 0);
            // A non-zero accent keeps its low 24 bits and gets full alpha, so 0x123456 becomes
            // 0xFF123456 before normalizeColor.
            st.accent = ac == 0 ? 0 : ColorUtils.normalizeColor(ac & 0xFFFFFF | 0xFF000000);
            st.islandTop = LauncherState.clampRange(obj.optInt("islandTop", 44), 0, 160);
            st.islandMaxWidth = LauncherState.clampRange(obj.optInt("islandMaxWidth", 460), 160, 760);
            st.islandFont = LauncherState.clampRange(obj.optInt("islandFont", 14), 11, 24);
            String isInk = obj.optString("islandInk", null);
            // Ink is kept if it is a listed option or a color value; null or anything else becomes
            // 'ink'. The background below follows the same rule, with 'black' as its fallback.
            if (isInk == null || !Arrays.asList(ThemeTokens.INK_OPTIONS).contains(isInk)
                    && !ThemeTokens.isColorValue(isInk)) {
                isInk = "ink";
            }
            st.islandInk = isInk;
            String isBg = obj.optString("islandBg", null);
            if (isBg == null || !Arrays.asList(ThemeTokens.BG_OPTIONS).contains(isBg)
                    && !ThemeTokens.isColorValue(isBg)) {
                isBg = "black";
            }
            st.islandBg = isBg;
            st.islandAlpha = LauncherState.clampRange(obj.optInt("islandAlpha", 100), 0, 100);
            st.islandEdge = LauncherState.pickString(obj.optString("islandEdge", "line"),
                    ThemeTokens.EDGE_STYLES, "line");
            int iw = obj.optInt("islandFixedWidth", 0);
            // 0 or less means no fixed width; other values are held to 160..760.
            st.islandFixedWidth = iw <= 0 ? 0 : LauncherState.clampRange(iw, 160, 760);
            st.islandTwoLines = obj.optBoolean("islandTwoLines", false);
            // Missing coordinates default to -1, which toUnitFloat keeps as the not-set marker.
            st.islandX = toUnitFloat(obj.optDouble("islandX", -1));
            st.islandY = toUnitFloat(obj.optDouble("islandY", -1));
            st.portraitIslandX = toUnitFloat(obj.optDouble("portraitIslandX", -1));
            st.portraitIslandY = toUnitFloat(obj.optDouble("portraitIslandY", -1));
            st.orientation = LauncherState.pickString(obj.optString("orientation", "auto"),
                    LauncherState.ORIENTATION_OPTIONS, "auto");
            String dp = obj.optString("dockPosition", "left");
            // The landscape dock falls back to left and the portrait dock to bottom; each accepts
            // the other three positions.
            st.dockPosition = "right".equals(dp) || "bottom".equals(dp) || "none".equals(dp) ? dp : "left";
            String pdp = obj.optString("portraitDockPosition", "bottom");
            st.portraitDockPosition = "right".equals(pdp) || "left".equals(pdp) || "none".equals(pdp) ? pdp : "bottom";
            st.dockSize = LauncherState.pickInt(obj.optInt("dockSize", 72), 72, LauncherState.DOCK_SIZES);
            st.gap = LauncherState.pickInt(obj.optInt("gap", 8), 8, LauncherState.GAP_SIZES);
            st.statusBar = obj.optBoolean("statusBar", true);
            st.statusBarHeight = LauncherState.pickInt(obj.optInt("statusBarHeight", 42), 42, LauncherState.STATUS_BAR_HEIGHTS);
            st.statusSignal = obj.optBoolean("statusSignal", true);
            st.statusNet = obj.optBoolean("statusNet", true);
            st.statusGps = obj.optBoolean("statusGps", true);
            st.statusWifi = obj.optBoolean("statusWifi", true);
            st.statusBattery = obj.optBoolean("statusBattery", true);
            st.statusLunar = obj.optBoolean("statusLunar", false);
            st.statusWeather = obj.optBoolean("statusWeather", false);
            st.statusClock = LauncherState.pickString(obj.optString("statusClock", "auto"),
                    LauncherState.CLOCK_MODES, "auto");
            st.fullscreen = obj.optBoolean("fullscreen", true);
            // 缺 hideNav 键时跟随全屏
            st.hideNav = obj.has("hideNav") ? obj.optBoolean("hideNav", true) : st.fullscreen;
            // When islandMode is absent, the default comes from widgets' older islandLyrics flag:
            // true gives 'lyrics', otherwise 'tips'.
            st.islandMode = LauncherState.pickString(
                    obj.optString("islandMode", widgets != null && widgets.optBoolean("islandLyrics", false) ? "lyrics" : "tips"),
                    LauncherState.ISLAND_MODES, "tips");
            st.wallpaperDay = obj.optString("wallpaperDay", "builtin:0");
            // parseWallpaperNight decides whether an old archive's value turns into 'follow'.
            st.wallpaperNight = parseWallpaperNight(obj);
            // Night dim is an index, clamped into the bounds of WALLPAPER_NIGHT_DIMS.
            st.wallpaperNightDim = Math.max(0, Math.min(LauncherState.WALLPAPER_NIGHT_DIMS.length - 1, obj.optInt("wallpaperNightDim", 1)));
            st.wallpaperDim = Math.max(0, Math.min(60, obj.optInt("wallpaperDim", 20)));
            st.wallMusicFit = LauncherState.pickString(obj.optString("wallMusicFit", "blur"),
                    LauncherState.WALL_FITS, "blur");
            st.wallMusicFallback = obj.optString("wallMusicFallback", "builtin:0");
            // 壁纸轮播：日 / 夜各一组
            JSONObject carousel = obj.optJSONObject("carousel");
            if (carousel != null) {
                JSONObject day = carousel.optJSONObject("day");
                JSONObject night = carousel.optJSONObject("night");
                if (day != null) {
                    readStringList(day.optJSONArray("ids"), st.dayIds);
                    st.dayMin = LauncherState.pickInt(day.optInt("min", 15), 15, LauncherState.CAROUSEL_MINS);
                    st.dayShuffle = day.optBoolean("shuffle", false);
                }
                if (night != null) {
                    readStringList(night.optJSONArray("ids"), st.nightIds);
                    st.nightMin = LauncherState.pickInt(night.optInt("min", 15), 15, LauncherState.CAROUSEL_MINS);
                    st.nightShuffle = night.optBoolean("shuffle", false);
                }
            }
            st.dockTransparency = Math.max(0, Math.min(100, obj.optInt("dockTransparency", 60)));
            st.dockFrost = obj.optBoolean("dockFrost", false);
            st.dockClock = obj.optBoolean("dockClock", true);
            st.dockIcon = clampDockIcon(obj.optInt("dockIcon", 60));
            st.dockNames = obj.optBoolean("dockNames", false);
            st.barTransparency = Math.max(0, Math.min(100, obj.optInt("barTransparency", 60)));
            // 目的地列表：每行含 \t，无有效项时给默认两项
            JSONArray dsa = obj.optJSONArray("dests");
            if (dsa != null) {
                ArrayList<String> dl = st.dests;
                dl.clear();
                // Only the first 8 entries are examined, and lines without a tab are dropped. If
                // none survive, two default entries are used.
                for (int i = 0; i < dsa.length() && i < 8; i++) {
                    String line = dsa.optString(i, "");
                    if (line.contains("\t")) dl.add(line);
                }
                if (dl.isEmpty()) { dl.add("家\t"); dl.add("公司\t"); }
            }
            st.destShow = clampDestShow(obj.optInt("destShow", 0));
            st.destFill = obj.optBoolean("destFill", false);
            st.destCenter = obj.optBoolean("destCenter", false);
            st.quickIconMode = clampQuickIcon(obj.optInt("quickIcon", 0));
            // 桌面插件前景色：0 = 跟主题，否则补不透明位
            int wk = obj.optInt("widgetInk", 0);
            // OR-ing sets the top byte to full alpha while the color bits pass through; 0 means
            // follow the theme.
            st.widgetInk = wk == 0 ? 0 : wk | 0xFF000000;
        }
        JSONObject vo = m.optJSONObject("voice");
        if (vo != null) {
            st.voiceWakeEnabled = vo.optBoolean("wake", false);
            st.speakResults = vo.optBoolean("speak", true);
            String vw = vo.optString("word", "").trim();
            // An invalid wake word falls back to the default phrase.
            st.voiceWord = LauncherState.isValidWakeWord(vw) ? vw : "你好野菜";
            String vm = vo.optString("map", "").trim();
            // This uses the same package pattern as sanitizePackage; text that does not match
            // becomes ''.
            st.navMapChoice = vm.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") ? vm : "";
            // sens5 wins when present. Otherwise legacy sens values 0, 1 and 2 map to levels 1, 2
            // and 4, and anything else maps to 2.
            st.sensitivity = sensitivityLevel(vo.optInt("sens5", -1), vo.optInt("sens", 1));
            st.ttsVolume = clampVolume(vo.optInt("vol", 150));
            st.anywhereEnabled = vo.optBoolean("anywhere", false);
            st.replyMode = vo.optBoolean("reply", true);
            st.continuousDialog = vo.optBoolean("follow", false);
            st.ttsSpeed = clampRate(vo.optInt("rate", 120));
            st.engineChoice = sanitizePackage(vo.optString("engine", ""));
            st.voiceChoice = clampWord(vo.optString("tone", ""));
            st.ttsPitch = clampPitch(vo.optInt("pitch", 100));
            int vc = vo.optInt("cloud", 0);
            // The cloud voice id is kept only if VoiceCloud.find recognises it; otherwise it
            // becomes 0.
            st.cloudVoiceId = VoiceCloud.find(vc) != null ? vc : 0;
        }
        // pet：id 只在存档显式带键时才取
        JSONObject po = m.optJSONObject("pet");
        // Read before the pet block and passed to PetImages.refreshState at the very end; it is
        // null when the key is absent.
        String importPetId = po != null && po.has("id") ? po.optString("id", null) : null;
        if (po != null) {
            st.petFatigue = po.optBoolean("fatigue", true);
            st.petBg = "card".equals(po.optString("bg", "")) ? "card" : "soft";
            st.petClock = po.optBoolean("clock", true);
            st.petAiMark = po.optBoolean("aiMark", true);
            st.petFloat = po.optBoolean("float", false);
            String fid = po.optString("floatId", "leaf");
            st.floatId = FloatIdCheck.isKnownFloat(fid) ? fid : "leaf";
            int fsz = po.optInt("floatSize", 140);
            // A floatSize outside 90..1000 resets to 140 instead of clamping, so 80 becomes 140
            // while 1000 stays.
            st.floatSize = fsz < 90 || fsz > 1000 ? 140 : fsz;
            st.petOutfit = po.optBoolean("outfit", true);
            // 生日：MM-DD 合法串保留、否则空
            String bd = po.optString("birthday", "");
            st.birthday = bd.matches("(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])") ? bd : "";
            String car = po.optString("car", "");
            // Unknown car ids become ''.
            st.car = CarPackageCheck.isKnownCar(car) ? car : "";
            st.petLyrics = po.optBoolean("lyrics", false);
        }

        // garden 中的 lyricLines；-1 = 未给，稍后按 widgets 的行数推出
        int gardenLyricLines;
        JSONObject ga = m.optJSONObject("garden");
        if (ga != null) {
            st.gardenLayout = LauncherState.pickString(ga.optString("layout", "classic"),
                    LauncherState.GARDEN_LAYOUTS, "classic");
            JSONObject an = ga.optJSONObject("anchors");
            if (an != null) {
                for (Iterator<String> it = an.keys(); it.hasNext(); ) {
                    String k = it.next();
                    int v = an.optInt(k, -1);
                    // Anchor values are accepted only in 0..8.
                    if (v >= 0 && v <= 8) st.anchors.put(k, v);
                }
            }
            parseFloatPairs(ga.optJSONObject("pos"), st.posMap);
            parseFloatPairs(ga.optJSONObject("posPort"), st.posPortMap);
            JSONObject sh = ga.optJSONObject("show");
            if (sh != null) {
                for (Iterator<String> it = sh.keys(); it.hasNext(); ) {
                    String k = it.next();
                    st.showMap.put(k, sh.optBoolean(k, true));
                }
            }
            JSONObject sc = ga.optJSONObject("scale");
            if (sc != null) {
                for (Iterator<String> it = sc.keys(); it.hasNext(); ) {
                    String k = it.next();
                    st.scaleMap.put(k, Math.max(50, Math.min(200, sc.optInt(k, 100))));
                }
            }
            // 老 clockSize 三档迁入缩放：l 不写，m → 76，s → 56
            if (!st.scaleMap.containsKey("clock")) {
                // This runs only when no explicit clock scale was read above, so a scale entry
                // always beats the old clockSize.
                String cs = LauncherState.pickString(ga.optString("clockSize", "l"),
                        LauncherState.CLOCK_SIZES, "l");
                if (!"l".equals(cs)) st.scaleMap.put("clock", "m".equals(cs) ? 76 : 56);
            }
            st.colorMode = LauncherState.pickString(ga.optString("color", "auto"),
                    LauncherState.COLOR_MODES, "auto");
            // customColor falls back to the state's current value and is forced opaque either way.
            st.customColor = ga.optInt("customColor", st.customColor) | 0xFF000000;
            // 项色覆盖，跳过 lyric
            JSONObject ti = ga.optJSONObject("tint");
            if (ti != null) {
                for (Iterator<String> it = ti.keys(); it.hasNext(); ) {
                    String k = it.next();
                    int v = ti.optInt(k, 0);
                    // Zero tints and the 'lyric' key are ignored; the others are forced opaque.
                    if (v != 0 && !"lyric".equals(k)) st.tintMap.put(k, v | 0xFF000000);
                }
            }
            // leafCorner is held to -1..3.
            st.leafCorner = Math.max(-1, Math.min(3, ga.optInt("leafCorner", -1)));
            st.backing = LauncherState.pickString(ga.optString("backing", "auto"),
                    LauncherState.BACKING_MODES, "auto");
            st.dim = Math.max(0, Math.min(60, ga.optInt("dim", 0)));
            st.onStart = ga.optBoolean("onStart", false);
            float nlw = (float) ga.optDouble("lyricW", 0);
            float nlh = (float) ga.optDouble("lyricH", 0);
            // Lyric size pairs are applied only when both values lie in (0.02, 1]; otherwise the
            // state's own values stay.
            if (nlw > 0.02f && nlh > 0.02f && nlw <= 1f && nlh <= 1f) { st.lyricW = nlw; st.lyricH = nlh; }
            float plw = (float) ga.optDouble("lyricWPort", 0);
            float plh = (float) ga.optDouble("lyricHPort", 0);
            if (plw > 0.02f && plh > 0.02f && plw <= 1f && plh <= 1f) { st.lyricWPort = plw; st.lyricHPort = plh; }
            // 无 posPort 且竖屏：横屏位置与尺寸转作竖屏的，横屏清空
            if (!ga.has("posPort") && "portrait".equals(st.orientation)) {
                // This relies on orientation having been read from the appearance block above.
                // Without that block, orientation keeps the state's starting value.
                st.posPortMap.putAll(st.posMap);
                st.posMap.clear();
                st.lyricWPort = st.lyricW;
                st.lyricHPort = st.lyricH;
                st.lyricW = st.lyricH = 0f;
            }
            // 文字风格：有对象用对象，否则退回样式名
            JSONObject lookObj = ga.optJSONObject("look");
            JSONObject immerseLookObj = ga.optJSONObject("immerseLook");
            st.lookStyle = lookObj != null ? TextStyleParser.fromJson(lookObj)
                    : TextStyleParser.fromName(ga.optString("lyricStyle", null));
            st.immerseLookStyle = immerseLookObj != null ? TextStyleParser.fromJson(immerseLookObj)
                    : TextStyleParser.fromName(ga.optString("immerseStyle", null));
            st.immersePct = Math.max(60, Math.min(200, ga.optInt("immersePct", 100)));
            st.immerseAlign = LauncherState.pickString(ga.optString("immerseAlign", "auto"),
                    LauncherState.IMMERSE_ALIGNS, "auto");
            // 底图键：builtin:n / lib:... / 空，坏值丢弃
            String bg = ga.optString("bg", "");
            // bg keeps 'builtin:' followed by digits, or a 'lib:' prefix; anything else becomes
            // ''.
            st.bg = bg != null && (bg.matches("builtin:\\d+") || bg.startsWith("lib:")) ? bg : "";
            String im = ga.optString("immerseBg", "cover");
            // immerseBg also accepts 'cover' and 'home', and falls back to 'cover'.
            st.immerseBg = "cover".equals(im) || "home".equals(im)
                    || (im != null && (im.matches("builtin:\\d+") || im.startsWith("lib:"))) ? im : "cover";
            parseFloatTriples(ga.optJSONObject("immersePos"), st.immersePos);
            parseFloatTriples(ga.optJSONObject("immersePosPort"), st.immersePosPort);
            JSONArray ih = ga.optJSONArray("immerseHidden");
            // Only names listed in IMMERSE_KEYS are added to immerseHidden.
            for (int i = 0; ih != null && i < ih.length(); i++) {
                String key = ih.optString(i, "");
                for (String ik : LauncherState.IMMERSE_KEYS) { if (ik.equals(key)) st.immerseHidden.add(key); }
            }
            if (ga.has("lyricLines"))
                gardenLyricLines = LauncherState.pickInt(ga.optInt("lyricLines", 0), 0, LauncherState.LYRIC_LINE_COUNTS);
            else gardenLyricLines = -1;
        } else {
            gardenLyricLines = -1;
        }

        int lyricScale;
        if (widgets != null) {
            // Any weatherMode other than 'manual', including a missing one, becomes 'auto'.
            st.weatherMode = "manual".equals(widgets.optString("weatherMode")) ? "manual" : "auto";
            st.weatherCityId = widgets.optString("weatherCityId", null);
            st.weatherCityName = widgets.optString("weatherCityName", null);
            // The lyric offset is held to ±3000 ms.
            st.lyricOffsetMs = Math.max(-3000, Math.min(3000, widgets.optInt("lyricOffsetMs", 0)));
            st.lyricOnline = widgets.optBoolean("lyricOnline", true);
            st.lyricLines = LauncherState.pickInt(widgets.optInt("lyricLines", 0), 0, LauncherState.LYRIC_LINES);
            st.lyricCenter = widgets.optBoolean("lyricCenter", false);
            st.coverSpin = widgets.optBoolean("coverSpin", true);
            st.mediaCoverPct = LauncherState.clampRange(widgets.optInt("mediaCoverPct", 100), 100, 300);
            JSONObject llo = widgets.optJSONObject("lyricLook");
            st.lyricLookStyle = llo != null ? TextStyleParser.fromJson(llo)
                    : TextStyleParser.fromName(null);
            st.musicApp = widgets.optString("musicApp", "").trim();
            st.clockLunar = widgets.optBoolean("clockLunar", false);
            // lyricScale is only used later, by applyFontScales when no font block exists; it
            // defaults to 100.
            lyricScale = widgets.optInt("lyricScale", 100);
            // 每 App 歌词模式（包名 → 模式名）
            JSONObject lm = widgets.optJSONObject("lyricModes");
            if (lm != null) {
                for (Iterator<String> it = lm.keys(); it.hasNext(); ) {
                    String k = it.next();
                    String mv = lm.optString(k, "");
                    if (!mv.isEmpty()) st.lyricModes.put(k, mv);
                }
            }
        } else {
            lyricScale = 100;
        }
        // garden's lyricLines wins when it was given. Otherwise widgets' value, or the state's own
        // value if widgets was absent, is re-picked against LYRIC_LINE_COUNTS with a default of 0.
        st.lyricLinesResolved = gardenLyricLines < 0
                ? LauncherState.pickInt(st.lyricLines, 0, LauncherState.LYRIC_LINE_COUNTS) : gardenLyricLines;
        JSONObject sys = m.optJSONObject("system");
        if (sys != null) {
            st.autoTime = sys.optBoolean("autoTime", true);
            st.keepScreenOn = sys.optBoolean("keepScreenOn", false);
            st.releaseOnLock = sys.optBoolean("releaseOnLock", true);
            st.slotEdge = sys.optBoolean("slotEdge", true);
            st.dividers = sys.optBoolean("dividers", true);
            st.floatMapPkg = sys.optString("floatMapPkg", "").trim();
            st.floatMapDx = Math.max(-400, Math.min(400, sys.optInt("floatMapDx", 0)));
            st.floatMapFocusHide = sys.optBoolean("floatMapFocusHide", true);
            st.floatMapDy = Math.max(-400, Math.min(400, sys.optInt("floatMapDy", 0)));
            // 竖屏偏移缺键时沿用横屏偏移
            st.floatMapPortDx = Math.max(-400, Math.min(400, sys.optInt("floatMapPortDx", st.floatMapDx)));
            st.floatMapPortDy = Math.max(-400, Math.min(400, sys.optInt("floatMapPortDy", st.floatMapDy)));
            // perfTier accepts only 0..3, with a default of 0.
            st.perfTier = LauncherState.pickInt(sys.optInt("perfTier", 0), 0, new int[]{0, 1, 2, 3});
            int ud = sys.optInt("uiDpi", 0);
            st.uiDpi = ud > 0 ? Math.max(100, Math.min(500, ud)) : 0;
            String df = sys.optString("digitFont", "round");
            // Known fonts are kept as they are. Otherwise only 'round' or 'system' is accepted,
            // with 'round' as the default.
            st.digitFont = LauncherState.isKnownFont(df) ? df
                    : LauncherState.pickString(df, new String[]{"round", "system"}, "round");
            String uf = sys.optString("uiFace", "");
            // uiFace may be empty, a known font, or 1..60 characters of letters, digits, '_', '.'
            // and '-'; anything else becomes ''.
            st.uiFace = uf.isEmpty() || LauncherState.isKnownFont(uf) || uf.matches("[A-Za-z0-9_.-]{1,60}") ? uf : "";
            int sw = sys.optInt("speedWarn", 0);
            // A speedWarn of 0 or less disables the warning; other values are held to 30..200.
            st.speedWarn = sw <= 0 ? 0 : Math.max(30, Math.min(200, sw));
            st.speedStyle = LauncherState.pickString(sys.optString("speedStyle", "bar"),
                    LauncherState.SPEED_STYLES, "bar");
            // The default here is false, while createDefaultState sets it to true for new
            // installs.
            st.bootAutoStart = sys.optBoolean("bootAutoStart", false);
        }
        // The font block sits inside system, so a missing system object also means no font block.
        JSONObject fs = sys != null ? sys.optJSONObject("font") : null;
        if (fs != null) {
            int nb = fs.optInt("base", 100), nu = fs.optInt("ui", 100),
                    nw = fs.optInt("widget", 100), nl = fs.optInt("lyric", 100);
            // The base is held to 80..200. The other three go through clampFontPct, so 0 becomes
            // 100.
            st.fontBase = Math.max(80, Math.min(200, nb));
            st.fontUi = clampFontPct(nu);
            st.fontWidget = clampFontPct(nw);
            st.fontLyric = clampFontPct(nl);
            // Slot sizes still marked pending are then converted against the new base.
            applySlotScales(st);
        } else {
            // 无 font 块的老存档：由旧缩放值推导字号档
            int fontScale = sys != null ? sys.optInt("fontScale", 100) : 100;
            // Old archives: widgetFontScale defaults to fontScale, and lyricScale comes from
            // widgets or defaults to 100.
            applyFontScales(st, fontScale,
                    sys != null ? sys.optInt("widgetFontScale", fontScale) : fontScale,
                    lyricScale);
        }
        JSONObject ball = m.optJSONObject("ball");
        if (ball != null) {
            st.ballOn = ball.optBoolean("on", false);
            st.ballAlways = ball.optBoolean("always", false);
            // Size and alpha snap to allowed values through pickInt, with defaults of 44 and 50.
            st.ballSize = LauncherState.pickInt(ball.optInt("size", 44), 44, LauncherState.BALL_SIZES);
            st.ballAlpha = LauncherState.pickInt(ball.optInt("alpha", 50), 50, LauncherState.BALL_ALPHAS);
            st.ballSnap = ball.optBoolean("snap", false);
            st.ballLock = ball.optBoolean("lock", false);
            st.ballTap = ActionParser.parseAction(ball.optJSONObject("tap"), "home", ActionParser.TAP_ACTIONS);
            st.ballLong = ActionParser.parseAction(ball.optJSONObject("long"), "none", ActionParser.TAP_ACTIONS);
        }
        JSONObject lh = m.optJSONObject("leaf");
        if (lh != null) {
            st.leafLock = lh.optBoolean("lock", false);
            st.leafLong = ActionParser.parseAction(lh.optJSONObject("long"),
                    GestureKeys.LEAF_LONG.name, ActionParser.LEAF_LONG_ACTIONS);
        }
        // Whatever optJSONObject returns, null included, is handed over with the default action
        // name.
        st.homeKey = ActionParser.parseAction(m.optJSONObject("homeKey"),
                GestureKeys.HOME_KEY.name, ActionParser.HOME_KEY_ACTIONS);
        JSONArray tkAr = m.optJSONArray("tasks");
        if (tkAr != null) {
            // At most 20 tasks and 20 key maps are kept, and non-object entries are skipped.
            for (int i = 0; i < tkAr.length() && st.tasks.size() < 20; i++) {
                JSONObject tk = tkAr.optJSONObject(i);
                if (tk != null) st.tasks.add(TaskParser.parse(tk));
            }
        }
        JSONArray kmAr = m.optJSONArray("keyMaps");
        if (kmAr != null) {
            for (int i = 0; i < kmAr.length() && st.keyMaps.size() < 20; i++) {
                JSONObject km = kmAr.optJSONObject(i);
                if (km != null) st.keyMaps.add(KeyMapParser.parse(km));
            }
        }
        // This runs last, after floatId and every other field is set.
        PetImages.refreshState(st, importPetId);
        return st;
    }

    /**
     * The caller must pass an index inside the slots array; a null cell counts as no app.
     */
    public static boolean hasApp(LauncherState st, int i) {
        ItemInfo s = st.slots[i];
        return s != null && s.isApp();
    }

    /** 主地图格：先找允许悬浮的地图应用格，再退回 fallbackFilter 命中的应用格；都无返回 -1。 */
    public static int findMapIndex(LauncherState st, ArrayList<Integer> indices, PickFilters picks) {
        // Only cells listed in indices are searched, in that order, unlike applyDefaultSlots,
        // which also scans every other slot.
        for (int i : indices) {
            if (hasApp(st, i) && FloatMapManager.isAllowedPackage(st.slots[i].packageName)) return i;
        }
        for (int i : indices) {
            if (hasApp(st, i) && picks.fallbackFilter.test(st.slots[i].packageName)) return i;
        }
        return -1;
    }

    /**
     * 由旧的 fontScale / widgetFontScale / lyricScale 推导字号档：
     * 挑让最多项落进预设档的 base（同数取最接近 100 的），各项吸附预设，匹配不上取整。
     */
    public static void applyFontScales(LauncherState st, int font, int widgetScale, int lyricScale) {
        // Inputs are clamped first: font to 85..200, widget to 80..200 and lyric to 80..300.
        int f = Math.max(85, Math.min(200, font));
        int w = Math.max(80, Math.min(200, widgetScale));
        int l = Math.max(80, Math.min(300, lyricScale));
        // The UI target is font/1.1, with 100 treated as 110 so that it yields exactly 100. For
        // example, font 130 gives about 118.18.
        float[] want = {(f == 100 ? 110 : f) / 1.1f, w, l};

        // Candidate bases are 100, plus, for each target and preset, the base that would land that
        // target exactly on the preset, rounded and held to 80..200. That gives 12 such values,
        // duplicates allowed.
        ArrayList<Integer> cand = new ArrayList<>();
        cand.add(100);
        for (float wv : want) for (int p : presetSizes)
            cand.add(Math.max(80, Math.min(200, Math.round(wv * 100 / p))));

        int bestBase = 100;
        int bestHits = -1;
        for (int base : cand) {
            int hits = 0;
            // A base scores one hit per target whose ratio snaps to a preset. Ties go to the base
            // closest to 100, and the strict < keeps the earlier candidate when distances are
            // equal.
            for (float wv : want) if (snapToPreset(wv * 100 / base) > 0) hits++;
            if (hits > bestHits
                    || (hits == bestHits && Math.abs(base - 100) < Math.abs(bestBase - 100))) {
                bestHits = hits;
                bestBase = base;
            }
        }

        // For example, with font, widget and lyric all at 130, the targets are 118.18, 130 and
        // 130. Base 100 scores 2 and base 131 scores 3, but base 130 also scores 3 and is closer
        // to 100. The result is base 130 with ui 90, widget 100 and lyric 100.
        int[] r = new int[4];
        r[0] = bestBase;
        for (int i = 0; i < 3; i++) {
            float wv = want[i] * 100 / bestBase;
            int snap = snapToPreset(wv);
            // A target that does not snap is rounded and passed through clampFontPct.
            r[1 + i] = snap > 0 ? snap : clampFontPct(Math.round(wv));
        }
        st.fontBase = Math.max(80, Math.min(200, r[0]));
        st.fontUi = clampFontPct(r[1]);
        st.fontWidget = clampFontPct(r[2]);
        st.fontLyric = clampFontPct(r[3]);
        applySlotScales(st);
    }

    /** 工具格绝对字号 → 相对当前基准的百分比（≈100 记 0，近预设档吸附）。 */
    public static int computeFontScale(int size, int base, int pct) {
        // A size of 0 or less means no explicit size and maps to 0.
        if (size <= 0) return 0;
        // cur is size as a percentage of base×pct/100. For example, size 115 with base 100 and pct
        // 100 gives 115, which snaps to 115, while 101 falls within 2.5 of 100 and returns 0.
        float cur = size / (base * pct / 100f) * 100f;
        if (Math.abs(cur - 100) <= 2.5f) return 0;
        // fallbackSizes holds 0 where 100 would be, so that entry is skipped; 90, 115 and 130 snap
        // within 2.5% of themselves.
        for (int fv : fallbackSizes) if (fv > 0 && Math.abs(cur - fv) <= fv * 0.025f) return fv;
        // Anything else is rounded and held to 30..400.
        return clampScaleOrZero(Math.round(cur));
    }

    /** 待换算的工具格 / 分组按当前字号基准重算字号。 */
    public static void applySlotScales(LauncherState st) {
        // Only cells flagged scalePending are converted, and the flag is cleared first so each
        // conversion happens once. Lyrics entries use fontLyric, and all others use fontWidget.
        for (ItemInfo s : st.slots) {
            if (s == null || !s.scalePending) continue;
            s.scalePending = false;
            if (s.isTool()) {
                int pct = "lyrics".equals(s.toolName) ? st.fontLyric : st.fontWidget;
                s.size = computeFontScale(s.size, st.fontBase, pct);
            } else if (s.isGroup()) {
                for (Map.Entry<String, Integer> e
                        : new ArrayList<>(s.groupSizes.entrySet())) {
                    // The entry set was copied into a list first, because setGroupSize may write
                    // into the map being iterated.
                    s.setGroupSize(e.getKey(), computeFontScale(e.getValue(), st.fontBase,
                            "lyrics".equals(e.getKey()) ? st.fontLyric : st.fontWidget));
                }
            }
        }
    }

    /** wallpaperNight：缺省 / 空 → follow；老存档（无 wallNightV 且写 builtin:0）→ follow。 */
    public static String parseWallpaperNight(JSONObject j) {
        // Archives that carry the wallNightV marker keep 'builtin:0' as a real choice. Without the
        // marker, 'builtin:0' is read as the old default and becomes 'follow'.
        String raw = j.has("wallpaperNight") ? j.optString("wallpaperNight") : null;
        boolean v = j.has("wallNightV");
        if (raw == null || raw.isEmpty()) return "follow";
        if (!v && "builtin:0".equals(raw)) return "follow";
        return raw;
    }

    public static int clampQuickIcon(int v) {
        // Indices outside QUICK_ICON_SIZES fall back to 0.
        return v < 0 || v >= LauncherState.QUICK_ICON_SIZES.length ? 0 : v;
    }

    /** 归一化坐标：NaN / 负 → -1，其余封顶 1。 */
    public static float toUnitFloat(double v) {
        // -1 is the not-set marker. For example, 1.7 becomes 1.0 and 0.4 stays 0.4.
        if (Double.isNaN(v) || v < 0) return -1f;
        return (float) Math.min(1.0, v);
    }

    /** {x, y, scale} 三元组解析：只收 IMMERSE_KEYS，位置夹 0..1、缩放夹 0.5..2。 */
    public static void parseFloatTriples(JSONObject obj, LinkedHashMap<String, float[]> map) {
        if (obj == null) return;
        // Only keys listed in IMMERSE_KEYS are read, in that order. Arrays shorter than 3, or with
        // non-numeric items that read as NaN, are skipped. For example, [1.2, -0.1, 3] stores {1,
        // 0, 2}.
        for (String key : LauncherState.IMMERSE_KEYS) {
            JSONArray a = obj.optJSONArray(key);
            if (a == null || a.length() < 3) continue;
            float x = (float) a.optDouble(0, Double.NaN);
            float y = (float) a.optDouble(1, Double.NaN);
            float s = (float) a.optDouble(2, Double.NaN);
            if (Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(s)) continue;
            map.put(key, new float[] {
                    Math.max(0f, Math.min(1f, x)), Math.max(0f, Math.min(1f, y)),
                    Math.max(0.5f, Math.min(2f, s)) });
        }
    }

    /** {x, y} 归一化坐标解析：跳过非法项，坐标夹 0..1。 */
    public static void parseFloatPairs(JSONObject obj, LinkedHashMap<String, float[]> map) {
        if (obj == null) return;
        // Unlike parseFloatTriples, any key is accepted here. The map is not cleared first, so
        // existing keys are overwritten and others stay.
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONArray a = obj.optJSONArray(key);
            if (a == null || a.length() < 2) continue;
            float x = (float) a.optDouble(0, Double.NaN);
            float y = (float) a.optDouble(1, Double.NaN);
            if (Float.isNaN(x) || Float.isNaN(y)) continue;
            map.put(key, new float[] {
                    Math.max(0f, Math.min(1f, x)), Math.max(0f, Math.min(1f, y)) });
        }
    }

    /** 预设版式栅格解析：跳过空键、"canvas" 与坏数据。 */
    public static void parseTreeMap(JSONObject obj, LinkedHashMap<String, LayoutGrid> map) {
        if (obj == null) return;
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String pid = it.next();
            JSONObject t = obj.optJSONObject(pid);
            // Non-object values, empty keys and the reserved 'canvas' key are skipped, and a grid
            // that fails to parse is dropped silently.
            if (t == null || pid.isEmpty() || "canvas".equals(pid)) continue;
            try { map.put(pid, LayoutGrid.fromJson(t)); } catch (JSONException ignore) {}
        }
    }

}
