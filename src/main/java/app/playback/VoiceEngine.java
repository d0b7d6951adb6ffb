package app.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tasks.ApiException;

/**
 * Connection to the recognition engine app «野菜语音». status: below 0 not connected, 1 connected
 * but too old, 0 or 2 and up usable. The engine's service answers call 1 with its version and
 * call 2 (16 kHz mono 16-bit PCM) with the text it heard.
 */
public final class VoiceEngine implements ServiceConnection {
    public final Context context;
    /**
     * -1 until the first version reply arrives; -2 after a refused bind, -3 when the version call
     * failed.
     */
    public volatile int status = -1;
    public volatile IBinder binder;
    /** Recognition calls go to the engine one at a time on the daemon "voice-nudge" thread. */
    public final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    private volatile Runnable callback;

    public VoiceEngine(Context context) {
        this.context = context;
    }

    public static boolean hasPackage(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Connects; the callback (may be null) runs once connected. A refused bind only sets status,
    // which the caller reads right after.
    public void register(Runnable callback) {
        this.callback = callback;
        boolean bound;
        try {
            // The intent names the engine's package, because binding a service needs an explicit
            // target.
            bound = context.bindService(new Intent("cn.wayecai.voice.RECOGNIZE").setPackage("cn.wayecai.voice"),
                    this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) status = -2;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        // Parcels come from a shared pool, so both are recycled in finally even when the call
        // throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            service.transact(1, data, reply, 0);
            status = reply.readInt();
        } catch (RemoteException e) {
            status = -3;
        } finally {
            data.recycle();
            reply.recycle();
        }
        // Read once, since a register() call meanwhile may swap the callback.
        Runnable c = callback;
        if (c != null) c.run();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Until the system connects again, recognize() refuses with an ApiException.
        binder = null;
        status = -1;
    }

    // Blocks while the engine listens to the audio; "" when it heard nothing.
    public String recognize(byte[] pcm) throws Exception {
        // Local copy, so a disconnect between the check and the call cannot null it.
        IBinder b = binder;
        if (b == null) throw new ApiException("没连上「野菜语音」");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeByteArray(pcm);
            // Flag 0 waits for the reply, so the calling thread blocks; that is what worker is
            // for.
            b.transact(2, data, reply, 0);
            String text = reply.readString();
            return text == null ? "" : text;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
