package app.playback;

import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.util.Log;

/**
 * On connect, a "song" request plays by search; other kinds browse from the root. A failed connect
 * moves to the next strategy only if browsing is the current one, so late callbacks do not skip
 * strategies.
 */
public final class BrowserConnectionCallback extends MediaBrowser.ConnectionCallback { public final SongPlayer owner; public BrowserConnectionCallback(SongPlayer owner) { this.owner = owner; } @Override public void onConnected() { SongPlayer self = owner; if (self.finished || self.browser == null) return; try { MediaController controller = new MediaController(self.context, self.browser.getSessionToken()); if ("song".equals(self.request.kind)) { self.playFromSearchRequest(controller.getTransportControls()); } else { self.browser.subscribe(self.browser.getRoot(), new BrowseSubscriptionCallback(self, controller)); } } catch (Throwable t) { Log.w("YecaiSong", "点歌：" + self.packageName + " 媒体服务连上了但用不了", t); } } @Override public void onConnectionFailed() { SongPlayer self = owner; if (self.finished) return; if (self.index < self.strategies.size() && "browser".equals(self.strategies.get(self.index))) { self.tryNextStrategy(); } } }
