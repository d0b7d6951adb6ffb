// Stand-in for the recognition engine app «野菜语音» (cn.wayecai.voice): the binder of its bound
// service answers call 1 with its version and call 2 (the PCM of one sentence) with the text set
// for it.
package apps;

import android.os.Binder;
import android.os.Parcel;

public final class VoiceEngineApp extends Binder {
    public int version = 2;
    /** What the engine "hears" in the next sentence; later ones are heard as nothing. */
    public volatile String nextText = "";
    /** Bytes of audio the last recognise call carried. */
    public volatile int heardBytes;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            reply.writeInt(version);
        } else {
            heardBytes = data.createByteArray().length;
            reply.writeString(nextText);
            nextText = "";
        }
        return true;
    }
}
