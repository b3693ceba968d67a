package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves: only
 * what the demo calls, handed on to the framework Activity.
 */
public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
