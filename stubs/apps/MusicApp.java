// Stand-in for a music app's media session: a search (playFromSearch) that names a song of its
// small catalogue plays it, and the session then reports that song as now playing; other searches
// find nothing. It answers the transport calls of the MediaController it is given.
package apps;

import android.media.MediaMetadata;
import android.media.session.MediaController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class MusicApp implements InvocationHandler {
    /** Title to artist. */
    public final Map<String, String> songs = new LinkedHashMap<>();
    public final List<String> searches = new ArrayList<>();
    /** Where the session reports what plays. */
    public final Consumer<MediaMetadata> nowPlaying;

    public MusicApp(MediaController session, Consumer<MediaMetadata> nowPlaying) throws Exception {
        this.nowPlaying = nowPlaying;
        // The controller's binder to its session is this app's side.
        Class<?> binder = Class.forName("android.media.session.ISessionController");
        Field field = MediaController.class.getDeclaredField("mSessionBinder");
        field.setAccessible(true);
        field.set(session, Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("playFromSearch")) {
            String query = (String) args[1];
            searches.add(query);
            for (Map.Entry<String, String> song : songs.entrySet()) {
                if (query.contains(song.getKey())) {
                    nowPlaying.accept(new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_TITLE, song.getKey())
                            .putString(MediaMetadata.METADATA_KEY_ARTIST, song.getValue()).build());
                    break;
                }
            }
        }
        return null;
    }
}
