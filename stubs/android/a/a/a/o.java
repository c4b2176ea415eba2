// Stands in for the old Android support library's FragmentActivity under its obfuscated name (its real name,
// android.support.v4.app.FragmentActivity, is the superclass): a framework Activity whose fragments are kept by the
// framework's own FragmentManager.
package android.a.a.a;

import android.support.v4.app.FragmentActivity;

public class o extends FragmentActivity {

    /** getSupportFragmentManager */
    public s f_() {
        return new s(getFragmentManager());
    }

    @Override
    public s getSupportFragmentManager() {
        return f_();
    }
}
