package panel;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The control panel's media tile; a tap opens the media library.
 */
public final class MediaTile extends FrameLayout {
    public MediaTile(Context context) {
        super(context);
    }
}
