// Stands in for the old Android support library's ListFragment (android.support.v4.app.ListFragment). The work is
// done by the framework android.app.ListFragment (the host below), driven by the activity's real FragmentManager;
// see Fragment for how callbacks are handed over.
package android.support.v4.app;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {

    @Override
    android.app.Fragment createHost() {
        return new H();
    }

    private android.app.ListFragment list() {
        return (android.app.ListFragment) host;
    }

    public ListView getListView() { return list().getListView(); }

    public ListAdapter getListAdapter() { return list().getListAdapter(); }

    public void setListAdapter(ListAdapter adapter) { list().setListAdapter(adapter); }

    public void onListItemClick(ListView l, View v, int position, long id) { ((android.app.ListFragment) up()).onListItemClick(l, v, position, id); }

    /** The framework list fragment behind a ListFragment. */
    public static class H extends android.app.ListFragment implements Host {
        Fragment owner;
        private boolean up;

        public void bind(Fragment owner) { this.owner = owner; }
        public void up() { up = true; }
        private boolean own() { boolean own = !up && owner != null; up = false; return own; }

        @Override public Animator onCreateAnimator(int t, boolean e, int a) { Animator v = Fragment.viewAnimation(this, a); return v != null ? v : super.onCreateAnimator(t, e, a); }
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
        @Override public void onListItemClick(ListView l, View v, int p, long id) { if (own()) ((ListFragment) owner).onListItemClick(l, v, p, id); else super.onListItemClick(l, v, p, id); }
    }
}
