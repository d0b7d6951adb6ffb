package app.playback;

import android.media.browse.MediaBrowser;
import android.media.session.MediaController;

import java.util.List;

/**
 * Plays the first playable child; when there is none, asks the service to play the parent item's
 * own id instead.
 */
public final class PlayFirstPlayableCallback extends MediaBrowser.SubscriptionCallback { public final SongPlayer owner; public final MediaController controller; public final MediaBrowser.MediaItem item; public PlayFirstPlayableCallback(SongPlayer owner, MediaController controller, MediaBrowser.MediaItem item) { this.owner = owner; this.controller = controller; this.item = item; } @Override public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) { owner.browser.unsubscribe(parentId); for (MediaBrowser.MediaItem child : children) { if (!child.isPlayable()) continue; controller.getTransportControls().playFromMediaId(child.getMediaId(), null); return; } controller.getTransportControls().playFromMediaId(item.getMediaId(), null); } }
