/*
 * Shows a preference hierarchy in a ListFragment. It builds its own PreferenceManager through a
 * hidden constructor and inflates XML through the hidden inflateFromResource method, both reached
 * by reflection. PreferenceListAdapter flattens the current group into a list of rows, and
 * openGroup replaces that list with a nested group's children. A row click first asks the
 * preference's click listener, and otherwise opens a group or calls the preference's own onClick
 * by reflection. The adapter is built once in onActivityCreated from the screen loaded so far and
 * is torn down in onDestroy.
 */
package com.talrania.android.utils.ui.activities.dialog;

import android.support.v4.app.ListFragment;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.helper.ViewUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Stack;

/**
 * The lint suppression is needed because the only constructor takes arguments, so the system
 * cannot recreate this fragment from its class alone.
 */
@SuppressLint("ValidFragment")
public class PreferenceScreenFragment extends ListFragment {

	/**
	 * Maps a preference class's hashCode to its onClick method so the superclass search runs once
	 * per class.
	 */
	protected final SparseArray<Method> methodCache = new SparseArray<>(5);

	protected PreferenceManager preferenceManager;
	protected PreferenceScreen preferenceScreen = null;
	private boolean screenBuilt = false;
	private boolean useViewAdapter;

	/**
	 * Reflection failures propagate to the caller; useViewAdapter decides whether rows use the
	 * preferences' own views or this fragment's layouts.
	 */
	public PreferenceScreenFragment(Context context, boolean useViewAdapter) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Constructor<PreferenceManager> preferenceManagerConstructor = PreferenceManager.class.getDeclaredConstructor(Context.class);
		preferenceManagerConstructor.setAccessible(true);
		preferenceManager = preferenceManagerConstructor.newInstance(context);
		this.useViewAdapter = useViewAdapter;
	}


	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	/**
	 * Once the adapter exists, only the rows of the currently open group are searched; before
	 * that, the whole loaded screen is searched.
	 */
	public Preference findPreference(CharSequence key) {
		if (getListAdapter() != null) {
			return ((PreferenceListAdapter) getListAdapter()).findPreferenceByKey(key);
		} else if (preferenceScreen != null) {
			return preferenceScreen.findPreference(key);
		} else {
			return null;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(ResourceIds.LayoutRes.fragment_preferences, container, false);
	}

	/**
	 * Passing a null root makes the manager create a new screen. If the adapter is already built,
	 * the new screen is opened in it; otherwise onActivityCreated picks it up.
	 */
	public void addPreferencesFromResource(Context context, int preferences) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Method method = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
		method.setAccessible(true);
		preferenceScreen = (PreferenceScreen) method.invoke(preferenceManager, context, preferences, null);
		if (screenBuilt) {
			((PreferenceListAdapter) getListAdapter()).openGroup(preferenceScreen);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Preference preference = ((PreferenceListAdapter) l.getAdapter()).getPreferenceAt(position);
		if (preference != null && preference.isEnabled()) {
			Preference.OnPreferenceClickListener onPreferenceClickListener = preference.getOnPreferenceClickListener();
			// A listener that returns true handles the click completely.
			boolean processed = onPreferenceClickListener != null && onPreferenceClickListener.onPreferenceClick(preference);
			if (!processed) {
				if (preference instanceof PreferenceGroup) {
					((PreferenceListAdapter) l.getAdapter()).openGroup(preference);
				} else {
					// invoke the preference's own onClick handler (e.g. toggling a checkbox) via reflection
					Method method = null;
					try {
						// The cache is looked up by the hashCode of the concrete class, while the
						// search below walks up to the class that declares onClick.
						method = methodCache.get(preference.getClass().hashCode());
						if (method == null) {
							Class<?> clazz = preference.getClass();
							do {
								try {
									method = clazz.getDeclaredMethod("onClick");
									method.setAccessible(true);
									methodCache.put(preference.getClass().hashCode(), method);
									break;
								} catch (NoSuchMethodException ignore) {
									clazz = clazz.getSuperclass();
									if (clazz == null) {
										break;
									}
								}
							} while (true);
						}
						if (method != null) {
							method.invoke(preference);
						}
					} catch (Exception e) {
						// Reflection or invocation errors are rethrown unchecked.
						throw new RuntimeException(e);
					}
				}
				// Rebinds the clicked row in place so changed state, such as a checkbox, is
				// redrawn.
				l.getAdapter().getView(position, v, l);
			}
		}
	}

	/**
	 * Called with the screen loaded so far; a null screen yields an empty adapter.
	 */
	protected PreferenceListAdapter createAdapter(Context context) {
		if (useViewAdapter) {
			return new PreferenceViewAdapter(context, preferenceScreen);
		} else {
			return new PreferenceListAdapter(context, preferenceScreen);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setFooterDividersEnabled(false);
		// The adapter is created only once per view lifetime. onDestroy() resets screenBuilt so a
		// recreated view gets a new adapter.
		if (!screenBuilt) {
			setListAdapter(createAdapter(getActivity()));
			screenBuilt = true;
		}
	}

	@Override
	public void onDestroy() {
		try {
			// The manager's destroy hook is invoked by reflection, and any failure is ignored.
			Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
			method.setAccessible(true);
			method.invoke(preferenceManager);
		} catch (Throwable ignored) {
		}
		setListAdapter((ListAdapter) null);
		screenBuilt = false;
		super.onDestroy();
	}

	/**
	 * Row views are looked up once and cached in the row's tag; getView handles a layout without a
	 * summary or checkbox view.
	 */
	protected static class PreferenceViewHolder {

		protected final TextView titleView;
		protected final TextView summaryView;
		protected final CheckBox checkBox;

		public PreferenceViewHolder(View view) {
			titleView = (TextView) view.findViewById(ResourceIds.IdRes.tv_title);
			summaryView = (TextView) view.findViewById(ResourceIds.IdRes.tv_text);
			checkBox = (CheckBox) view.findViewById(ResourceIds.IdRes.cb_selected);
		}
	}

	public static class PreferenceViewAdapter extends PreferenceListAdapter {

		// rows are rendered by the preferences' own views
		public PreferenceViewAdapter(Context context, Preference parentPreference) {
			super(context, parentPreference);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Preference preference = getPreferenceAt(position);
			return preference != null ? preference.getView(convertView, parent) : convertView;
		}
	}

	/**
	 * Backs the list with visibleItems, the flattened rows of the group most recently pushed onto
	 * history.
	 */
	public static class PreferenceListAdapter extends BaseAdapter {

		private final Stack<Preference> history = new Stack<Preference>();
		private final LayoutInflater inflater;
		private final ArrayList<Preference> visibleItems = new ArrayList<Preference>(20);

		public PreferenceListAdapter(Context context, Preference parentPreference) {
			inflater = LayoutInflater.from(context);
			if (parentPreference != null) {
				pushGroup(parentPreference);
			}
		}

		/**
		 * Each push replaces the rows with those of the new group.
		 */
		private void pushGroup(Preference parentPreference) {
			history.push(parentPreference);
			visibleItems.clear();
			collectVisibleItems(parentPreference);
		}

		/**
		 * Rows are built in order: a titled category becomes a row followed by its own titled
		 * children, and a non-group argument becomes the only row. For example, Category A
		 * containing P1 and an untitled P2, followed by screen S, gives the rows A, P1, S.
		 */
		private void collectVisibleItems(Preference parentPreference) {
			if (parentPreference instanceof PreferenceGroup) {
				PreferenceGroup preferenceGroup = (PreferenceGroup) parentPreference;
				for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
					Preference preference = preferenceGroup.getPreference(i);
					// only preferences with a title are shown; categories are flattened into the list
					if (preference.getTitle() != null) {
						visibleItems.add(preference);
						if (preference instanceof PreferenceCategory) {
							collectVisibleItems(preference);
						}
					}
				}
			} else {
				visibleItems.add(parentPreference);
			}
		}

		/**
		 * Out-of-range positions return null instead of throwing.
		 */
		public Preference getPreferenceAt(int position) {
			return position >= 0 && position < visibleItems.size() ? visibleItems.get(position) : null;
		}

		/**
		 * Searches only the current rows, comparing keys with equals.
		 */
		public Preference findPreferenceByKey(CharSequence key) {
			for (Preference preference : visibleItems) {
				if (preference.getKey() != null && preference.getKey().equals(key)) {
					return preference;
				}
			}
			return null;
		}

		protected void openGroup(Preference preference) {
			pushGroup(preference);
			notifyDataSetChanged();
		}

		/**
		 * Returning false makes the list consult isEnabled for each row, so disabled rows cannot
		 * be clicked.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Returns -1 when the preference is not among the current rows.
		 */
		public int indexOfPreference(Preference preference) {
			int i = 0;
			for (Preference item : visibleItems) {
				if (item.equals(preference)) {
					return i;
				}
				i++;
			}
			return -1;
		}

		@Override
		public int getCount() {
			return visibleItems.size();
		}

		@Override
		public Object getItem(int position) {
			return getPreferenceAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Type 0 is a category or an out-of-range position and type 1 is any other row; this
		 * matches getViewTypeCount so recycled views always have the right layout.
		 */
		@Override
		public int getItemViewType(int position) {
			return position >= 0 && position < visibleItems.size() &&
					!(visibleItems.get(position) instanceof PreferenceCategory) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// An out-of-range position returns convertView unchanged, which may be null.
			Preference preference = getPreferenceAt(position);
			if (preference != null) {
				PreferenceViewHolder holder;
				if (convertView == null) {
					int layoutId = !(preference instanceof PreferenceCategory) ? ResourceIds.LayoutRes.preference_item : ResourceIds.LayoutRes.preference_category;
					convertView = inflater.inflate(layoutId, parent, false);
					holder = new PreferenceViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (PreferenceViewHolder) convertView.getTag();
				}

				holder.titleView.setText(preference.getTitle());
				if (preference instanceof PreferenceGroup) {
					// group titles are always shown enabled
					holder.titleView.setEnabled(true);
				} else {
					holder.titleView.setEnabled(preference.isEnabled());
				}
				if (holder.summaryView != null) {
					if (preference.getSummary() != null && preference.getSummary().length() > 0) {
						holder.summaryView.setText(preference.getSummary());
						holder.summaryView.setEnabled(preference.isEnabled());
						ViewUtils.setVisibleOrGone(holder.summaryView, true);
					} else {
						ViewUtils.setVisibleOrGone(holder.summaryView, false);
					}
				}
				if (holder.checkBox != null) {
					if (preference instanceof CheckBoxPreference) {
						ViewUtils.setVisibleOrGone(holder.checkBox, true);
						holder.checkBox.setEnabled(preference.isEnabled());
						holder.checkBox.setChecked(((CheckBoxPreference) preference).isChecked());
					} else {
						ViewUtils.setVisibleOrGone(holder.checkBox, false);
					}
				}
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * A row is enabled only if its preference is enabled, so disabled groups cannot be opened
		 * by a click.
		 */
		@Override
		public boolean isEnabled(int position) {
			return position >= 0 && position < visibleItems.size() && visibleItems.get(position).isEnabled();
		}
	}

}
