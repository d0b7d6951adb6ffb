package core;

/**
 * What the server says about this installed build: "ok", "blocked_build", "unofficial_build",
 * "update_required" or "must_change_password". Anything but "ok" keeps membership off.
 */
public final class BuildStatus {
    /**
     * Compared to "ok" exactly, so case matters.
     */
    public final String code;

    public BuildStatus(String code) {
        this.code = code;
    }
}
