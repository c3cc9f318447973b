package font;

import android.graphics.Typeface;

/** Stand-in for a font loader's callback. */
public interface TypefaceCallback {
    void onTypeface(Typeface typeface);
}
