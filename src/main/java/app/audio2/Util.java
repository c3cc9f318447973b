package app.audio2;

import android.os.Build;

/** Facts about the running system. */
public final class Util {
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    private Util() {
    }
}
