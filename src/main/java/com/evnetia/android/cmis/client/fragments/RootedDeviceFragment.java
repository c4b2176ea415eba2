/*
 * Shown in place of normal content: it configures the action bar, updates configuration storage,
 * resets the session, and displays a message built from a string template and the app name.
 */
package com.evnetia.android.cmis.client.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrania.android.utils.helper.ViewUtils;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.ResourceIds;

import java.text.MessageFormat;

public class RootedDeviceFragment extends BaseFragment {
	@Override
	public void setupViews() {
		setHomeEnabled(true);
		setDrawerIndicator(true);
		setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
		setTitleRes(ResourceIds.StringResources.StrAppName);
		// Storage is updated and the session, when present, is reset each time the views are set
		// up.
		getClientApp().getConfig().updateStorage(null, false, true);
		AppSettings session = getClientApp().getSession();
		if(session != null) {
			session.reset();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(ResourceIds.LayoutResources.fragment_rooted_device, container, false);

		String template = getString(ResourceIds.StringResources.StrRootedDevice);
		// MessageFormat fills placeholder {0} in the template with the app name; for example "{0}
		// cannot run here" with name "App" gives "App cannot run here".
		String message = MessageFormat.format(template, getClientApp().getAppName());

		TextView tvEmpty = (TextView)rootView.findViewById(ResourceIds.ViewIdResources.tv_empty);
		ViewUtils.setTextSafe(tvEmpty, message);
		return rootView;
	}

	@Override
	public void onStop() {
		setReady(false);
		super.onStop();
	}
}
