/*
 * Placeholder screen with no views to set up; it inflates an empty layout and marks itself not
 * ready when paused.
 */
package com.evnetia.android.cmis.client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;

/**
 * The fragment used as place holder.
 */
public class EmptyFragment2 extends BaseFragment {

    @Override
    public void setupViews() {
        // Not implemented
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutResources.fragment_empty, container, false);
    }

    @Override
    public void onPause() {
        setReady(false);
        super.onPause();
    }


}
