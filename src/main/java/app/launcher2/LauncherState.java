package app.launcher2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import app.media.GestureKeys;
import grid.CanvasSpec;
import grid.GridCell;
import grid.LayoutGrid;
import layout.CanvasCache;
import layout.LayoutEntry;
import layout.LayoutRegistry;
import state.WindowSlot;

/**
 * The whole desktop state, one per store. The defaults are the values parseState writes for a
 * missing key, so a save without a block reads the same as a fresh state.
 */
public final class LauncherState {
    // Options of the home menu's list; keys and labels are read by the same index.
    public static final String[] optionKeys = {"auto", "window", "full"};
    /**
     * Same length and order as optionKeys.
     */
    public static final String[] optionLabels = {"自动", "开在窗口里", "全屏打开"};
    /** Speaking styles: {name, rate, pitch}; the first is the default rate and pitch. */
    public static final Object[][] styles = {
            {"标准", 120, 100}, {"沉稳", 100, 90}, {"轻快", 150, 110}, {"温柔", 110, 105}};
    /**
     * Allowed values for pickInt. The defaults below are members, e.g. dockCount 6, dockSize 72,
     * gap 8, statusBarHeight 42, ballSize 44, so a default is always a valid fallback.
     */
    public static final int[] DOCK_COUNTS = {4, 5, 6, 7, 8};
    public static final int[] BAR_COUNTS = {3, 4, 5, 6, 8};
    public static final int[] DOCK_SIZES = {56, 64, 72, 80, 96};
    public static final int[] GAP_SIZES = {0, 4, 8, 12, 16};
    public static final int[] STATUS_BAR_HEIGHTS = {32, 36, 42, 48, 56};
    public static final int[] CAROUSEL_MINS = {1, 5, 15, 30, 60};
    public static final int[] LYRIC_LINES = {0, 1, 2, 3};
    public static final int[] LYRIC_LINE_COUNTS = {0, 1, 2, 3, 5};
    public static final int[] BALL_SIZES = {36, 44, 52, 60};
    public static final int[] BALL_ALPHAS = {30, 50, 70, 100};
    /** Quick bar icon sizes in dp, chosen by index. */
    public static final int[] QUICK_ICON_SIZES = {40, 48, 56};
    /** How much night wallpapers are dimmed, in percent, chosen by index. */
    public static final int[] WALLPAPER_NIGHT_DIMS = {0, 20, 40, 60};
    /**
     * Allowed values for pickString; the matching fields default to the first entry, as
     * orientation "auto" and islandMode "tips".
     */
    public static final String[] ORIENTATION_OPTIONS = {"auto", "landscape", "portrait"};
    public static final String[] CLOCK_MODES = {"auto", "24", "12"};
    public static final String[] ISLAND_MODES = {"tips", "lyrics", "off"};
    public static final String[] WALL_FITS = {"blur", "fill", "fit"};
    public static final String[] GARDEN_LAYOUTS = {"classic", "free"};
    public static final String[] CLOCK_SIZES = {"l", "m", "s"};
    public static final String[] COLOR_MODES = {"auto", "custom"};
    public static final String[] BACKING_MODES = {"auto", "on", "off"};
    public static final String[] IMMERSE_ALIGNS = {"auto", "left", "center", "right"};
    public static final String[] SPEED_STYLES = {"bar", "number"};
    /** The elements of the immersive music screen. */
    public static final String[] IMMERSE_KEYS = {"cover", "title", "artist", "lyrics", "progress", "clock"};
    // Built-in font families besides "round" and "system".
    private static final String[] KNOWN_FONTS = {"sans-serif", "sans-serif-condensed", "serif", "monospace"};
    /**
     * slots and lockedSlots have this length; activateCanvas drops frames with id 16 or more.
     */
    private static final int SLOT_COUNT = 16;

