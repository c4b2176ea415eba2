// Stands in for the old Android support library's Fragment under its real name, where the app holds fragments,
// compares their classes and starts activities through them. The same class under its obfuscated name,
// android.a.a.a.n, extends this one and carries the members.
package android.support.v4.app;

import android.content.Intent;

public abstract class Fragment {

    public abstract void startActivityForResult(Intent intent, int requestCode);
}
