package panel;

import android.content.Context;
import android.widget.FrameLayout;

import app.layout.editor.ActionClickListener;
import app.media.MediaLibrary;
import ui.UiFactory;

/**
 * The media tile of a desktop slot (tool "media"); a tap opens the music app.
 */
public final class MediaTile extends FrameLayout {
    public MediaTile(Context context, MediaLibrary library) {
        super(context);
        addView(UiFactory.text(context, "音乐：点这里打开播放器", 15.0F, UiFactory.textPrimary));
        // The whole frame takes the tap, not only the text inside it.
        setOnClickListener(new ActionClickListener(2, this, library));
    }
}