    // Slots and layouts.
    public final ItemInfo[] slots = new ItemInfo[SLOT_COUNT];
    /**
     * Indexed like slots.
     */
    public final boolean[] lockedSlots = new boolean[SLOT_COUNT];
    public String layoutId;
    public LayoutGrid layout;
    public String portraitLayoutId;
    public LayoutGrid portraitLayout;
    public CanvasSpec canvas;
    public CanvasSpec portraitCanvas;
    public CanvasSpec canvasBase;
    public CanvasSpec portraitCanvasBase;
    public final LinkedHashMap<String, LayoutGrid> presetTrees = new LinkedHashMap<>();
    public final LinkedHashMap<String, LayoutGrid> portraitPresetTrees = new LinkedHashMap<>();
    public boolean canvasAuto;
    public boolean portraitCanvasAuto;
    public boolean portraitFollow = true;
    public String stdActive = "";
    public JSONObject stdOther;
    // Dock, windows and quick bars.
    public final ArrayList<String> dockApps = new ArrayList<>();
    public int dockCount = 6;
    public String dockMode = "window";
    /** Default window of an app; apps in fullApps open full screen. */
    public final Map<String, Integer> homeIndex = new LinkedHashMap<>();
    /**
     * Insertion order kept, no duplicates.
     */
    public final Collection<String> fullApps = new LinkedHashSet<>();
    public int keepAlive = 1;
    public final Map<String, QuickBarConfig> quickBars = new LinkedHashMap<>();
    public int stageThumbs = 3;
    public boolean stageBottom = true;
    public boolean landBottom;
    public boolean stageFlip;
    public boolean landFlip;
    public int stageLive;
    public final ArrayList<LauncherFolder> folders = new ArrayList<>();
    public final Map<String, Integer> appDpi = new LinkedHashMap<>();
    public int windowDpi;
    public boolean windowSequential;
    public boolean bootFixed;
    /**
     * Kept in ascending key order.
     */
    public final Map<Integer, String> bootApps = new TreeMap<>();
    public float touchScale = 1.0f;
    // Appearance.
    public String theme = "auto";
    public boolean amapDayNight;
    public int accent;
    public int islandTop = 44;
    public int islandMaxWidth = 460;
    public int islandFont = 14;
    public String islandInk = "ink";
    public String islandBg = "black";
    public int islandAlpha = 100;
    public String islandEdge = "line";
    public int islandFixedWidth;
    public boolean islandTwoLines;
    public float islandX = -1f;
    public float islandY = -1f;
    public float portraitIslandX = -1f;
    public float portraitIslandY = -1f;
    public String orientation = "auto";
    public String dockPosition = "left";
    public String portraitDockPosition = "bottom";
    public int dockSize = 72;
    public int gap = 8;
    public boolean statusBar = true;
    public int statusBarHeight = 42;
    public boolean statusSignal = true;
    public boolean statusNet = true;
    public boolean statusGps = true;
    public boolean statusWifi = true;
    public boolean statusBattery = true;
    public boolean statusLunar;
    public boolean statusWeather;
    public String statusClock = "auto";
    public boolean fullscreen = true;
    public boolean hideNav = true;
    public String islandMode = "tips";
    public String wallpaperDay = "builtin:0";
    public String wallpaperNight = "follow";
    /**
     * An index into WALLPAPER_NIGHT_DIMS: 1 means 20 percent.
     */
    public int wallpaperNightDim = 1;
    public int wallpaperDim = 20;
    public String wallMusicFit = "blur";
    public String wallMusicFallback = "builtin:0";
    public final ArrayList<String> dayIds = new ArrayList<>();
    public final ArrayList<String> nightIds = new ArrayList<>();
    public int dayMin = 15;
    public int nightMin = 15;
    public boolean dayShuffle;
    public boolean nightShuffle;
    public int dockTransparency = 60;
    public boolean dockFrost;
    public boolean dockClock = true;
    public int dockIcon = 60;
    public boolean dockNames;
    public int barTransparency = 60;
    /** Destinations, one "name\taddress" line each. */
    public final ArrayList<String> dests = new ArrayList<>(Arrays.asList("家\t", "公司\t"));
    public int destShow;
    public boolean destFill;
    public boolean destCenter;
    public int quickIconMode;
    public int widgetInk;
    // Voice.
    public boolean voiceWakeEnabled;
    public boolean speakResults = true;
    public String voiceWord = "你好野菜";
    /** The map app used for navigation, "" = automatic. */
    public String navMapChoice = "";
    public int sensitivity = 2;
    public int ttsVolume = 150;
    public boolean anywhereEnabled;
    public boolean replyMode = true;
    public boolean continuousDialog;
    public int ttsSpeed = 120;
    public String engineChoice = "";
    public String voiceChoice = "";
    public int ttsPitch = 100;
    public int cloudVoiceId;
    // Pet and float.
    public boolean petFatigue = true;
    public String petBg = "soft";
    public boolean petClock = true;
    public boolean petAiMark = true;
    public boolean petFloat;
    public String floatId = "leaf";
    public String portraitFloatId = "leaf";
    public int floatSize = 140;
    public boolean petOutfit = true;
    public String birthday = "";
    public String car = "";
    public boolean petLyrics;
    // Garden (the free widget page) and immersive mode.
    public String gardenLayout = "classic";
    public final Map<String, Integer> anchors = new LinkedHashMap<>();
    public final LinkedHashMap<String, float[]> posMap = new LinkedHashMap<>();
    public final LinkedHashMap<String, float[]> posPortMap = new LinkedHashMap<>();
    public final Map<String, Boolean> showMap = new LinkedHashMap<>();
    public final Map<String, Integer> scaleMap = new LinkedHashMap<>();
    public String colorMode = "auto";
    /**
     * ARGB with full alpha.
     */
    public int customColor = 0xFF7CB342;
    public final Map<String, Integer> tintMap = new LinkedHashMap<>();
    public int leafCorner = -1;
    public String backing = "auto";
    public int dim;
    public boolean onStart;
    /** Lyric box size as a fraction of the screen; 0 = not set. */
    public float lyricW;
    public float lyricH;
    public float lyricWPort;
    public float lyricHPort;
    public JSONObject lookStyle = TextStyleParser.fromName(null);
    public JSONObject immerseLookStyle = TextStyleParser.fromName(null);
    public JSONObject lyricLookStyle = TextStyleParser.fromName(null);
    public int immersePct = 100;
    public String immerseAlign = "auto";
    public String bg = "";
    public String immerseBg = "cover";
    public final LinkedHashMap<String, float[]> immersePos = new LinkedHashMap<>();
    public final LinkedHashMap<String, float[]> immersePosPort = new LinkedHashMap<>();
    public final Collection<String> immerseHidden = new LinkedHashSet<>();
    public int lyricLinesResolved;
    // Widgets.
    public String weatherMode = "auto";
    public String weatherCityId;
    public String weatherCityName;
    public int lyricOffsetMs;
    public boolean lyricOnline = true;
    public int lyricLines;
    public boolean lyricCenter;
    public boolean coverSpin = true;
    public int mediaCoverPct = 100;
    public String musicApp = "";
    public boolean clockLunar;
    public final Map<String, String> lyricModes = new LinkedHashMap<>();
    // System.
    public boolean autoTime = true;
    public boolean keepScreenOn;
    public boolean releaseOnLock = true;
    public boolean slotEdge = true;
    public boolean dividers = true;
    public String floatMapPkg = "";
    public int floatMapDx;
    public int floatMapDy;
    public boolean floatMapFocusHide = true;
    public int floatMapPortDx;
    public int floatMapPortDy;
    public int perfTier;
    public int uiDpi;
    public String digitFont = "round";
    public String uiFace = "";
    public int speedWarn;
    public String speedStyle = "bar";
    public boolean bootAutoStart;
    public int fontBase = 100;
    public int fontUi = 100;
    public int fontWidget = 100;
    public int fontLyric = 100;
    // Float ball, leaf and keys.
    public boolean ballOn;
    public boolean ballAlways;
    public boolean ballSnap;
    public boolean ballLock;
    public int ballSize = 44;
    public int ballAlpha = 50;
    public String ballTap = "home";
    public String ballLong = "none";
    public boolean leafLock;
    public String leafLong = GestureKeys.LEAF_LONG.name;
    public String homeKey = GestureKeys.HOME_KEY.name;
    public final List<TaskParser> tasks = new ArrayList<>();
    public final List<JSONObject> keyMaps = new ArrayList<>();
    // Kept by the store only (parseState does not read them).
    public String selectedOption;
    public final Collection<String> hiddenItems = new LinkedHashSet<>();
    public String companionId = "";

