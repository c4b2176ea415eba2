package com.talrania.android.utils.ui.view.v4;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;

import com.talrania.android.utils.contacts.ContactSelectorView;

/**
 * {@link ContactSelectorView} that starts activities for a result through a {@link Fragment}
 * when one is set.
 */
public class ExtendedContactTextListView extends ContactSelectorView {

    private Fragment fragment = null;
    
    public ExtendedContactTextListView(final Context context) {
        super(context);
    }

    public ExtendedContactTextListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void startForResult(final Intent intent, final int code) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, code);
        } else {
            super.startForResult(intent, code);
        }
    }

    @Override
    public void clearAll() {
        fragment = null;
        super.clearAll();
    }

    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Sets a {@link Fragment} to call if this object should start an activity used to get 
     * a result that should be returned to this {@code Fragment}
     * 
     * @param fragment the fragment to use, or {@code null}
     */
    public void setFragment(final Fragment fragment) {
        this.fragment = fragment;
    }

}
