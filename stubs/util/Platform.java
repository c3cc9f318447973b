package util;

import app.audio2.Util;

/** Stand-in for a platform helper: the running SDK level, as app.audio2.Util.sdkVersion. */
public final class Platform {
    public static final int apiLevel = Util.sdkVersion;

    private Platform() {
    }
}
