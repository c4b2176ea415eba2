/*
 * Static helpers that change an activity's framework ActionBar. Each one looks the bar up through
 * getActionBar and does nothing when the activity or its action bar is null. They cover the icon,
 * title, up navigation, navigation mode, visibility and themed context. setFullscreen works on the
 * window flags and the decor view's system UI visibility instead of the action bar.
 */
package com.talrania.android.utils.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.SpinnerAdapter;

import com.talrania.android.utils.helper.ViewUtils;

public abstract class ActionBarUtils {


    /**
     * Null guard shared by every other helper, so a null activity yields null here instead of
     * throwing.
     */
    public static ActionBar getActionBar(Activity activity){
        return activity != null? activity.getActionBar(): null;
    }

    public static void setIcon(Activity activity, int iconRex){
        ActionBar _ab = getActionBar(activity);
        if (_ab != null){
            _ab.setIcon(iconRex);
        }
    }

    /**
     * Works by mode. List mode needs both an adapter and a listener, hides the title and installs
     * the spinner callbacks. Tabs mode acts only when the bar is not already in tabs mode. Any
     * other mode is set directly and shows the title again.
     */
    public static void setNavigationMode(Activity activity, final int navigationMode, SpinnerAdapter adapter, ActionBar.OnNavigationListener listener){
        ActionBar _ab = getActionBar(activity);
        if (_ab != null) {
            if (navigationMode == ActionBar.NAVIGATION_MODE_LIST){
                // This check runs before any change, so a missing argument throws while the action
                // bar is still untouched.
                if (adapter == null || listener == null){
                    throw new NullPointerException("When setting ActionBar to NAVIGATION_MODE_LIST a SpinnerAdapter and a OnNavigationListener must be provided.");
                }
                _ab.setNavigationMode(navigationMode);

                _ab.setDisplayShowTitleEnabled(false);
                _ab.setListNavigationCallbacks(adapter, listener);

            } else if (navigationMode == ActionBar.NAVIGATION_MODE_TABS){
                // Repeated calls with tabs mode do nothing, so the background is applied once for
                // each switch into tabs mode.
                if (_ab.getNavigationMode() != navigationMode){

                    ViewUtils.applyActionBarBackground(_ab, false);

                    _ab.setNavigationMode(navigationMode);
                    _ab.setDisplayShowTitleEnabled(false);
                }
            } else{
                _ab.setNavigationMode(navigationMode);
                _ab.setDisplayShowTitleEnabled(true);
            }
        }
    }


    public static void setTitle(Activity activity, CharSequence title) {
        ActionBar _ab = getActionBar(activity);
        if (_ab != null) {
            _ab.setTitle(title);
        }
    }

    public static void setHomeAsUp(Activity activity, boolean enabled) {
        ActionBar _ab = getActionBar(activity);
        if (_ab != null) {
            // activate/deactivate left side icon (up/down icon)
            _ab.setDisplayHomeAsUpEnabled(enabled);
            // Only disabling touches the home button; enabling leaves its enabled state as it was.
            if (!enabled) {
                // --> disables left side button to respond to touch events
                _ab.setHomeButtonEnabled(enabled);
            }
        }
    }


    public static String getTitleText(Activity activity){
        ActionBar _ab = getActionBar(activity);
        // With no action bar the result is an empty string; otherwise the CharSequence title
        // becomes a String by concatenation.
        return _ab != null? _ab.getTitle() + "" : "";
    }

    public static void setTitleRes(Activity activity, int titleResource) {
        ActionBar _ab = getActionBar(activity);
        if (_ab != null) {
            _ab.setTitle(titleResource);
        }
    }

    public static void setFullscreen(Activity activity, boolean fullscreen) {
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions;
            if (fullscreen) {
                activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                uiOptions = 0;
            } else {
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                // immersive sticky mode is available from API level 19
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    // On KitKat and later this replaces the value assigned just above rather than
                    // adding to it, and brings in navigation hiding and sticky immersive flags.
                    uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }

            }
            // Runs for both branches, so the true branch resets system UI visibility to 0.
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public static Context getThemedContext(Activity activity) {
        ActionBar _ab = getActionBar(activity);
        // Falls back to the activity itself, which is null when the caller passed null.
        return _ab != null ? _ab.getThemedContext() : activity;
    }

    public static void setActionBarShowing(Activity activity, boolean showing) {
        ActionBar _ab = getActionBar(activity);
        // show or hide is called only when the current state differs from the requested one.
        if (_ab != null && _ab.isShowing() != showing) {
            if (showing) {
                _ab.show();
            } else {
                _ab.hide();
            }
        }
    }
}
