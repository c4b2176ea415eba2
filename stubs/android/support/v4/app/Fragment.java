// Stands in for the old Android support library's Fragment (android.support.v4.app.Fragment). The work is done by a
// framework android.app.Fragment, the host below, which the activity's real FragmentManager attaches, shows and
// drives through its lifecycle. Each framework callback goes to the method of the same name here, whose default runs
// the framework's own; so an app class overriding it gets the call. (The framework class cannot be extended
// directly: the app overrides getArguments(), which it makes final.)
// Three members keep their obfuscated names, as the app overrides and calls them:
// - onResume and onPause go on to v() and w(), whose defaults run the framework's own. The app overrides both names,
//   and FragmentStackActivity pauses and resumes a reused fragment by calling w() and v() alone, which passes over
//   the app's onPause() and onResume(); under one name each, that call would run them too.
// - x_() is getContext: the app's BaseFragment and BaseListFragment declare a getContext() of their own (a themed
//   context), which under the real name would override this one and hand their callers another context.
package android.support.v4.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class Fragment implements ComponentCallbacks, View.OnCreateContextMenuListener {

    /** A framework fragment that hands its callbacks to an owner; up() makes the next callback run the framework's own. */
    interface Host {
        void bind(Fragment owner);

        void up();
    }

    final android.app.Fragment host;

    public Fragment() {
        host = createHost();
        ((Host) host).bind(this);
    }

    android.app.Fragment createHost() {
        return new H();
    }

    /** The host, set to run its framework callback on the next call. */
    android.app.Fragment up() {
        ((Host) host).up();
        return host;
    }

    /**
     * The app hands the transactions view animations (res/anim), as the support library ran them; the framework
     * only inflates animators. Such an animation is run on the fragment's view, and the framework waits as long.
     */
    static Animator viewAnimation(android.app.Fragment fragment, int anim) {
        if (anim == 0 || !"anim".equals(fragment.getResources().getResourceTypeName(anim))) {
            return null;
        }
        Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), anim);
        if (fragment.getView() != null) {
            fragment.getView().startAnimation(animation);
        }
        return ValueAnimator.ofFloat(0f, 1f).setDuration(animation.getDuration());
    }

    static Fragment owner(android.app.Fragment fragment) {
        if (fragment instanceof H) return ((H) fragment).owner;
        if (fragment instanceof ListFragment.H) return ((ListFragment.H) fragment).owner;
        if (fragment instanceof DialogFragment.H) return ((DialogFragment.H) fragment).owner;
        return null;
    }

    // lifecycle, real name -> framework (onResume and onPause: real name -> obfuscated name -> framework, see the top)

    public void onCreate(Bundle savedInstanceState) { up().onCreate(savedInstanceState); }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return up().onCreateView(inflater, container, savedInstanceState); }

    public void onActivityCreated(Bundle savedInstanceState) { up().onActivityCreated(savedInstanceState); }

    public void onStart() { up().onStart(); }

    public void onResume() { v(); }
    /** onResume, under its obfuscated name (see the top) */
    public void v() { up().onResume(); }

    public void onPause() { w(); }
    /** onPause, under its obfuscated name (see the top) */
    public void w() { up().onPause(); }

    public void onStop() { up().onStop(); }

    public void onDestroyView() { up().onDestroyView(); }

    public void onDestroy() { up().onDestroy(); }

    public void onDetach() { up().onDetach(); }

    public void onSaveInstanceState(Bundle outState) { up().onSaveInstanceState(outState); }

    public boolean onOptionsItemSelected(MenuItem item) { return up().onOptionsItemSelected(item); }

    public void setMenuVisibility(boolean menuVisible) { up().setMenuVisibility(menuVisible); }

    public boolean onContextItemSelected(MenuItem item) { return up().onContextItemSelected(item); }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { up().onActivityResult(requestCode, resultCode, data); }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        up().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { up().onConfigurationChanged(newConfig); }

    @Override
    public void onLowMemory() { up().onLowMemory(); }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { up().onCreateContextMenu(menu, v, menuInfo); }

    // plain calls, real names

    public FragmentActivity getActivity() { return (FragmentActivity) host.getActivity(); }

    public boolean isAdded() { return host.isAdded(); }

    public boolean isVisible() { return host.isVisible(); }

    public boolean isResumed() { return host.isResumed(); }

    public boolean isDetached() { return host.isDetached(); }

    public View getView() { return host.getView(); }

    public Resources getResources() { return host.getResources(); }

    public String getString(int resId) { return host.getString(resId); }

    public void requestPermissions(String[] permissions, int requestCode) { host.requestPermissions(permissions, requestCode); }

    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) { return host.getLayoutInflater(); }

    public boolean shouldShowRequestPermissionRationale(String permission) { return host.shouldShowRequestPermissionRationale(permission); }

    public void startActivity(Intent intent) { host.startActivity(intent); }

    public void startActivityForResult(Intent intent, int requestCode) { host.startActivityForResult(intent, requestCode); }

    public void setArguments(Bundle args) { host.setArguments(args); }

    public Bundle getArguments() { return host.getArguments(); }

    public void setRetainInstance(boolean retain) { host.setRetainInstance(retain); }

    public void setHasOptionsMenu(boolean hasMenu) { host.setHasOptionsMenu(hasMenu); }

    public String getTag() { return host.getTag(); }

    public int getId() { return host.getId(); }

    public void registerForContextMenu(View view) { host.registerForContextMenu(view); }

    /** getContext, under its obfuscated name (see the top) */
    public Context x_() { return host.getContext(); }

    /** The framework fragment behind a plain Fragment. */
    public static class H extends android.app.Fragment implements Host {
        Fragment owner;
        private boolean up;

        public void bind(Fragment owner) { this.owner = owner; }
        public void up() { up = true; }
        private boolean own() { boolean own = !up && owner != null; up = false; return own; }

        @Override public Animator onCreateAnimator(int t, boolean e, int a) { Animator v = viewAnimation(this, a); return v != null ? v : super.onCreateAnimator(t, e, a); }
        @Override public void onCreate(Bundle b) { if (own()) owner.onCreate(b); else super.onCreate(b); }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return own() ? owner.onCreateView(i, c, b) : super.onCreateView(i, c, b); }
        @Override public void onActivityCreated(Bundle b) { if (own()) owner.onActivityCreated(b); else super.onActivityCreated(b); }
        @Override public void onStart() { if (own()) owner.onStart(); else super.onStart(); }
        @Override public void onResume() { if (own()) owner.onResume(); else super.onResume(); }
        @Override public void onPause() { if (own()) owner.onPause(); else super.onPause(); }
        @Override public void onStop() { if (own()) owner.onStop(); else super.onStop(); }
        @Override public void onDestroyView() { if (own()) owner.onDestroyView(); else super.onDestroyView(); }
        @Override public void onDestroy() { if (own()) owner.onDestroy(); else super.onDestroy(); }
        @Override public void onDetach() { if (own()) owner.onDetach(); else super.onDetach(); }
        @Override public void onSaveInstanceState(Bundle b) { if (own()) owner.onSaveInstanceState(b); else super.onSaveInstanceState(b); }
        @Override public boolean onOptionsItemSelected(MenuItem i) { return own() ? owner.onOptionsItemSelected(i) : super.onOptionsItemSelected(i); }
        @Override public boolean onContextItemSelected(MenuItem i) { return own() ? owner.onContextItemSelected(i) : super.onContextItemSelected(i); }
        @Override public void setMenuVisibility(boolean v) { if (own()) owner.setMenuVisibility(v); else super.setMenuVisibility(v); }
        @Override public void onConfigurationChanged(Configuration c) { if (own()) owner.onConfigurationChanged(c); else super.onConfigurationChanged(c); }
        @Override public void onLowMemory() { if (own()) owner.onLowMemory(); else super.onLowMemory(); }
        @Override public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i) { if (own()) owner.onCreateContextMenu(m, v, i); else super.onCreateContextMenu(m, v, i); }
        @Override public void onActivityResult(int r, int c, Intent d) { if (own()) owner.onActivityResult(r, c, d); else super.onActivityResult(r, c, d); }
        @Override public void onRequestPermissionsResult(int r, String[] p, int[] g) { if (own()) owner.onRequestPermissionsResult(r, p, g); else super.onRequestPermissionsResult(r, p, g); }
    }
}
