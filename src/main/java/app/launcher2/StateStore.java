/*
 * Keeps the one live LauncherState, loading it at construction from a JSON file in the app's files
 * directory and writing it back after each change. edit() is the usual entry point: it runs the
 * change on the live state, persists it, tells the listeners, then redraws the views, in that
 * order. persist() compares the slots with the copy taken at the last load or save, and rebuilds
 * the boot map only when they differ. write() and its helpers build the saved JSON from nested
 * objects through o(); restore() hands the file to parseState and then reads the extra "store"
 * block itself.
 */
package app.launcher2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grid.CanvasSpec;
import grid.LayoutGrid;

/**
 * Owns the live desktop state. It is saved as JSON in the app's files, in the format parseState
 * reads, and restored from there when the app starts.
 */
public final class StateStore {
    /**
     * The live save; persist first writes a sibling file named with ".tmp" appended, and restore
     * only ever reads this name.
     */
    private static final String FILE = "launcher_state.json";

    public final Context appContext;
    /** Told after every saved change. */
    public final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /** Redraw the screens that show the state; the home screen adds its own. */
    public final CopyOnWriteArrayList<Runnable> views = new CopyOnWriteArrayList<>();
    /**
     * Final and mutated in place by edit and other callers, so everyone holding state() sees the
     * same object.
     */
    private final LauncherState state;
    /** The slots as last loaded or saved; when they change, the boot map follows them. */
    private ItemInfo[] savedSlots;

    /** Takes the saved state if there is a readable one, else initial. */
    public StateStore(Context context, LauncherState initial) {
        Context app = context.getApplicationContext();
        // getApplicationContext can return null, so the given context is kept in that case.
        appContext = app != null ? app : context;
        LauncherState saved = null;
        try {
            // A missing file makes restore return null, which selects initial just as a failed
            // read does.
            saved = restore(new File(appContext.getFilesDir(), FILE));
        } catch (Exception e) {
            // A damaged save must not keep the launcher from starting: the defaults are used.
            Log.w("StateStore", "saved state unreadable", e);
        }
        state = saved != null ? saved : initial;
        // The clone is a separate array, so later in-place writes to state.slots show up as
        // differences in persist; the elements themselves are shared, since clone is shallow.
        savedSlots = state.slots.clone();
    }

    public LauncherState state() {
        return state;
    }

