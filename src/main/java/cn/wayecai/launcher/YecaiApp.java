package cn.wayecai.launcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.launcher.YecaiAppCallback;
import app.launcher2.LauncherLayouts;
import app.launcher2.StateStore;
import app.media.AppRepository;
import app.media.MediaLibrary;
import app.playback.VoiceAssistant;
import settings.LauncherSettings;

import java.util.ArrayList;

// The application: creates the launcher's single stores once, before any screen opens.
public class YecaiApp extends Application {
    // The launcher's own settings, kept as strings under the keys of SettingsActivity.KEYS.
    public static final class SettingsStore {
        /**
         * Opened with MODE_PRIVATE under its own file name, so these keys never mix with other
         * preferences.
         */
        public final SharedPreferences prefs;

        public SettingsStore(Context context) {
            this.prefs = context.getSharedPreferences("launcher_settings", Context.MODE_PRIVATE);
        }

        /**
         * A fresh snapshot on every call; missing offsets read as 0 and an unset customPackage
         * stays null.
         */
        public final LauncherSettings get() {
            LauncherSettings s = new LauncherSettings();
            s.portraitX = number("portraitX");
            s.portraitY = number("portraitY");
            s.landscapeX = number("landscapeX");
            s.landscapeY = number("landscapeY");
            s.customPackage = prefs.getString("customPackage", null);
            return s;
        }

        /**
         * Every value is stored as a string, numbers included; apply() writes to disk later, but
         * the next read already sees it.
         */
        public final void put(String key, String value) {
            prefs.edit().putString(key, value).apply();
        }

        // A value that is not a number counts as no offset.
        public int number(String key) {
            try {
                // A missing key parses the default "0"; trim lets " 12 " count as 12.
                return Integer.parseInt(prefs.getString(key, "0").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    // The apps as last reported ready by the repository.
    public static final class AppList {
        public ArrayList apps = new ArrayList();

        public final void update(ArrayList apps) {
            // Keeps the caller's list itself rather than a copy, so later changes to it show here.
            this.apps = apps;
        }
    }

    // The media transport the quick panel's ⏮ ⏯ ⏭ tiles drive.
    public static final class Playback {
        public final MediaKeys player;

        public Playback(MediaKeys player) {
            this.player = player;
        }
    }

    public static YecaiApp instance;
    public static Playback playback;

    public AppRepository repository;
    public StateStore stateStore;
    public MediaLibrary mediaLibrary;
    public VoiceAssistant voiceAssistant;
    public SettingsStore settingsStore;
    public AppList appList;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        repository = new AppRepository(this);
        // Needs the repository built first, since the default layout is derived from it.
        stateStore = new StateStore(this, LauncherLayouts.createDefaultState(repository));
        // 开机直启: with bootFixed on, the fixed apps go back to their slots each time the launcher starts.
        if (LauncherLayouts.applyBootApps(stateStore.state(), repository::isInstalled)) stateStore.persist(this);
        mediaLibrary = new MediaLibrary(this);
        voiceAssistant = VoiceAssistant.of(this);
        settingsStore = new SettingsStore(this);
        // Static, so a new onCreate replaces the transport that other screens reach through
        // YecaiApp.playback.
        playback = new Playback(new MediaKeys(this));
        // Starts empty; it is created before the callback below runs.
        appList = new AppList();
        // The repository reads the app list before its constructor returns, so it is ready now.
        new YecaiAppCallback(this).onReady();
    }
}
