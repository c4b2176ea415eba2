// Stands in for the old Android support library's ActionBarDrawerToggle (android.support.v4.app.ActionBarDrawerToggle)
// under the obfuscated names the app calls and overrides: it ties the framework ActionBar's home button to the
// drawer layout (android.a.a.h.b_2) and follows the drawer's open state.
package android.a.a.a;

import android.a.a.h.b_2;
import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class a_2 implements b_2.f {

    private final Activity activity;
    private final b_2 drawerLayout;
    private final int drawerImageRes;
    private final int openDescRes;
    private final int closeDescRes;
    private boolean indicatorEnabled = true;

    public a_2(Activity activity, b_2 drawerLayout, int drawerImageRes, int openDrawerContentDescRes,
               int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImageRes = drawerImageRes;
        this.openDescRes = openDrawerContentDescRes;
        this.closeDescRes = closeDrawerContentDescRes;
    }

    /** setDrawerIndicatorEnabled */
    public void a(boolean enabled) {
        indicatorEnabled = enabled;
        a();
    }

    /** syncState: the home button shows the drawer image and says what pressing it does */
    public void a() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(indicatorEnabled ? drawerImageRes : 0);
            actionBar.setHomeActionContentDescription(drawerLayout.g(Gravity.START) ? closeDescRes : openDescRes);
        }
    }

    /** onConfigurationChanged */
    public void a(Configuration newConfig) {
        a();
    }

    /** onOptionsItemSelected: the home button opens or closes the drawer */
    public boolean a(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home && indicatorEnabled) {
            drawerLayout.setDrawerOpen(Gravity.START, !drawerLayout.g(Gravity.START));
            return true;
        }
        return false;
    }

    /** onDrawerOpened */
    @Override
    public void a(View drawerView) {
        a();
        activity.invalidateOptionsMenu();
    }

    /** onDrawerClosed */
    @Override
    public void b(View drawerView) {
        a();
        activity.invalidateOptionsMenu();
    }

    /** onDrawerSlide */
    @Override
    public void a(View drawerView, float slideOffset) {
    }

    /** onDrawerStateChanged */
    @Override
    public void a(int newState) {
    }
}
