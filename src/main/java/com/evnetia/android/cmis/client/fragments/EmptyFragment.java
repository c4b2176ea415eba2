/*
 * Shows a placeholder layout with its logo hidden.
 */
package com.evnetia.android.cmis.client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrania.android.utils.helper.ViewUtils;
import com.evnetia.android.cmis.client.ResourceIds;

public class EmptyFragment extends BaseFragment {
	@Override
	public void setupViews() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching it to the container, as a fragment's view must
		// be.
		View view = inflater.inflate(ResourceIds.LayoutResources.fragment_empty, container, false);

        final View logo = view.findViewById(ResourceIds.ViewIdResources.iv_logo);
		ViewUtils.setVisibleOrGone(logo, false);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null bundle is replaced so the put below cannot fail, although the replacement only
		// reaches the superclass call.
		if (outState == null) {
			outState = new Bundle();
		}
		// WORKAROUND for BUG 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		setReady(false);
		super.onPause();
	}
}
