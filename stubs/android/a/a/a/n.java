// Stands in for the old Android support library's Fragment under its obfuscated name (its real name,
// android.support.v4.app.Fragment, is the superclass); the app names its members both under their real names and
// under obfuscated ones. The work is done by a framework android.app.Fragment, the host below, which the activity's
// real FragmentManager attaches, shows and drives through its lifecycle. Each framework callback goes to the
// real-named method here, whose default goes on to the obfuscated one, whose default runs the framework's own; so an
// app class overriding either name gets the call. (The framework class cannot be extended directly: the app
// overrides getArguments(), which it makes final.)
package android.a.a.a;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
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

public class n extends android.support.v4.app.Fragment implements ComponentCallbacks, View.OnCreateContextMenuListener {

    /** A framework fragment that hands its callbacks to an owner; up() makes the next callback run the framework's own. */
    interface Host {
        void bind(n owner);

        void up();
    }

    final Fragment host;

    public n() {
        host = createHost();
        ((Host) host).bind(this);
    }

    Fragment createHost() {
        return new H();
    }

    /** The host, set to run its framework callback on the next call. */
    Fragment up() {
        ((Host) host).up();
        return host;
    }

    /**
     * The app hands the transactions view animations (res/anim), as the support library ran them; the framework
     * only inflates animators. Such an animation is run on the fragment's view, and the framework waits as long.
     */
    static Animator viewAnimation(Fragment fragment, int anim) {
        if (anim == 0 || !"anim".equals(fragment.getResources().getResourceTypeName(anim))) {
            return null;
        }
        Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), anim);
        if (fragment.getView() != null) {
            fragment.getView().startAnimation(animation);
        }
        return ValueAnimator.ofFloat(0f, 1f).setDuration(animation.getDuration());
    }

    static n owner(Fragment fragment) {
        if (fragment instanceof H) return ((H) fragment).owner;
        if (fragment instanceof z.H) return ((z.H) fragment).owner;
        if (fragment instanceof m.H) return ((m.H) fragment).owner;
        return null;
    }

    // lifecycle, real name -> obfuscated name -> framework

    public void onCreate(Bundle savedInstanceState) { a(savedInstanceState); }
    public void a(Bundle savedInstanceState) { up().onCreate(savedInstanceState); }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return a(inflater, container, savedInstanceState); }
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return up().onCreateView(inflater, container, savedInstanceState); }

    public void onActivityCreated(Bundle savedInstanceState) { d(savedInstanceState); }
    public void d(Bundle savedInstanceState) { up().onActivityCreated(savedInstanceState); }

    public void onStart() { Z(); }
    public void Z() { up().onStart(); }

    public void onResume() { v(); }
    public void v() { up().onResume(); }

    public void onPause() { w(); }
    public void w() { up().onPause(); }

    public void onStop() { u_(); }
    public void u_() { up().onStop(); }

    public void onDestroyView() { v_(); }
    public void v_() { up().onDestroyView(); }

    public void onDestroy() { x(); }
    public void x() { up().onDestroy(); }

    public void onDetach() { t_(); }
    public void t_() { up().onDetach(); }

    public void onSaveInstanceState(Bundle outState) { e(outState); }
    public void e(Bundle outState) { up().onSaveInstanceState(outState); }

    public boolean onOptionsItemSelected(MenuItem item) { return a(item); }
    public boolean a(MenuItem item) { return up().onOptionsItemSelected(item); }

    /** setMenuVisibility */
    public void setMenuVisibility(boolean menuVisible) { e(menuVisible); }
    public void e(boolean menuVisible) { up().setMenuVisibility(menuVisible); }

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

    public o getActivity() { return (o) host.getActivity(); }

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

    @Override
    public void startActivityForResult(Intent intent, int requestCode) { host.startActivityForResult(intent, requestCode); }

    public void setArguments(Bundle args) { host.setArguments(args); }

    public Bundle getArguments() { return host.getArguments(); }

    // plain calls, obfuscated names

    /** getActivity */
    public o m() { return getActivity(); }

    /** getContext */
    public Context x_() { return host.getContext(); }

    /** setRetainInstance */
    public void b(boolean retain) { host.setRetainInstance(retain); }

    /** setHasOptionsMenu */
    public void d(boolean hasMenu) { host.setHasOptionsMenu(hasMenu); }

    /** setArguments */
    public void g(Bundle args) { setArguments(args); }

    /** getArguments */
    public Bundle w_() { return getArguments(); }

    /** getArguments, as named in another place */
    public Bundle ae() { return getArguments(); }

    /** getTag */
    public String j() { return host.getTag(); }

    /** getId */
    public int B_() { return host.getId(); }

    /** isAdded */
    public boolean s() { return isAdded(); }

    /** isResumed */
    public boolean r() { return isResumed(); }

    /** registerForContextMenu */
    public void a(View view) { host.registerForContextMenu(view); }

    /** The framework fragment behind a plain n. */
    public static class H extends Fragment implements Host {
        n owner;
        private boolean up;

        public void bind(n owner) { this.owner = owner; }
        public void up() { up = true; }
        private boolean own() { boolean own = !up && owner != null; up = false; return own; }

        @Override public Animator onCreateAnimator(int t, boolean e, int a) { Animator v = n.viewAnimation(this, a); return v != null ? v : super.onCreateAnimator(t, e, a); }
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
