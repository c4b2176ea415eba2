// Stands in for the old Android support library's FragmentTransaction (android.support.v4.app.FragmentTransaction).
// Each call goes to a framework android.app.FragmentTransaction, given the framework fragment behind each Fragment.
package android.support.v4.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction ft;

    FragmentTransaction(android.app.FragmentTransaction ft) {
        this.ft = ft;
        // the support library runs a transaction's operations in order (the framework reorders them from
        // target SDK 26 on): a removed fragment pauses before the one added after it resumes
        ft.setReorderingAllowed(false);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        ft.add(containerViewId, fragment.host);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        ft.add(containerViewId, fragment.host, tag);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ft.remove(fragment.host);
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        ft.hide(fragment.host);
        return this;
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        ft.setCustomAnimations(enter, exit);
        return this;
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        ft.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        ft.addToBackStack(name);
        return this;
    }

    public FragmentTransaction disallowAddToBackStack() {
        ft.disallowAddToBackStack();
        return this;
    }

    public int commit() {
        return ft.commit();
    }
}
