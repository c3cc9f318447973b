package base;

import android.app.Activity;

/** Stand-in for the UI engine's activity. */
public class BaseActivity extends Activity {
}
