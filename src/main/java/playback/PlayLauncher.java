package playback;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import core.Server;

/**
 * Starts playing a request on its target.
 */
public final class PlayLauncher {
    private PlayLauncher() {
    }

    /**
     * The item is a video on the app's server; the car's video player plays it on the screen whose
     * display id is the target. The token rides in the link because the player cannot send headers.
     */
    public static void launch(Context context, String token, PlayRequest request) {
        // The id is encoded so that slashes or spaces stay inside one path segment.
        Uri.Builder uri = Uri.parse(Server.baseUrl + "/play/" + Uri.encode(request.itemId)).buildUpon();
        // With a null token, the link has no token parameter.
        if (token != null) uri.appendQueryParameter("token", token);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri.build(), "video/*")
                .putExtra(Intent.EXTRA_TITLE, request.title).putExtra("autoPlay", request.autoPlay)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptions options = ActivityOptions.makeBasic();
        // targetId must be a decimal display id, because parseInt throws on anything else. With
        // null, no display is set.
        if (request.targetId != null) options.setLaunchDisplayId(Integer.parseInt(request.targetId));
        try {
            context.startActivity(intent, options.toBundle());
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "车机上没有能放视频的软件", Toast.LENGTH_SHORT).show();
        }
    }
}
