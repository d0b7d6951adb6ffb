package cn.wayecai.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.launcher.AppHost;
import app.launcher.GardenController;
import app.launcher2.StateStore;
import app.layout.editor.GridEditor;
import app.media.AppEntry;
import app.media.CloneUtil;
import core.AccountState;
import floatmap.FloatMapManager;
import floatmap.TapGate;
import membership.Dialogs;

import java.util.ArrayList;
import java.util.function.Consumer;

// The launcher's home screen. Its stores are the app's single instances; the flags say why the
// floating map may be tucked away.
public class HomeActivity extends Activity {
    // A panel sliding over the home screen; it starts closed. view is what it shows, if any. The map
    // cards re-check as it opens and closes: the floating map stays away over it.
    public final class Panel {
        public boolean open;
        public View view;

        public final boolean isOpen() {
            return open;
        }

        public final void open() {
            // The flag is set before notifying, since the map cards read it.
            open = true;
            if (view != null) view.setVisibility(View.VISIBLE);
            FloatMapManager.getInstance(HomeActivity.this).notifyListeners();
        }

        public final void close() {
            open = false;
            if (view != null) view.setVisibility(View.GONE);
            FloatMapManager.getInstance(HomeActivity.this).notifyListeners();
        }
    }

    // The one popup the home screen shows at a time.
    public static final class Popup {
        public PopupWindow window;

        public final boolean isShowing() {
            return window != null && window.isShowing();
        }

        public final void close() {
            // Nulling the window makes isShowing false and a second close harmless.
            if (window != null) window.dismiss();
            window = null;
        }
    }

    // Apps open in windows over the desktop, by package.
    public static final class AppWindows {
        public final ArrayList<String> open = new ArrayList<>();

        public final boolean hasOpenApps() {
            return !open.isEmpty();
        }
    }

    public static final class WidgetBarEditor {
        /** Key of the widget bar being edited; null while none is. */
        public String editingBar;
    }

    // Lists the launcher's apps and hands the picked package on.
    public static final class AppPicker {
        public final Context context;

        public AppPicker(Context context) {
            this.context = context;
        }

        public final void show(String title, Consumer<String> onPicked, boolean includeClones) {
            ArrayList<String> pkgs = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            // pkgs and labels grow together, so a clicked row's index picks its own package.
            for (AppEntry e : (ArrayList<AppEntry>) YecaiApp.instance.repository.getAppsSnapshot()) {
                if (!includeClones && CloneUtil.isClone(e.packageName)) continue;
                pkgs.add(e.packageName);
                labels.add(e.displayName.toString());
            }
            // The negative button only closes the list; onPicked is not called.
            new AlertDialog.Builder(context).setTitle(title)
                    .setItems(labels.toArray(new String[0]), (d, which) -> onPicked.accept(pkgs.get(which)))
                    .setNegativeButton("取消", null).show();
        }
    }

    public StateStore stateStore;
    public Workspace workspace;
    public Dialogs dialogs;
    public Panel drawer;
    public Panel sidePanel;
    public Popup popupMenu;
    public AppPicker appPicker;
    public AppWindows appWindows;
    public WidgetBarEditor widgetBarEditor;
    public GardenController garden;
    public boolean gardenOpen;
    public HomeActions actions;
    /** Lets each desktop cell open its app once per showing of the desktop. */
    public final TapGate tapGate = new TapGate(1000L);
    public AccountState account;
    /** Something like the reversing camera is drawn over the home screen. */
    public boolean coveredByOtherScreen;
    public boolean leftDesktop;
    public boolean starting;
    public boolean resumed;
    public boolean focusLost;
    public boolean focusRestored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting lasts until the window first gets focus.
        starting = true;
        stateStore = YecaiApp.instance.stateStore;
        account = new AccountState(this);
        dialogs = new Dialogs(this);
        // Every helper exists before the Workspace, because its constructor fills drawer.view and
        // reads stateStore.
        drawer = new Panel();
        // The side panel is the drawer: HomePanel's actions close it, the map card names it.
        sidePanel = drawer;
        popupMenu = new Popup();
        appPicker = new AppPicker(this);
        appWindows = new AppWindows();
        widgetBarEditor = new WidgetBarEditor();
        garden = new GardenController(this);
        actions = new HomeActions(this);
        workspace = new Workspace(this);
        setContentView(workspace);
        // A long press on the desktop opens the canvas editor.
        workspace.setOnLongClickListener(v -> { GridEditor.open(this); return true; });
        // Removed again in onDestroy, so the app-wide stores drop the destroyed screen.
        stateStore.views.add(workspace);
        YecaiApp.instance.repository.listeners.add(workspace);
        // The floating map sees the home window through its host.
        FloatMapManager.getInstance(this).hostWindow = new AppHost(this, workspace);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // leftDesktop is true between onStop and the next onStart.
        leftDesktop = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the map cards are told, so they see the resumed desktop.
        resumed = true;
        workspace.show();
        FloatMapManager.getInstance(this).notifyListeners();
        YecaiApp.instance.voiceAssistant.homeShown(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before notifying, so the cards already see it.
        resumed = false;
        // The map cards re-check: the floating map may show only over the resumed desktop.
        FloatMapManager.getInstance(this).notifyListeners();
        YecaiApp.instance.voiceAssistant.homeShown(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        leftDesktop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stateStore.views.remove(workspace);
        YecaiApp.instance.repository.listeners.remove(workspace);
        // An open dialog holds the floating map; closing it releases the hold.
        dialogs.close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // starting ends with the first focus; focusLost stays true once it has happened.
            starting = false;
            focusRestored = true;
        } else {
            focusLost = true;
            focusRestored = false;
        }
        // The map cards re-check: a desktop without the focus puts the map away.
        FloatMapManager.getInstance(this).notifyListeners();
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // Opens the head unit's own launcher: the first home screen that is not this one.
    public final void goSystemHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : getPackageManager().queryIntentActivities(home, 0)) {
            // The query also lists this launcher, so its own package is skipped; the first other
            // home wins.
            if (!info.activityInfo.packageName.equals(getPackageName())) {
                // NEW_TASK, so the other launcher opens in a task of its own.
                startActivity(home.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        showToast("没找到车机自带的桌面");
    }
}
