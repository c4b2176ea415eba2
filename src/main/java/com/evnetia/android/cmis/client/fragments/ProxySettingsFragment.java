/*
 * Shows the proxy settings screen from an XML preference resource and keeps each entry's summary
 * in step with the stored value. onCreateView loads the resource once, and
 * addPreferencesFromResource then removes the hidden category, fills in the initial checkbox state
 * and summaries, and attaches a password listener. The password is read from and written to the
 * session object, not shared preferences, and its summary is masked. setupViews registers this
 * fragment for shared-preference changes and onStop unregisters it; between those calls
 * onSharedPreferenceChanged refreshes whichever entry changed.
 */
package com.evnetia.android.cmis.client.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.ui.activities.dialog.PreferenceScreenFragment.PreferenceListAdapter;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;

import java.lang.reflect.InvocationTargetException;

public class ProxySettingsFragment extends BaseContextView implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public ProxySettingsFragment() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
	{
		super(CmisClientApp.getInstance(), true);
	}

	/**
	 * Removes the category from the root screen so its entries are not listed; if either lookup
	 * returns null, nothing is removed.
	 */
	private void hideInvisibleCategory()
	{
		PreferenceScreen ps = (PreferenceScreen)findPreference("preference_screen_root");
		PreferenceCategory cat = (PreferenceCategory)findPreference("settings_cat_invisible");
		if(ps != null && cat != null)
			ps.removePreference(cat);
	}

	/**
	 * Always returns true; callers ignore the result.
	 */
	private boolean setCheckBoxState(CheckBoxPreference cb, boolean checkedState)
	{
		cb.setChecked(checkedState);
		return true;
	}

	/**
	 * Non-secret values are shown as-is, so an unset value leaves a null summary.
	 */
	private boolean setTextPreferenceSummary(EditTextPreference tp, String value, boolean secret)
	{
		String summary = value;
		if(secret)
			summary = StringUtils.repeat("\u2022", !StringUtils.isNullOrEmpty(value) ? value.length() : 0).toString();
		tp.setSummary(summary);
		return true;
	}

	@Override
	public void setupViews()
	{
		// Registering here pairs with the unregister in onStop, so changes are only handled
		// between the two.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		setHomeEnabled(true);
		setDrawerIndicator(false);
		setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
		// The title is the app name when the default service is active, otherwise the session's
		// cloud service name.
		if(CloudServiceFragment.isDefaultServiceActive())
			setTitleRes(ResourceIds.StringResources.StrAppName);
		else
			setTitle(getClientApp().getSession().getCloudServiceName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The resource is loaded only while no screen exists yet, so re-creating the view does not
		// add the entries twice; any exception is ignored and the layout is still inflated.
		if(preferenceScreen ==  null)
		{
			try
			{
				addPreferencesFromResource(getActivity(), ResourceIds.XmlResources.proxy_preferences);
			}
			catch(Exception e)
			{
			}
		}
		View rootView = inflater.inflate(ResourceIds.LayoutResources.fragment_preferences, container, false);
		TextView tvTitle = (TextView)rootView.findViewById(ResourceIds.ViewIdResources.tv_title);
		if(tvTitle != null)
		{
			tvTitle.setText(ResourceIds.StringResources.StrAppName);
		}
		return rootView;
	}

	@Override
	public void addPreferencesFromResource(final Context context, int preferencesResId) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// The super call must run first: every findPreference below depends on the loaded screen
		// and returns null otherwise.
		super.addPreferencesFromResource(context, preferencesResId);
		hideInvisibleCategory();
		CheckBoxPreference preference_cb_proxy_enabled = (CheckBoxPreference)findPreference("preference_cb_proxy_enabled");
		EditTextPreference preference_str_proxy_url = (EditTextPreference)findPreference("preference_str_proxy_url");
		EditTextPreference preference_str_proxy_port = (EditTextPreference)findPreference("preference_str_proxy_port");
		EditTextPreference preference_str_proxy_user = (EditTextPreference)findPreference("preference_str_proxy_user");
		EditTextPreference preference_str_proxy_password = (EditTextPreference)findPreference("preference_str_proxy_password_decrypted");

		// Each entry is filled only if it exists in the resource; the checkbox defaults to
		// unchecked when nothing is stored.
		if(preference_cb_proxy_enabled != null)
			setCheckBoxState(preference_cb_proxy_enabled, preference_cb_proxy_enabled.getSharedPreferences().getBoolean(preference_cb_proxy_enabled.getKey(), false));
		if(preference_str_proxy_url != null)
			setTextPreferenceSummary(preference_str_proxy_url, preference_str_proxy_url.getSharedPreferences().getString(preference_str_proxy_url.getKey(), null), false);
		if(preference_str_proxy_port != null)
			setTextPreferenceSummary(preference_str_proxy_port, preference_str_proxy_port.getSharedPreferences().getString(preference_str_proxy_port.getKey(), null), false);
		if(preference_str_proxy_user != null)
			setTextPreferenceSummary(preference_str_proxy_user, preference_str_proxy_user.getSharedPreferences().getString(preference_str_proxy_user.getKey(), null), false);
		if(preference_str_proxy_password != null)
		{
			// A new password is handed to the session together with the context; returning true
			// also lets the preference accept the value.
			preference_str_proxy_password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					getClientApp().getSession().setProxyPassword(newValue.toString(), context);
					return true;
				}
			});
			// The masked summary is sized from the session's password, not from the
			// shared-preference value.
			setTextPreferenceSummary(preference_str_proxy_password, getClientApp().getSession().getProxyPassword(context), true);
		}

	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id)
	{
		PreferenceListAdapter adapter = (PreferenceListAdapter)listView.getAdapter();
		Preference preference = adapter.getPreferenceAt(position);

		if(preference != null && preference.isEnabled())
		{
			// Before super opens the edit dialog, the password entry's text is set from the
			// session so the dialog shows the current value; super runs afterwards for that
			// reason.
			EditTextPreference preference_str_proxy_password = (EditTextPreference)findPreference("preference_str_proxy_password_decrypted");
			if(preference.getKey().equals(preference_str_proxy_password.getKey()))
			{
				String proxyPassword = getClientApp().getSession().getProxyPassword(getClientApp());
				((EditTextPreference)preference).setText(proxyPassword);
			}
		}
		super.onListItemClick(listView, v, position, id);
	}

	@Override public boolean isCancelable()
	{
		// Cancelling means asking the main activity to remove this fragment; the result of that
		// removal is returned.
		return getMainActivity().removeFragment((android.support.v4.app.Fragment) this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		CheckBoxPreference preference_cb_proxy_enabled = (CheckBoxPreference)findPreference("preference_cb_proxy_enabled");
		EditTextPreference preference_str_proxy_url = (EditTextPreference)findPreference("preference_str_proxy_url");
		EditTextPreference preference_str_proxy_port = (EditTextPreference)findPreference("preference_str_proxy_port");
		EditTextPreference preference_str_proxy_user = (EditTextPreference)findPreference("preference_str_proxy_user");
		EditTextPreference preference_str_proxy_password = (EditTextPreference)findPreference("preference_str_proxy_password_decrypted");
		// Keys are matched with endsWith, and only the first matching branch runs. The password
		// branch tests the shorter key "preference_str_proxy_password" rather than the entry's own
		// key, and it reads the value from the session.
		if(key.endsWith(preference_cb_proxy_enabled.getKey()))
			setCheckBoxState(preference_cb_proxy_enabled, sharedPreferences.getBoolean(preference_cb_proxy_enabled.getKey(), false));
		else if(key.endsWith(preference_str_proxy_url.getKey()))
			setTextPreferenceSummary(preference_str_proxy_url, sharedPreferences.getString(preference_str_proxy_url.getKey(), null), false);
		else if(key.endsWith(preference_str_proxy_port.getKey()))
			setTextPreferenceSummary(preference_str_proxy_port, sharedPreferences.getString(preference_str_proxy_port.getKey(), null), false);
		else if(key.endsWith(preference_str_proxy_user.getKey()))
			setTextPreferenceSummary(preference_str_proxy_user, sharedPreferences.getString(preference_str_proxy_user.getKey(), null), false);
		else if(key.endsWith("preference_str_proxy_password"))
			setTextPreferenceSummary(preference_str_proxy_password, getClientApp().getSession().getProxyPassword(getClientApp()), true);
		// Notifying the adapter redraws the list so the changed summary becomes visible.
		if(getListView().getAdapter() != null)
			((PreferenceListAdapter)getListView().getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onStop()
	{
		// The listener is unregistered before super.onStop, matching the registration in
		// setupViews.
		setReady(false);
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onStop();
	}
}