    public LauncherState() {
        // Every slot starts as an empty item, never null.
        for (int i = 0; i < slots.length; i++) slots[i] = new ItemInfo();
    }

    public static int pickInt(int value, int fallback, int[] allowed) {
        // Only listed values pass: pickInt(7, 6, DOCK_COUNTS) gives 7, pickInt(9, 6, DOCK_COUNTS)
        // gives 6.
        for (int a : allowed) if (a == value) return value;
        return fallback;
    }

    public static String pickString(String value, String[] allowed, String fallback) {
        // null or an unlisted value gives the fallback.
        return value != null && Arrays.asList(allowed).contains(value) ? value : fallback;
    }

    public static int clampRange(int v, int min, int max) {
        // clampRange(150, 0, 100) gives 100. If min is above max, the result is min.
        return Math.max(min, Math.min(max, v));
    }

    /** A save without the key follows when its portrait layout is the counterpart of the landscape one. */
    public static boolean defaultPortraitFollow(LauncherState st) {
        return LayoutRegistry.portraitIdOf(st.layoutId).equals(st.portraitLayoutId);
    }

    public static boolean isKnownFont(String id) {
        return Arrays.asList(KNOWN_FONTS).contains(id);
    }

    /** The launcher's own entries ("@…") are not apps and never go into folders. */
    public static boolean isSpecialPackage(String pkg) {
        // pkg must not be null.
        return pkg.startsWith("@");
    }

