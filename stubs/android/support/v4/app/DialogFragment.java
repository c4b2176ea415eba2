// Stands in for the old Android support library's DialogFragment (android.support.v4.app.DialogFragment). The work
// is done by the framework android.app.DialogFragment (the host below), driven by the activity's real
// FragmentManager; see Fragment for how callbacks are handed over.
package android.support.v4.app;

import android.animation.Animator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * This stub offers only dismiss, getDialog, setStyle, show with a FragmentManager, onCreateDialog
 * and the cancel and dismiss callbacks; the support library class also has setCancelable,
 * isCancelable, dismissAllowingStateLoss, getTheme, setShowsDialog, show with a
 * FragmentTransaction and the STYLE_ constants.
 */
public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    @Override
    android.app.Fragment createHost() {
        return new H();
    }

    private android.app.DialogFragment dialog() {
        return (android.app.DialogFragment) host;
    }

    public void dismiss() { dialog().dismiss(); }

    public Dialog getDialog() { return dialog().getDialog(); }

    public void setStyle(int style, int theme) { dialog().setStyle(style, theme); }

    /**
     * Unlike the support class, which adds itself to the given manager, this stub adds the
     * framework fragment behind it to the manager held in manager.fm.
     */
    public void show(FragmentManager manager, String tag) { dialog().show(manager.fm, tag); }

    public Dialog onCreateDialog(Bundle savedInstanceState) { return ((android.app.DialogFragment) up()).onCreateDialog(savedInstanceState); }

    @Override
    public void onCancel(DialogInterface dialog) { ((android.app.DialogFragment) up()).onCancel(dialog); }

    @Override
    public void onDismiss(DialogInterface dialog) { ((android.app.DialogFragment) up()).onDismiss(dialog); }

    /** The framework dialog fragment behind a DialogFragment. */
    public static class H extends android.app.DialogFragment implements Host {
        Fragment owner;
        private boolean up;

        public void bind(Fragment owner) { this.owner = owner; }
        public void up() { up = true; }
        private boolean own() { boolean own = !up && owner != null; up = false; return own; }

        @Override public Animator onCreateAnimator(int t, boolean e, int a) { Animator v = Fragment.viewAnimation(this, a); return v != null ? v : super.onCreateAnimator(t, e, a); }
        @Override public void onCreate(Bundle b) { if (own()) owner.onCreate(b); else super.onCreate(b); }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return own() ? owner.onCreateView(i, c, b) : super.onCreateView(i, c, b); }
        // the support library's DialogFragment set its own cancel and dismiss listeners over any the dialog had
        // (once taken by the framework fragment, they are its own again and stay)
        @Override public void onActivityCreated(Bundle b) { if (own()) owner.onActivityCreated(b); else { Dialog d = getDialog(); if (d != null) { try { d.setOnCancelListener(null); d.setOnDismissListener(null); } catch (IllegalStateException taken) { } } super.onActivityCreated(b); } }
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
        @Override public Dialog onCreateDialog(Bundle b) { return own() ? ((DialogFragment) owner).onCreateDialog(b) : super.onCreateDialog(b); }
        @Override public void onCancel(DialogInterface d) { if (own()) ((DialogFragment) owner).onCancel(d); else super.onCancel(d); }
        @Override public void onDismiss(DialogInterface d) { if (own()) ((DialogFragment) owner).onDismiss(d); else super.onDismiss(d); }
    }
}
