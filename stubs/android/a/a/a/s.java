// Stands in for the old Android support library's FragmentManager under its obfuscated name and member names (its
// real name, android.support.v4.app.FragmentManager, is the superclass). Each call goes to the activity's framework
// android.app.FragmentManager, which holds the framework fragments behind the app's n fragments.
package android.a.a.a;

import android.app.FragmentManager;

public class s extends android.support.v4.app.FragmentManager {

    final FragmentManager fm;

    s(FragmentManager fm) {
        this.fm = fm;
    }

    /** enableDebugLogging */
    public static void a(boolean enabled) {
        FragmentManager.enableDebugLogging(enabled);
    }

    /** beginTransaction */
    public x a() {
        return new x(fm.beginTransaction());
    }

    /** findFragmentById */
    public n a(int id) {
        return n.owner(fm.findFragmentById(id));
    }

    @Override
    public n findFragmentById(int id) {
        return a(id);
    }

    /** findFragmentByTag */
    public n a(String tag) {
        return n.owner(fm.findFragmentByTag(tag));
    }

    /** popBackStack */
    public void b() {
        fm.popBackStack();
    }

    /** executePendingTransactions */
    public boolean c() {
        return fm.executePendingTransactions();
    }

    /** popBackStackImmediate */
    public boolean d() {
        return fm.popBackStackImmediate();
    }

    /** popBackStackImmediate(name, flags) */
    public boolean a(String name, int flags) {
        return fm.popBackStackImmediate(name, flags);
    }

    /** popBackStackImmediate(id, flags) */
    public boolean a(int id, int flags) {
        return fm.popBackStackImmediate(id, flags);
    }

    /** popBackStack(id, flags) */
    public void b(int id, int flags) {
        fm.popBackStack(id, flags);
    }

    /** getBackStackEntryCount */
    public int e() {
        return fm.getBackStackEntryCount();
    }

    /** getBackStackEntryAt */
    public Entry b(int index) {
        return new Entry(fm.getBackStackEntryAt(index));
    }

    /** A back stack entry (FragmentManager.BackStackEntry). */
    public static class Entry {
        private final FragmentManager.BackStackEntry entry;

        Entry(FragmentManager.BackStackEntry entry) {
            this.entry = entry;
        }

        /** getId */
        public int a() {
            return entry.getId();
        }

        /** getName */
        public String e() {
            return entry.getName();
        }
    }
}