    /** A wake word is any four Chinese characters. */
    public static boolean isValidWakeWord(String w) {
        // Exactly four characters of the CJK Unified Ideographs range; spaces, digits or letters
        // fail. The default 你好野菜 passes.
        return w != null && w.matches("[\\u4e00-\\u9fa5]{4}");
    }

    /** Trimmed, inner white space folded to one space, at most 20 characters. */
    public static String normalizeName(String name) {
        String s = name == null ? "" : name.trim().replaceAll("\\s+", " ");
        // Trimmed again after the cut, so a cut that ends on a space drops it: 20 characters can
        // become 19. Length counts UTF-16 units.
        return s.length() > 20 ? s.substring(0, 20).trim() : s;
    }

    /** The layout of an orientation; its slot indices are that orientation's windows. */
    public LayoutGrid slotGroup(boolean portrait) {
        return portrait ? portraitLayout : layout;
    }

    public String layoutIdFor(boolean portrait) {
        return portrait ? portraitLayoutId : layoutId;
    }

    /** A canvas drawn in the editor, not a registry preset. */
    public boolean isCustom(boolean portrait) {
        return "custom".equals(layoutIdFor(portrait));
    }

    public void setLayout(boolean portrait, String id, LayoutGrid grid) {
        if (portrait) {
            portraitLayoutId = id;
            portraitLayout = grid;
        } else {
            layoutId = id;
            layout = grid;
        }
    }

    /** The canvas becomes the orientation's layout: one window per frame, the frame id being its slot. */
    public void activateCanvas(CanvasSpec c, boolean portrait) {
        if (c == null) return;
        // Every column and row gets weight 1, so all are the same size.
        float[] cols = new float[c.columns];
        float[] rows = new float[c.rows];
        Arrays.fill(cols, 1f);
        Arrays.fill(rows, 1f);
        ArrayList<int[]> cells = new ArrayList<>();
        for (GridCell g : c.cells) {
            // Frames beyond the slots have nowhere to keep their content.
            if (g.id < slots.length) cells.add(new int[]{g.id, g.x, g.y, g.spanX, g.spanY});
        }
        // Each cell is {slot, x, y, spanX, spanY}; the id "custom" is what isCustom checks.
        setLayout(portrait, "custom", new LayoutGrid(cols, rows, cells.toArray(new int[0][])));
    }

    public String floatIdFor(boolean portrait) {
        return portrait ? portraitFloatId : floatId;
    }

    /** The entry's grid; a stage layout is built with the current thumbnail count, side and float. */
    public LayoutGrid gridOf(LayoutEntry e) {
        // Fixed presets build from their own grid; only stage layouts depend on the settings
        // below.
        if (!e.membersOnly) return e.grid.build();
        boolean flip = e.portrait ? stageFlip : landFlip;
        boolean bottom = e.portrait ? stageBottom : landBottom;
        int n = stageThumbs;
        float[] across = new float[n];
        Arrays.fill(across, 1f);
        // The main window takes four parts, the thumbnail strip one; flip puts the strip first.
        float[] split = flip ? new float[]{1, 4} : new float[]{4, 1};
        int main = flip ? 1 : 0;
        int strip = 1 - main;
        int[][] cells = new int[n + 1][];
        int[] thumbs = new int[n];
        // Slot 0 is always the main window, slots 1 to n the thumbnails. With n = 3, bottom and no
        // flip: rows 4:1, main on row 0 across 3 columns, thumbnails on row 1 in columns 0 to 2.
        cells[0] = bottom ? new int[]{0, 0, main, n, 1} : new int[]{0, main, 0, 1, n};
        for (int i = 0; i < n; i++) {
            thumbs[i] = i + 1;
            cells[i + 1] = bottom ? new int[]{i + 1, i, strip, 1, 1} : new int[]{i + 1, strip, i, 1, 1};
        }
        LayoutGrid g = bottom ? new LayoutGrid(across, split, cells) : new LayoutGrid(split, across, cells);
        new CanvasCache(g, thumbs, floatIdFor(e.portrait), flip);
        return g;
    }

