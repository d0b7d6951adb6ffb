package app.playback;

import android.media.browse.MediaBrowser;
import android.media.session.MediaController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a matching root child directly; otherwise collects the browsable children and searches
 * them one by one starting at index 0.
 */
public final class BrowseSubscriptionCallback extends MediaBrowser.SubscriptionCallback { public final SongPlayer owner; public final MediaController controller; public BrowseSubscriptionCallback(SongPlayer owner, MediaController controller) { this.owner = owner; this.controller = controller; } @Override public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> items) { SongPlayer self = owner; self.browser.unsubscribe(parentId); MediaBrowser.MediaItem match = SongPlayer.findMatchingItem(self, items); if (match == null) { ArrayList<MediaBrowser.MediaItem> browsable = new ArrayList<>(); for (MediaBrowser.MediaItem item : items) { if (item.isBrowsable()) browsable.add(item); } SongPlayer.subscribeChild(self, controller, browsable, 0); return; } SongPlayer.playItem(self, controller, match); } }
