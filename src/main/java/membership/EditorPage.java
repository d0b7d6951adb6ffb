package membership;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.ClickDispatcher;
import app.launcher.LauncherSync;
import app.launcher.TaskRunnable;
import app.launcher2.LauncherState;
import cn.wayecai.launcher.SettingsActivity;
import editor.EditorSession;
import editor.Overlay;
import editor.PendingAction;
import floatmap.TapGate;
import pet.render.RenderCallback;
import pet.render.RenderRequests;
import tasks.BatchAction;
import ui.UiFactory;
import ui.WallpaperItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// 壁纸: the wallpaper editor; ActionClickListener places, selects, confirms or edits an item.
public final class EditorPage extends BasePage {
    // The built-in wallpapers; plain colours stand in for their pictures.
    public static final int[] COLORS = {0xFF2E5E8C, 0xFF3C7A4E, 0xFF8C5A2E, 0xFF5A3C8C};
    // The wallpaper being adjusted, and what kind it is ("wall").
    public String wallpaperId;
    public String wallpaperKind;
    // What is on the canvas, in the order placed: item index -> {x, y, scale}.
    public final LinkedHashMap<Integer, float[]> placed = new LinkedHashMap<>();
    public WallpaperItem selected;
    // The id whose picture is being written; TaskRunnable kind 8 clears it and stops the ticker.
    public final String[] rendering = new String[1];
    private final Runnable[] ticker = new Runnable[1];
    private FrameLayout board;
    // Makes the picture's folder for TaskRunnable's default kind.
    private final TapGate files = new TapGate(0L);
    private final ArrayList<WallpaperItem> items = new ArrayList<>();