    /** Portrait takes the landscape choice: its counterpart layout and the same float. */
    public void syncPortrait(boolean rebuild) {
        // The float is copied even when the layout already matches.
        portraitFloatId = floatId;
        String id = LayoutRegistry.portraitIdOf(layoutId);
        // rebuild builds a new grid even when the id is already right.
        if (!rebuild && id.equals(portraitLayoutId)) return;
        // The old grid is kept to pass to recycle with the new one, as Task kind 16 does.
        LayoutGrid old = portraitLayout;
        setLayout(true, id, gridOf(LayoutRegistry.entry(id)));
        LayoutRegistry.recycle(old, portraitLayout);
    }

    /** The cells of the quick bar of the orientation's current layout, padded to its count with "". */
    public Collection<String> quickBarCells(boolean portrait) {
        // A copy; setQuickBarCell changes the bar itself.
        return new ArrayList<>(quickBar(portrait).cells);
    }

    public void setQuickBarCell(boolean portrait, int index, String pkg) {
        // index must be below the padded size, or ArrayList.set throws.
        quickBar(portrait).cells.set(index, pkg);
    }

    private QuickBarConfig quickBar(boolean portrait) {
        // Each orientation and layout has its own bar: "l:custom" and "p:custom" are separate.
        String key = (portrait ? "p:" : "l:") + layoutIdFor(portrait);
        QuickBarConfig qc = quickBars.get(key);
        // A missing bar is created and stored, so even a read adds an entry to quickBars.
        if (qc == null) {
            qc = new QuickBarConfig();
            quickBars.put(key, qc);
        }
        while (qc.cells.size() < qc.count) qc.cells.add("");
        // Padding only adds; cells beyond count are kept.
        return qc;
    }

    public LauncherFolder folderById(String id) {
        for (LauncherFolder f : folders) if (f.id.equals(id)) return f;
        return null;
    }

    public LauncherFolder folderOf(String pkg) {
        for (LauncherFolder f : folders) if (f.apps.contains(pkg)) return f;
        return null;
    }

    /** name, or name with a number when another folder than self has it; "" becomes 文件夹. */
    public String uniqueFolderName(String name, LauncherFolder self) {
        String base = name == null || name.isEmpty() ? "文件夹" : name;
        String out = base;
        // If "音乐" is taken it becomes "音乐 2", then "音乐 3". self is skipped, so a folder keeps its
        // own name on rename.
        for (int n = 2; nameTaken(out, self); n++) out = base + " " + n;
        return out;
    }

    private boolean nameTaken(String name, LauncherFolder self) {
        for (LauncherFolder f : folders) if (f != self && name.equals(f.name)) return true;
        return false;
    }

    /** The dock's dockCount positions; "" marks a free one. */
    public List<String> dockSlots() {
        ArrayList<String> out = new ArrayList<>();
        // Positions past dockApps are free; entries past dockCount are kept but not listed.
        for (int i = 0; i < dockCount; i++) out.add(i < dockApps.size() ? dockApps.get(i) : "");
        return out;
    }

    /** Puts pkg into the first free dock position; a full dock, or one that has pkg, is left as it is. */
    public void addToDock(String pkg) {
        int free = dockSlots().indexOf("");
        // A full dock gives -1. contains also sees entries past dockCount, so such a package is
        // not added twice.
        if (free < 0 || dockApps.contains(pkg)) return;
        while (dockApps.size() <= free) dockApps.add("");
        // dockApps was padded with "" up to free, so set has an index to replace.
        dockApps.set(free, pkg);
    }

    /** -2 = full screen, -1 = automatic, else the slot the app opens in. */
    public int defaultWindowFor(String pkg) {
        if (fullApps.contains(pkg)) return -2;
        Integer i = homeIndex.get(pkg);
        return i != null ? i : -1;
    }

    /** The slots as windows: locked ones and ones showing a tool or group cannot take an app. */
    public WindowSlot[] windowSlots() {
        WindowSlot[] out = new WindowSlot[slots.length];
        for (int i = 0; i < slots.length; i++) {
            ItemInfo s = slots[i];
            // A null slot counts as holding neither tool nor group.
            out[i] = new WindowSlot(lockedSlots[i], s != null && (s.isTool() || s.isGroup()));
        }
        return out;
    }
}
