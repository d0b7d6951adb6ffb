/*
 * Keeps the list of launchable apps, including launcher activities from other user profiles, and
 * draws their icons. reloadApps queries the package manager and the profiles, keeps one entry per
 * package or clone key, adds suffixes to same-named apps, sorts the result with a China-locale
 * collator and swaps in new apps and packageNames under the object lock. The constructor loads the
 * list once, then registers broadcast receivers and a LauncherApps callback. refresh evicts cached
 * icons, reloads, hands a snapshot to FrameAction on the single-thread executor and notifies
 * listeners. Icons are drawn at a fixed pixel size and cached in bitmapCache under the same lock.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;

import app.launcher.FrameAction;
import app.launcher.ReloadRetry;
import app.launcher.UserHandleComparator;
import common.CollatorComparator;
import membership.CountMerger;

import cn.wayecai.launcher.YecaiApp;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppRepository {

	public final Context context;
	public final PackageManager packageManager;

	/**
	 * Icon edge in pixels, 72 density-independent pixels rounded: density 2.75 gives round(198.0)
	 * = 198.
	 */
	public final int iconSize;

	/**
	 * Icon bitmaps keyed by package name or clone key; this class reads and writes it only while
	 * holding this object's lock.
	 */
	public final HashMap bitmapCache;
	/**
	 * One worker thread, so FrameAction jobs from the constructor and refresh run one at a time,
	 * in the order they were submitted.
	 */
	public final ExecutorService executor;

	/**
	 * Copy-on-write, so refresh can iterate the AppsListener entries while others register or
	 * unregister.
	 */
	public final CopyOnWriteArrayList listeners;

	/**
	 * Sorted entries; reloadApps replaces the whole list rather than editing it.
	 */
	public ArrayList apps;
	/**
	 * Plain package names plus clone keys from the last successful reload; isInstalled looks names
	 * up here.
	 */
	public HashSet packageNames;
    /**
     * Count of consecutive failed queries; a successful reload resets it to 0.
     */
    public int retryCount;

	/**
	 * Apps are loaded before any receiver or callback is registered, so the first event finds a
	 * list already in place. If LauncherApps registration fails, the error is logged and the
	 * constructor still registers the profile receiver.
	 */
	public AppRepository(YecaiApp application) {
		this.bitmapCache = new HashMap();
		this.executor = Executors.newSingleThreadExecutor();
		this.listeners = new CopyOnWriteArrayList();
		this.apps = new ArrayList();
		this.packageNames = new HashSet();
		this.context = application.getApplicationContext();
		this.packageManager = this.context.getPackageManager();
		this.iconSize = Math.round(this.context.getResources().getDisplayMetrics().density * 72.0f);
		reloadApps();
		ArrayList appsCopy = getAppsSnapshot();
		this.executor.execute(new FrameAction(21, this, appsCopy));
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
		intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		intentFilter.addDataScheme("package");
		DeviceInfo.registerReceiver(this.context, new AppReceiver(this, 0), intentFilter, false);
		// LauncherApps callbacks are delivered on the main thread.
		Handler handler = new Handler(Looper.getMainLooper());
		try {
			LauncherApps launcherApps = this.context.getSystemService(LauncherApps.class);
			if (launcherApps != null) {
				launcherApps.registerCallback(new AppCallback(this), handler);
			}
		} catch (Throwable throwable) {
			AppLog.error("AppRepo#clones", throwable);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MANAGED_PROFILE_ADDED");
		filter.addAction("android.intent.action.MANAGED_PROFILE_REMOVED");
		filter.addAction("android.intent.action.MANAGED_PROFILE_AVAILABLE");
		filter.addAction("android.intent.action.MANAGED_PROFILE_UNAVAILABLE");
		// Profile events go to a separate AppReceiver, created with 1 instead of 0.
		DeviceInfo.registerReceiver(this.context, new AppReceiver(this, 1), filter, false);
	}

	/**
	 * Synchronized, so readers never see apps and packageNames from different reloads. If the
	 * query fails, the previous lists stay in place and a ReloadRetry is posted on the main thread
	 * 3 s later, but only while fewer than five failures came before it: the 1st through 5th
	 * failures retry, the 6th does not.
	 */
	public final synchronized void reloadApps() {
		List<ResolveInfo> resolveInfos;
		Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
		try {
			resolveInfos = this.packageManager.queryIntentActivities(intent, 0);
		} catch (RuntimeException e) {
			AppLog.error("AppRepo#reload", e);
            int reloadRetry = this.retryCount;
            this.retryCount = reloadRetry + 1;
			if (reloadRetry < 5) new Handler(Looper.getMainLooper()).postDelayed(new ReloadRetry(this, 21), 3000L);
			return;
		}
        // Success clears the failure streak, so a later failure can schedule retries again.
        this.retryCount = 0;
		ArrayList entries = new ArrayList();
		// Holds plain package names here and clone keys added by addCloneApps; it also becomes
		// packageNames.
		HashSet keys = new HashSet();
		String ownPackage = this.context.getPackageName();
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkg = resolveInfo.activityInfo.packageName;
			// Skips this launcher itself. keys.add returns false for a repeat, so only the first
			// launcher activity of each package becomes an entry.
			if (pkg.equals(ownPackage) || !keys.add(pkg)) continue;
			CharSequence label = resolveInfo.loadLabel(this.packageManager);
			// Label and display name start out equal; disambiguateLabels may extend the display
			// name.
			entries.add(new AppEntry(pkg, label, label));
		}
		addCloneApps(entries, keys, ownPackage);
		ArrayList disambiguated = disambiguateLabels(entries);
		// Sorting happens after the suffixes are added, using a China-locale Collator wrapped in
		// CollatorComparator.
		Collections.sort(disambiguated, new CollatorComparator(Collator.getInstance(Locale.CHINA), 3));
		this.apps = disambiguated;
		this.packageNames = keys;
	}

	// Adds launcher activities from the other user profiles that are not in quiet mode.
	public final void addCloneApps(ArrayList entries, HashSet keys, String ownPackage) {
		UserManager userManager;
		LauncherApps launcherApps;
		ArrayList profiles;
		try {
			userManager = this.context.getSystemService(UserManager.class);
			launcherApps = this.context.getSystemService(LauncherApps.class);
			if (userManager != null && launcherApps != null) {
				profiles = new ArrayList(userManager.getUserProfiles());
				// Removes the current user, leaving only the other profiles.
				profiles.remove(android.os.Process.myUserHandle());
				ArrayList disabledProfiles = new ArrayList();
				for (Object profile : profiles) {
					// Quiet-mode profiles are collected first and removed after the loop, so the
					// list is not changed while it is being iterated.
					if (userManager.isQuietModeEnabled((UserHandle) profile)) disabledProfiles.add((UserHandle) profile);
				}
				profiles.removeAll(disabledProfiles);
			} else {
				return;
			}
		} catch (Throwable t) {
			AppLog.error("AppRepo#profiles", t);
			return;
		}
		// This sort fixes the numbering: the profile at index i labels its entries with 分身 i+1, so
		// the first profile in sorted order gives "Name · 分身 1".
		profiles.sort(new UserHandleComparator(9));
		for (int i = 0; i < profiles.size(); i++) {
			UserHandle userHandle = (UserHandle) profiles.get(i);
			int userId = CloneUtil.userIdOf(userHandle);
			List<LauncherActivityInfo> activityList;
			try {
				activityList = launcherApps.getActivityList(null, userHandle);
			} catch (Throwable t) {
				AppLog.error("AppRepo#cloneList", t);
				continue;
			}
			for (LauncherActivityInfo info : activityList) {
				String pkg = info.getComponentName().getPackageName();
				String cloneKey = CloneUtil.cloneKey(pkg, userId);
				// The key is built from both package and userId, so each package appears once per
				// profile; this launcher's own package is skipped here too.
				if (!pkg.equals(ownPackage) && keys.add(cloneKey)) {
					CharSequence baseLabel = info.getLabel();
					String displayName = baseLabel + " · 分身 " + (i + 1);
					// The display name carries the profile number, while label keeps the bare app
					// label for getCachedLabel.
					entries.add(new AppEntry(cloneKey, displayName, baseLabel));
				}
			}
		}
	}

	// Appends a suffix to labels shared by several non-clone apps so they can be told apart.
	public static ArrayList disambiguateLabels(ArrayList apps) {
		// Counts labels over non-clone entries only; clones are neither counted nor given
		// suffixes.
		HashMap counts = new HashMap();
		for (Object app : apps) {
			AppEntry entry = (AppEntry) app;
			if (!CloneUtil.isClone(entry.packageName)) {
				counts.merge(entry.label.toString(), 1, new CountMerger());
			}
		}
		ArrayList result = new ArrayList(apps.size());
		for (Object app : apps) {
			AppEntry entry = (AppEntry) app;
			// Every non-clone label was merged above, so this lookup is never null for the entries
			// that reach the unboxing.
			if (CloneUtil.isClone(entry.packageName) || ((Integer) counts.get(entry.label.toString())) <= 1) {
				result.add(entry);
				continue;
			}
			String base = shortLabel(entry.packageName);
			boolean collision = false;
			// A collision means another non-clone app with the same label has the same short
			// label, so the short label alone would not tell them apart.
			for (Object other : apps) {
				AppEntry otherEntry = (AppEntry) other;
				if (otherEntry != entry && !CloneUtil.isClone(otherEntry.packageName) && otherEntry.label.toString().equals(entry.label.toString()) && shortLabel(otherEntry.packageName).equals(base)) {
					collision = true;
				}
			}
			// Example: two apps named "Music" from x.player and y.tuner become "Music · player"
			// and "Music · tuner". If both package names ended in .player, each would instead get
			// its full package name.
			String suffix = collision ? entry.packageName : base;
			// The suffix goes on the display name; label keeps the original text.
			result.add(new AppEntry(entry.packageName, entry.label + " · " + suffix, entry.label));
		}
		return result;
	}

	// Edition name for a known package, otherwise the last segment of the package name.
	public static String shortLabel(String packageName) {
		for (String[] known : knownApps) {
			if (known[0].equals(packageName)) return known[1];
		}
		// Example: "com.example.player" gives "player"; a name with no dot, or one ending in a
		// dot, is returned whole.
		int lastDot = packageName.lastIndexOf('.');
		if (lastDot < 0 || lastDot >= packageName.length() - 1) return packageName;
		return packageName.substring(lastDot + 1);
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it without holding the lock.
	 */
	public final synchronized ArrayList getAppsSnapshot() {
		return new ArrayList(this.apps);
	}

	/**
	 * A null package reloads and notifies without evicting icons. Eviction drops cached icons
	 * whose keys KeyMatcher accepts for this package, and it runs before the reload, so the next
	 * getIcon call for those keys draws the icon again. Listeners run on the caller's thread after
	 * the new list is in place.
	 */
	public final void refresh(String packageName) {
		if (packageName != null) {
			synchronized (this) {
				this.bitmapCache.keySet().removeIf(new KeyMatcher(packageName, 0));
			}
		}
		reloadApps();
		ArrayList appsCopy = getAppsSnapshot();
		this.executor.execute(new FrameAction(21, this, appsCopy));
		for (AppsListener listener : (CopyOnWriteArrayList<AppsListener>) this.listeners) {
			listener.onAppsChanged();
		}
	}

	/**
	 * Returns the first candidate found in packageNames, in argument order. Null candidates are
	 * skipped, and the result is null when nothing matches or no candidates are given.
	 */
	public final String firstInstalled(String... candidates) {
		for (String packageName : candidates) {
			if (isInstalled(packageName)) {
				return packageName;
			}
		}
		return null;
	}

	/**
	 * Also true for clone keys, since packageNames holds them too.
	 */
	public final synchronized boolean isInstalled(String packageName) {
		return packageName != null && this.packageNames.contains(packageName);
	}

	/**
	 * Returns the entry's label field, which has no clone or disambiguation suffix. Keys not in
	 * the list fall back to getLabel.
	 */
	public final synchronized CharSequence getCachedLabel(String packageName) {
		for (AppEntry entry : (ArrayList<AppEntry>) this.apps) {
			if (entry.packageName.equals(packageName)) {
				return entry.label;
			}
		}
		return getLabel(packageName);
	}

	/**
	 * Prefers the display name from the list. Otherwise it asks the package manager for the base
	 * package's label and appends " · 分身" for a clone key; if that lookup throws, the key itself
	 * is returned.
	 */
	public final synchronized CharSequence getLabel(String packageName) {
		for (AppEntry entry : (ArrayList<AppEntry>) this.apps) {
			if (entry.packageName.equals(packageName)) {
				return entry.displayName;
			}
		}
		try {
			ApplicationInfo applicationInfo = this.packageManager.getApplicationInfo(CloneUtil.basePackage(packageName), 0);
			CharSequence applicationLabel = this.packageManager.getApplicationLabel(applicationInfo);
			return CloneUtil.isClone(packageName) ? applicationLabel + " · 分身" : applicationLabel;
		} catch (Exception e) {
			return packageName;
		}
	}

	/**
	 * The lock covers only map access and drawing happens outside it, so two concurrent misses for
	 * one key may each draw an icon, and the later put wins. Each call wraps the cached bitmap in
	 * a new BitmapDrawable.
	 */
	public final BitmapDrawable getIcon(String packageName) {
		Bitmap bitmap;
		synchronized (this) {
			bitmap = (Bitmap) this.bitmapCache.get(packageName);
		}
		if (bitmap == null) {
			bitmap = loadIcon(packageName);
			synchronized (this) {
				this.bitmapCache.put(packageName, bitmap);
			}
		}
		return new BitmapDrawable(this.context.getResources(), bitmap);
	}

	// Returns the number of cached icons and their total allocated bytes.
	public final synchronized long[] iconCacheStats() {
		long totalBytes = 0L;
		for (Bitmap bitmap : (Collection<Bitmap>) this.bitmapCache.values()) {
			if (bitmap != null) {
				totalBytes += bitmap.getAllocationByteCount();
			}
		}
		return new long[]{this.bitmapCache.size(), totalBytes};
	}

	/**
	 * Draws the base package's icon, or the default activity icon if it cannot be found, into a
	 * new iconSize square ARGB_8888 bitmap.
	 */
	public final Bitmap loadIcon(String packageName) {
		Drawable drawable;
		try {
			drawable = this.packageManager.getApplicationIcon(CloneUtil.basePackage(packageName));
		} catch (Exception e) {
			drawable = this.packageManager.getDefaultActivityIcon();
		}
		Bitmap bitmap = Bitmap.createBitmap(this.iconSize, this.iconSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, this.iconSize, this.iconSize);
		drawable.draw(canvas);
		// For clone keys the package manager adds the user badge. If the badged drawable still
		// wraps the same bitmap, that bitmap is kept as is; otherwise the drawable is drawn into a
		// second bitmap. Badging errors are logged and the unbadged icon is returned.
		if (CloneUtil.isClone(packageName)) try {
			Drawable badged = this.packageManager.getUserBadgedIcon(new BitmapDrawable(this.context.getResources(), bitmap), CloneUtil.userHandleOf(packageName));
			if (!(badged instanceof BitmapDrawable) || ((BitmapDrawable) badged).getBitmap() != bitmap) {
				Bitmap badgedBitmap = Bitmap.createBitmap(this.iconSize, this.iconSize, Bitmap.Config.ARGB_8888);
				Canvas badgedCanvas = new Canvas(badgedBitmap);
				badged.setBounds(0, 0, this.iconSize, this.iconSize);
				badged.draw(badgedCanvas);
				bitmap = badgedBitmap;
			}
		} catch (Exception e) {
			AppLog.error("AppRepo#badge", e);
		}
		return bitmap;
	}

	// Known package names and the edition shown to tell same-named apps apart.
	public static final String[][] knownApps = {
		{"com.autonavi.amapauto", "车机版"},
		{"com.autonavi.amapautolite", "悬浮版"},
		{"com.autonavi.minimap", "手机版"},
		{"com.baidu.BaiduMap", "手机版"},
		{"com.baidu.naviauto", "汽车版"},
		{"com.ss.android.ugc.aweme.lite", "极速版"},
		{"com.ss.android.ugc.aweme", "标准版"},
		{"com.netease.cloudmusic", "手机版"},
		{"com.netease.cloudmusic.car", "车机版"},
		{"com.tencent.qqmusic", "手机版"},
		{"com.tencent.qqmusiccar", "车机版"},
		{"com.kugou.android", "手机版"},
		{"com.kugou.android.auto", "车机版"},
		{"com.luna.music", "手机版"},
		{"com.luna.music.car", "车机版"}
	};
}
