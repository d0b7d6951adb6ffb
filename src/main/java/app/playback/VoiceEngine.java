package app.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Connection to the recognition engine app «野菜语音». status: below 0 not connected, 1 connected
 * but too old, 0 or 2 and up usable. The engine's service answers call 1 with its version.
 */
public final class VoiceEngine implements ServiceConnection {
    public final Context context;
    public volatile int status = -1;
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
            bound = context.bindService(new Intent("cn.wayecai.voice.RECOGNIZE").setPackage("cn.wayecai.voice"),
                    this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) status = -2;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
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
        Runnable c = callback;
        if (c != null) c.run();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        status = -1;
    }
}