    public EditorPage(SettingsActivity activity) {
        super(activity);
        for (int i = 0; i < COLORS.length; i++) {
            items.add(new WallpaperItem("builtin:" + i, i));
        }
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"editor"};
    }

    @Override
    public final void populate(String query) {
        LauncherState st = store.state();
        section("壁纸", "放上画布，调好位置和大小，再点「用这张」");
        board = new FrameLayout(activity) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                paint(canvas, getWidth(), getHeight(), placed);
                super.dispatchDraw(canvas);
            }
        };
        LinearLayout.LayoutParams size = builder.topMargin(10);
        size.height = UiFactory.dp(activity, 180.0F);
        content.addView(board, size);
        if (rendering[0] != null) {
            TextView status = UiFactory.text(activity, "正在生成壁纸", 15.0F, UiFactory.textPrimary);
            board.addView(status);
            int[] dots = {0};
            // One more dot every 100 ms (TaskRunnable kind 9) until the picture is written.
            ticker[0] = new TaskRunnable((Runnable) () -> status.setText("正在生成壁纸" + "…".repeat(++dots[0] % 4)),
                    board, ticker, 9);
            board.post(ticker[0]);
        }
        String[] actions = {"放上去", "调整", "用这张", "编辑"};
        for (WallpaperItem item : items) {
            boolean inUse = st.wallpaperDay.equals(item.id) || st.wallpaperDay.equals("lib:" + fileOf(item).getPath());
            LinearLayout row = newRow();
            row.addView(UiFactory.text(activity, "壁纸 " + (item.index + 1) + (inUse ? "（在用）" : "")
                    + (item == selected ? "（选中）" : ""), 15.0F, UiFactory.textPrimary), builder.weightParams());
            for (int k = 0; k < actions.length; k++) {
                row.addView(builder.button(actions[k], new ActionClickListener(this, item, k)), gapParams());
            }
            content.addView(row, builder.topMargin(8));
        }
        if (wallpaperId != null) {
            section("调整壁纸", "调暗一些，桌面上的字更清楚");
            addSlider("调暗", st.wallpaperDim, 0, 60, "%", v -> store.edit(s -> s.wallpaperDim = v));
        }
    }

    // Puts item on the canvas at (x, y) as fractions of the canvas, at scale.
    public final void placeItem(WallpaperItem item, int index, float x, float y, float scale, boolean select) {
        placed.put(index, new float[]{x, y, scale});
        if (select) {
            selected = item;
        }
        refresh();
    }

    // Records an editor event with the selection it concerns; the page then shows that selection.
    public final void logEvent(String event) {
        Log.i("YecaiEditor", event + " " + wallpaperKind + ":" + wallpaperId);
        refresh();
    }

    /**
     * Writes the item as placed (centred at full size when it is not) to a JPEG and makes it the
     * day wallpaper. A tap while that picture is being written waits for it instead.
     */
    public final void confirmItem(WallpaperItem item) {
        File file = fileOf(item);
        RenderCallback done = path -> {
            if (path == null) {
                toast("壁纸没存下");
                return;
            }
            store.state().wallpaperDay = "lib:" + path;
            LauncherSync.commit(store, store.appContext);
            toast("壁纸换好了");
        };
        if (!RenderRequests.request(item.id, done)) {
            return;
        }
        float[] at = placed.containsKey(item.index) ? placed.get(item.index) : new float[]{0.5F, 0.5F, 1.0F};
        Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        paint(new Canvas(shot), 1280, 720, Collections.singletonMap(item.index, at));
        rendering[0] = item.id;
        refresh();
        BatchAction.executor.execute(() -> {
            file.delete();
            // Any kind past 14 is the snapshot writer.
            new TaskRunnable(files, file.getPath(), shot, 15).run();
            String result = file.isFile() ? file.getPath() : null;
            BatchAction.mainHandler.post(new TaskRunnable(rendering, new Runnable[]{() -> board.removeCallbacks(ticker[0])},
                    () -> {
                        new TaskRunnable(item.id, done, result, 7).run();
                        refresh();
                    }));
        });
    }

    // An editing session: the keys move or scale the item (Overlay), 用这张 ends it and confirms.
    public final void editItem(WallpaperItem item) {
        if (!placed.containsKey(item.index)) {
            placeItem(item, item.index, 0.5F, 0.5F, 1.0F, true);
        }
        float[] at = placed.get(item.index);
        Overlay overlay = new Overlay();
        // 左右上下 move by a twentieth of the canvas, 大小 scale by a tenth.
        overlay.listener = key -> {
            int k = "左右上下大小".indexOf(key);
            if (k < 4) {
                at[k / 2] += k % 2 == 0 ? -0.05F : 0.05F;
            } else {
                at[2] *= k == 4 ? 1.1F : 1 / 1.1F;
            }
            refresh();
        };
        LinearLayout keys = builder.row();
        for (String key : new String[]{"左", "右", "上", "下", "大", "小"}) {
            keys.addView(builder.button(key, new ClickDispatcher(27, overlay, key)), gapParams());
        }
        AlertDialog dialog = dialogs.newBuilder().setTitle("编辑壁纸 " + (item.index + 1))
                .setView(builder.scroll(keys)).setNegativeButton("关闭", null).create();
        EditorSession session = dialog::dismiss;
        PendingAction use = () -> confirmItem(item);
        keys.addView(UiFactory.button(activity, "用这张", true, new ClickDispatcher(28, session, use)), gapParams());
        dialog.show();
    }

    private File fileOf(WallpaperItem item) {
        return new File(activity.getFilesDir(), "wallpapers/" + item.index + ".jpg");
    }

    // The canvas and the written picture alike: black, then each placed wallpaper.
    private static void paint(Canvas canvas, int w, int h, Map<Integer, float[]> what) {
        canvas.drawColor(0xFF000000);
        Paint paint = new Paint();
        for (Map.Entry<Integer, float[]> e : what.entrySet()) {
            float[] at = e.getValue();
            float hw = at[2] * w / 2, hh = at[2] * h / 2;
            paint.setColor(COLORS[e.getKey()]);
            canvas.drawRect(at[0] * w - hw, at[1] * h - hh, at[0] * w + hw, at[1] * h + hh, paint);
        }
    }
}
