/*
 * Abstract base for layout-driven activities built on HandlerActivity. onCreate applies the
 * application theme before the framework's own creation, sets the subclass's layout and installs a
 * DefaultActionHandler. Options menu creation, preparation and item selection are then delegated
 * to that handler, and onDestroy releases it. The ActivityActions defaults report no confirm
 * action, hidden controls and label 0. Home and back both end the activity with RESULT_CANCELED.
 * onResume copies an offline flag from the intent into offlineMode for subclasses.
 */
package com.talrania.android.utils.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SpinnerAdapter;

import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.activities.dialog.HandlerActivity;
import com.talrania.android.utils.ui.menu.ActionHandler;
import com.talrania.android.utils.ui.menu.DefaultActionHandler;

public abstract class BaseActivity extends HandlerActivity implements ActivityActions {

    protected static final Log2 logger = Log2
            .getLogger(BaseActivity.class);

    /**
     * Owned by this activity: replacing it through setOptionsMenuHandler releases the previous
     * handler first.
     */
    private ActionHandler optionsMenuHandler = null;

    protected boolean offlineMode = false;


    public void setNavigationMode(final int navigationMode, SpinnerAdapter adapter, ActionBar.OnNavigationListener listener){
        ActionBarUtils.setNavigationMode(this, navigationMode, adapter, listener);
    }

    /**
     * An existing handler is released and replaced, even by null. With no current handler, a null
     * argument does nothing and a non-null one is simply stored.
     */
    protected void setOptionsMenuHandler(ActionHandler optionsMenuHandler) {
        if (null != getOptionsMenuHandler()) {
            getOptionsMenuHandler().release();
        } else if (null == optionsMenuHandler) {
            return;
        }
        this.optionsMenuHandler = optionsMenuHandler;
    }

    public void setHomeAsUpEnabled(boolean homeEnabled) {
        ActionBarUtils.setHomeAsUp(this, homeEnabled);
    }

    public void setTitleResource(int titleRessource) {
        ActionBarUtils.setTitleRes(this, titleRessource);
    }

    /**
     * Passed to setContentView in onCreate, so subclasses must return a valid layout id.
     */
    protected abstract int getLayoutResId();

    @Override
    public int getUploadLabel() {
        return 0;
    }

    @Override
    public int getCancelLabel() {
        return 0;
    }


    @Override
    public boolean hasConfirmAction() {
        return false;
    }

    @Override
    public boolean isUploadVisible() {
        return false;
    }

    @Override
    public boolean isCancelVisible() {
        return false;
    }

    @Override
    public boolean isHomeVisible() {
        return false;
    }

    @Override
    public void confirmSelection() {
        // do nothing
    }

    @Override
    public void cancelSelection() {
        // do nothing
    }

    protected Handler getHandler2(){
        return getHandler();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application's theme is applied before super.onCreate runs.
        getApp().applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // Installed after the content view is set, so the handler is already in place when the
        // framework asks for the options menu.
        setOptionsMenuHandler(new DefaultActionHandler(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // With no handler, returning false keeps the options menu from being shown.
        if (getOptionsMenuHandler() != null) {
            return getOptionsMenuHandler().onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Passing null releases the current handler and clears the field before the framework
        // teardown.
        setOptionsMenuHandler(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // ensure new intent is here
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        if (getOptionsMenuHandler() != null) {
            // The handler gets the first chance; the home item falls back to back navigation only
            // if the handler declines it.
            isHandled = getOptionsMenuHandler().onOptionsItemSelected(item);
        }
        if (!isHandled) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // do the back navigation properly
                    onBackPressed();
                    isHandled = true;
                    break;
            }
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getOptionsMenuHandler() != null) {
            return getOptionsMenuHandler().onPrepareOptionsMenu(menu);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // handle intent extras
        final Intent intent = getIntent();
        if (null != intent) {
            // The extra is read only when it is present, so a value set earlier survives an intent
            // that lacks it.
            if (intent.hasExtra("MainActivityTestAutomaticOfflineMode")) {
                offlineMode = intent.getBooleanExtra(
                        "MainActivityTestAutomaticOfflineMode", false);
            }
        }
    }

    public ActionHandler getOptionsMenuHandler() {
        return optionsMenuHandler;
    }
	
}