    /** Writes the state; a failed write keeps the previous save whole (written aside, then renamed). */
    public void persist(Context ctx) {
        // Compared element by element with equals. The rebuild runs before serializing, so the
        // bootApps that get written already match the new slots.
        if (!Arrays.equals(savedSlots, state.slots)) LauncherLayouts.rebuildBootMap(state);
        savedSlots = state.slots.clone();
        File dir = ctx.getFilesDir();
        File tmp = new File(dir, FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            // The whole state is built in memory first, then written as compact UTF-8 JSON text.
            out.write(write(state).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.w("StateStore", "state not saved", e);
            // Returning here skips the rename, so the file restore reads is not touched by a
            // failed write.
            return;
        }
        if (!tmp.renameTo(new File(dir, FILE))) Log.w("StateStore", "state not saved: rename failed");
    }

    public void notifyChanged() {
        // Each listener runs in registration order. The copy-on-write list iterates over a
        // snapshot, so a listener can add or remove listeners while this loop runs.
        for (Runnable r : listeners) r.run();
    }

    public void refresh() {
        // Same snapshot iteration as notifyChanged, over the redraw callbacks.
        for (Runnable r : views) r.run();
    }

    /** Applies change to the live state, then saves, notifies and redraws. */
    public void edit(Consumer<LauncherState> change) {
        // The change, save, notify and redraw steps run in this order, so listeners and views see
        // the already saved state; persist uses appContext, so callers need no context of their
        // own.
        change.accept(state);
        persist(appContext);
        notifyChanged();
        refresh();
    }

    private static LauncherState restore(File f) throws IOException, JSONException {
        if (!f.isFile()) return null;
        // The whole file is read as UTF-8; malformed JSON throws JSONException, which the
        // constructor catches before falling back to the initial state.
        JSONObject m = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        LauncherState st = LauncherLayouts.parseState(m);
        // What parseState does not read is kept in a block of its own.
        JSONObject x = m.optJSONObject("store");
        if (x != null) {
            // A missing selectedOption gives null, a missing companionId gives "", and
            // portraitFloatId keeps whatever parseState put there.
            st.selectedOption = x.optString("selectedOption", null);
            st.companionId = x.optString("companionId", "");
            st.portraitFloatId = x.optString("portraitFloatId", st.portraitFloatId);
            JSONArray h = x.optJSONArray("hidden");
            // Entries are appended to the hiddenItems that parseState left, and a null or missing
            // element is added as "".
            for (int i = 0; h != null && i < h.length(); i++) st.hiddenItems.add(h.optString(i, ""));
        }
        return st;
    }

    /** The state in parseState's format. */
    private static JSONObject write(LauncherState s) throws JSONException {
        JSONArray slots = new JSONArray();
        // Empty slots are written as JSON null, so each slot keeps its index in the array.
        for (ItemInfo it : s.slots) slots.put(it != null ? it.toJson() : JSONObject.NULL);
        JSONArray locked = new JSONArray();
        // Only the indices of locked slots are stored; for example, locked flags [false, true,
        // true] are written as [1, 2].
        for (int i = 0; i < s.lockedSlots.length; i++) if (s.lockedSlots[i]) locked.put(i);
        JSONObject bars = new JSONObject();
        for (Map.Entry<String, QuickBarConfig> e : s.quickBars.entrySet()) {
            bars.put(e.getKey(), o("count", e.getValue().count, "cells", e.getValue().cells));
        }
        JSONArray folders = new JSONArray();
        for (LauncherFolder f : s.folders) folders.put(o("id", f.id, "name", f.name, "apps", f.apps));
        JSONObject boot = new JSONObject();
        // JSON keys must be strings, so slot number 3 is written as the key "3".
        for (Map.Entry<Integer, String> e : s.bootApps.entrySet()) boot.put(String.valueOf(e.getKey()), e.getValue());
        JSONArray tasks = new JSONArray();
        for (TaskParser t : s.tasks) tasks.put(t.toJson());
        // Null values such as an absent canvas are dropped by o(), so those keys are missing from
        // the file rather than null. canvasOn and portraitCanvasOn are true only when the canvas
        // exists and isCustom agrees for that orientation.
        return o("layout", s.layout.toJson(), "layoutId", s.layoutId,
                "portraitLayout", s.portraitLayout.toJson(), "portraitLayoutId", s.portraitLayoutId,
                "canvas", json(s.canvas), "canvasOn", s.canvas != null && s.isCustom(false),
                "portraitCanvas", json(s.portraitCanvas), "portraitCanvasOn", s.portraitCanvas != null && s.isCustom(true),
                "canvasBase", json(s.canvasBase), "portraitCanvasBase", json(s.portraitCanvasBase),
                "presetTrees", trees(s.presetTrees), "portraitPresetTrees", trees(s.portraitPresetTrees),
                "canvasAuto", s.canvasAuto, "portraitCanvasAuto", s.portraitCanvasAuto,
                "portraitFollow", s.portraitFollow, "slots", slots, "locked", locked,
                "stdModes", o("active", s.stdActive, "other", s.stdOther),
                "dock", o("apps", s.dockApps, "count", s.dockCount, "mode", s.dockMode, "home", s.homeIndex,
                        "full", s.fullApps, "keepAlive", s.keepAlive),
                "quickBars", bars,
                "stage", o("thumbs", s.stageThumbs, "bottom", s.stageBottom, "landBottom", s.landBottom,
                        "flip", s.stageFlip, "landFlip", s.landFlip, "live", s.stageLive),
                "drawer", o("folders", folders),
                "appDpi", s.appDpi, "windowDpi", s.windowDpi, "windowSequential", s.windowSequential,
                "bootFixed", s.bootFixed, "bootApps", boot, "touch", o("slopScale", s.touchScale),
                "appearance", appearance(s), "voice", voice(s), "pet", pet(s), "garden", garden(s),
                "widgets", widgets(s), "system", system(s),
                "ball", o("on", s.ballOn, "always", s.ballAlways, "size", s.ballSize, "alpha", s.ballAlpha,
                        "snap", s.ballSnap, "lock", s.ballLock, "tap", o("name", s.ballTap), "long", o("name", s.ballLong)),
                "leaf", o("lock", s.leafLock, "long", o("name", s.leafLong)),
                "homeKey", o("name", s.homeKey), "tasks", tasks, "keyMaps", s.keyMaps,
                "store", o("selectedOption", s.selectedOption, "companionId", s.companionId,
                        "portraitFloatId", s.portraitFloatId, "hidden", s.hiddenItems));
    }

    private static JSONObject appearance(LauncherState s) throws JSONException {
        // The appearance group; its keys mostly repeat the field names, with exceptions such as
        // quickIcon for quickIconMode, and a reader must use the keys written here.
        return o("theme", s.theme, "amapDayNight", s.amapDayNight, "accent", s.accent,
                "islandTop", s.islandTop, "islandMaxWidth", s.islandMaxWidth, "islandFont", s.islandFont,
                "islandInk", s.islandInk, "islandBg", s.islandBg, "islandAlpha", s.islandAlpha,
                "islandEdge", s.islandEdge, "islandFixedWidth", s.islandFixedWidth, "islandTwoLines", s.islandTwoLines,
                "islandX", s.islandX, "islandY", s.islandY,
                "portraitIslandX", s.portraitIslandX, "portraitIslandY", s.portraitIslandY,
                "orientation", s.orientation, "dockPosition", s.dockPosition,
                "portraitDockPosition", s.portraitDockPosition, "dockSize", s.dockSize, "gap", s.gap,
                "statusBar", s.statusBar, "statusBarHeight", s.statusBarHeight, "statusSignal", s.statusSignal,
                "statusNet", s.statusNet, "statusGps", s.statusGps, "statusWifi", s.statusWifi,
                "statusBattery", s.statusBattery, "statusLunar", s.statusLunar, "statusWeather", s.statusWeather,
                "statusClock", s.statusClock, "fullscreen", s.fullscreen, "hideNav", s.hideNav,
                "islandMode", s.islandMode, "wallpaperDay", s.wallpaperDay,
                // wallNightV marks the night wallpaper as current, so builtin:0 is not read as the old default.
                "wallpaperNight", s.wallpaperNight, "wallNightV", 1, "wallpaperNightDim", s.wallpaperNightDim,
                "wallpaperDim", s.wallpaperDim, "wallMusicFit", s.wallMusicFit, "wallMusicFallback", s.wallMusicFallback,
                "carousel", o("day", o("ids", s.dayIds, "min", s.dayMin, "shuffle", s.dayShuffle),
                        "night", o("ids", s.nightIds, "min", s.nightMin, "shuffle", s.nightShuffle)),
                "dockTransparency", s.dockTransparency, "dockFrost", s.dockFrost, "dockClock", s.dockClock,
                "dockIcon", s.dockIcon, "dockNames", s.dockNames, "barTransparency", s.barTransparency,
                "dests", s.dests, "destShow", s.destShow, "destFill", s.destFill, "destCenter", s.destCenter,
                "quickIcon", s.quickIconMode, "widgetInk", s.widgetInk);
    }

    private static JSONObject voice(LauncherState s) throws JSONException {
        // Voice keys are short and differ from the field names, for example sens5 for sensitivity
        // and rate for ttsSpeed.
        return o("wake", s.voiceWakeEnabled, "speak", s.speakResults, "word", s.voiceWord, "map", s.navMapChoice,
                "sens5", s.sensitivity, "vol", s.ttsVolume, "anywhere", s.anywhereEnabled, "reply", s.replyMode,
                "follow", s.continuousDialog, "rate", s.ttsSpeed, "engine", s.engineChoice, "tone", s.voiceChoice,
                "pitch", s.ttsPitch, "cloud", s.cloudVoiceId);
    }

    private static JSONObject pet(LauncherState s) throws JSONException {
        // Pet settings, in their own nested object under "pet".
        return o("fatigue", s.petFatigue, "bg", s.petBg, "clock", s.petClock, "aiMark", s.petAiMark,
                "float", s.petFloat, "floatId", s.floatId, "floatSize", s.floatSize, "outfit", s.petOutfit,
                "birthday", s.birthday, "car", s.car, "lyrics", s.petLyrics);
    }

    private static JSONObject garden(LauncherState s) throws JSONException {
        // Garden settings, including position maps for both orientations; lyricLines here holds
        // lyricLinesResolved, while widgets() writes lyricLines itself.
        return o("layout", s.gardenLayout, "anchors", s.anchors, "pos", s.posMap, "posPort", s.posPortMap,
                "show", s.showMap, "scale", s.scaleMap, "color", s.colorMode, "customColor", s.customColor,
                "tint", s.tintMap, "leafCorner", s.leafCorner, "backing", s.backing, "dim", s.dim,
                "onStart", s.onStart, "lyricW", s.lyricW, "lyricH", s.lyricH,
                "lyricWPort", s.lyricWPort, "lyricHPort", s.lyricHPort,
                "look", s.lookStyle, "immerseLook", s.immerseLookStyle, "immersePct", s.immersePct,
                "immerseAlign", s.immerseAlign, "bg", s.bg, "immerseBg", s.immerseBg,
                "immersePos", s.immersePos, "immersePosPort", s.immersePosPort,
                "immerseHidden", s.immerseHidden, "lyricLines", s.lyricLinesResolved);
    }

    private static JSONObject widgets(LauncherState s) throws JSONException {
        // Widget settings: weather, lyrics, cover and music app.
        return o("weatherMode", s.weatherMode, "weatherCityId", s.weatherCityId,
                "weatherCityName", s.weatherCityName, "lyricOffsetMs", s.lyricOffsetMs,
                "lyricOnline", s.lyricOnline, "lyricLines", s.lyricLines, "lyricCenter", s.lyricCenter,
                "coverSpin", s.coverSpin, "mediaCoverPct", s.mediaCoverPct, "lyricLook", s.lyricLookStyle,
                "musicApp", s.musicApp, "clockLunar", s.clockLunar, "lyricModes", s.lyricModes);
    }

    private static JSONObject system(LauncherState s) throws JSONException {
        // System settings, with the four font sizes nested one level deeper under "font".
        return o("autoTime", s.autoTime, "keepScreenOn", s.keepScreenOn, "releaseOnLock", s.releaseOnLock,
                "slotEdge", s.slotEdge, "dividers", s.dividers, "floatMapPkg", s.floatMapPkg,
                "floatMapDx", s.floatMapDx, "floatMapDy", s.floatMapDy, "floatMapFocusHide", s.floatMapFocusHide,
                "floatMapPortDx", s.floatMapPortDx, "floatMapPortDy", s.floatMapPortDy, "perfTier", s.perfTier,
                "uiDpi", s.uiDpi, "digitFont", s.digitFont, "uiFace", s.uiFace, "speedWarn", s.speedWarn,
                "speedStyle", s.speedStyle, "bootAutoStart", s.bootAutoStart,
                "font", o("base", s.fontBase, "ui", s.fontUi, "widget", s.fontWidget, "lyric", s.fontLyric));
    }

    /** An object of key/value pairs; null values are left out, collections, maps and arrays become JSON. */
    private static JSONObject o(Object... kv) throws JSONException {
        // Keys sit at even positions and values at odd ones. An odd-length argument list fails
        // with an ArrayIndexOutOfBoundsException at kv[i + 1], and a key that is not a String
        // fails the cast. For example, o("a", 1, "b", null) gives {"a":1}.
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.put((String) kv[i], JSONObject.wrap(kv[i + 1]));
        }
        return o;
    }

    private static JSONObject json(CanvasSpec c) throws JSONException {
        // Null in, null out, so o() then leaves the key out.
        return c != null ? c.toJson() : null;
    }

    private static JSONObject trees(LinkedHashMap<String, LayoutGrid> map) throws JSONException {
        JSONObject o = new JSONObject();
        // Each preset name maps to its grid's own JSON form; an empty map gives {}.
        for (Map.Entry<String, LayoutGrid> e : map.entrySet()) o.put(e.getKey(), e.getValue().toJson());
        return o;
    }
}
