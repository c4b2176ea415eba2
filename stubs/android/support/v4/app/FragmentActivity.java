// Stands in for the old Android support library's FragmentActivity under its real name. The same class under its
// obfuscated name, android.a.a.a.o, extends this one and gives the fragment manager.
package android.support.v4.app;

import android.app.Activity;

public abstract class FragmentActivity extends Activity {

    public abstract FragmentManager getSupportFragmentManager();

    /** Back pops the fragment back stack first; only an empty one leaves the activity. */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().isStateSaved() || !getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
