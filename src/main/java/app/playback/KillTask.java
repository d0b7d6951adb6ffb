package app.playback;

import floatmap.FloatMapManager;

// Steps after killing an app; kind 4: start the killed map app again (a, the manager; b, the package).
public final class KillTask implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public KillTask(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                FloatMapManager manager = (FloatMapManager) a;
                String pkg = (String) b;
                // Cleared even when the app is not restarted.
                manager.launched = false;
                // Hiding a cell kills its app too; only an app that still has a card is restarted.
                if (pkg.equals(manager.currentPackage) && manager.view != null) {
                    manager.wakeApp(pkg);
                }
                break;
            }
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
