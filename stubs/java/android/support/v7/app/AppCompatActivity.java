// Replacement for the Android support library's AppCompatActivity (not on a reachable registry):
// the framework Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the real class, this adds no AppCompat delegate or theme support.
 */
public class AppCompatActivity extends Activity {
}
