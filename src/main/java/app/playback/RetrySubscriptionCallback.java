package app.playback;

import android.media.browse.MediaBrowser;
import android.media.session.MediaController;

import java.util.ArrayList;
import java.util.List;

/**
 * Continues the search through the browsable items: a match in this item's children plays;
 * otherwise it moves on to index + 1.
 */
public final class RetrySubscriptionCallback extends MediaBrowser.SubscriptionCallback { public final SongPlayer owner; public final MediaController controller; public final ArrayList<MediaBrowser.MediaItem> items; public final int index; public RetrySubscriptionCallback(SongPlayer owner, MediaController controller, ArrayList<MediaBrowser.MediaItem> items, int index) { this.owner = owner; this.controller = controller; this.items = items; this.index = index; } @Override public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) { SongPlayer self = owner; self.browser.unsubscribe(parentId); MediaBrowser.MediaItem match = SongPlayer.findMatchingItem(self, children); if (match != null) { SongPlayer.playItem(self, controller, match); return; } SongPlayer.subscribeChild(self, controller, items, index + 1); } }
