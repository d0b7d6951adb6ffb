/*
 * Runs the launcher once under Robolectric with native graphics on a 1280×720 landscape mdpi
 * screen, backed by an in-process AppServer whose base URL goes into Server before any activity is
 * built. It builds either the home screen or, when the page property is set, the settings screen,
 * then idles the main looper. It prints the text of every visible, non-empty TextView in
 * depth-first order, writes a PNG of the decor view to target/start.png, and stops the server.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.SettingsActivity;
import core.Server;
import server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

// The start: runs the launcher as the host would, prints its screen text and saves a screenshot.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        // The URL is set before the activity is built, so its first requests reach the local
        // server.
        Server.baseUrl = server.baseUrl();
        // -Dpage=TAG opens the settings screen on that page instead of the home screen.
        String page = System.getProperty("page");
        Activity activity = page == null
                ? Robolectric.buildActivity(HomeActivity.class).setup().get()
                : Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("tag", page)).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("Screen text:\n" + text);
        // At mdpi one dp is one pixel, so the qualifiers give a 1280×720 bitmap; a view of zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }
}
