// Stands in for the old Android support library's FragmentActivity under its real name. The same class under its
// obfuscated name, android.a.a.a.o, extends this one and gives the fragment manager.
package android.support.v4.app;

import android.app.Activity;

public abstract class FragmentActivity extends Activity {

    public abstract FragmentManager getSupportFragmentManager();
}
