/*
 * Turns LauncherApps package events into app-list reloads, but only for user profiles other than
 * this process's own. A single-package event refreshes by the clone key "pkg#userId". Bulk
 * availability events pass null, leaving the repository to reload everything.
 */
package app.media;

import android.content.pm.LauncherApps;
import android.os.Process;
import android.os.UserHandle;

/**
 * Package changes in the other profiles (clones); the own profile is covered by AppReceiver's
 * package broadcasts.
 */
public final class AppCallback extends LauncherApps.Callback {
    public final AppRepository repo;

    public AppCallback(AppRepository repo) {
        this.repo = repo;
    }

    private void changed(String pkg, UserHandle user) {
        // Events for the own user are dropped here; example: "com.a" in user 10 becomes
        // refresh("com.a#10").
        if (!Process.myUserHandle().equals(user)) {
            repo.refresh(pkg == null ? null : CloneUtil.cloneKey(pkg, CloneUtil.userIdOf(user)));
        }
    }

    @Override
    public void onPackageRemoved(String packageName, UserHandle user) {
        changed(packageName, user);
    }

    @Override
    public void onPackageAdded(String packageName, UserHandle user) {
        changed(packageName, user);
    }

    @Override
    public void onPackageChanged(String packageName, UserHandle user) {
        changed(packageName, user);
    }

    @Override
    public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
        // The array is not used; null stands for the whole list.
        changed(null, user);
    }

    @Override
    public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
        changed(null, user);
    }
}
