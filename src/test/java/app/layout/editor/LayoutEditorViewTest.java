/*
 * Checks two parts of the layout editor view built into the home workspace: dismissing its banner
 * for good, which hides it and stores a flag so a newly built editor has no banner, and the rename
 * menu's restore button. A folder is added to the app state before the activity is built so rename
 * has a name to restore. Views are found by exact text.
 */
package app.layout.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.launcher2.LauncherFolder;
import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.YecaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorViewTest {
    /**
     * Depth-first exact-text match; returns the first in child order, or null.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    @Test
    public void bannerClosedForGoodAndRenameRestored() {
        YecaiApp.instance.stateStore.state().folders.add(new LauncherFolder("f1", "工作"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LayoutEditorView editor = home.workspace.editor;
        // The dismiss button's parent is the banner, so hiding must apply to the whole container.
        View banner = (View) find(editor, "不再提示").getParent();
        find(editor, "不再提示").performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(home.getSharedPreferences("shell", Context.MODE_PRIVATE).getBoolean("autoSortBannerOff", false));
        // A second editor built after the flag is set contains no dismiss button at all.
        assertNull(find(new LayoutEditorView(home, home.stateStore), "不再提示"));
        // 还原 puts the folder's name back into the rename field, cursor at the end.
        find(editor, "改名").performClick();
        View menu = editor.menu.getContentView();
        // The rename field is the popup content's second child; the test depends on that position.
        EditText field = (EditText) ((ViewGroup) menu).getChildAt(1);
        field.setText("工作车");
        find(menu, "还原").performClick();
        assertEquals("工作", field.getText().toString());
        // 2 is the length of the restored two-character name, so the cursor sits after it.
        assertEquals(2, field.getSelectionStart());
    }
}
