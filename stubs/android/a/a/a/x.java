// Stands in for the old Android support library's FragmentTransaction (android.support.v4.app.FragmentTransaction)
// under the obfuscated member names the app calls. Each call goes to a framework android.app.FragmentTransaction,
// given the framework fragment behind each n.
package android.a.a.a;

import android.app.FragmentTransaction;

public class x {

    private final FragmentTransaction ft;

    x(FragmentTransaction ft) {
        this.ft = ft;
        // the support library runs a transaction's operations in order (the framework reorders them from
        // target SDK 26 on): a removed fragment pauses before the one added after it resumes
        ft.setReorderingAllowed(false);
    }

    /** add(containerViewId, fragment) */
    public x a(int containerViewId, n fragment) {
        ft.add(containerViewId, fragment.host);
        return this;
    }

    /** add(containerViewId, fragment, tag) */
    public x a(int containerViewId, n fragment, String tag) {
        ft.add(containerViewId, fragment.host, tag);
        return this;
    }

    /** remove */
    public x a(n fragment) {
        ft.remove(fragment.host);
        return this;
    }

    /** hide */
    public x b(n fragment) {
        ft.hide(fragment.host);
        return this;
    }

    /** setCustomAnimations(enter, exit) */
    public x a(int enter, int exit) {
        ft.setCustomAnimations(enter, exit);
        return this;
    }

    /** setCustomAnimations(enter, exit, popEnter, popExit) */
    public x a(int enter, int exit, int popEnter, int popExit) {
        ft.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }

    /** addToBackStack */
    public x a(String name) {
        ft.addToBackStack(name);
        return this;
    }

    /** disallowAddToBackStack */
    public x b() {
        ft.disallowAddToBackStack();
        return this;
    }

    /** commit */
    public int c() {
        return ft.commit();
    }
}
