/*
 * Wires a DrawerLayout, its ActionBarDrawerToggle and a ListView menu for MainActivity, and leaves
 * the menu's contents, visibility rules and item actions to subclasses. The toggle is the layout's
 * registered listener and forwards open, slide and close events to whichever listener
 * setDrawerListener2 last installed. The default listener scrolls to the selected item and swaps
 * the action bar title while the drawer slides. menuItems holds every built item, and
 * visibleMenuItems holds the filtered subset that the adapter shows. Notification count changes
 * are posted back into updateMenu on the main thread.
 */
package com.evnetia.android.cmis.client.navigation;

import android.support.v4.app.Fragment;
import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.NavigationMenuAdapter;
import com.evnetia.android.cmis.client.adapter.NavigationSpinnerAdapter;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.ActionFragment;

import java.util.ArrayList;

public abstract class NavigationDrawer
{
	protected final static Log2 LOG = Log2.getLogger(NavigationDrawer.class);

	/**
	 * The adapter is bound to this exact list object at construction, so subclasses must clear and
	 * refill it rather than replace it.
	 */
	private ArrayList<NavigationMenuAdapter.MenuItem> visibleMenuItems;
	private NavigationMenuAdapter adapter;
	/**
	 * Every item that buildMenu creates, kept even while hidden, so visibility can be recomputed
	 * on each update.
	 */
	private ArrayList<NavigationMenuAdapter.MenuItem> menuItems;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout.DrawerListener drawerListener;
	/**
	 * The action bar title and navigation mode as they were before sliding began, restored when
	 * the drawer is fully closed; the mode is -1 until the first save.
	 */
	private String savedTitle;
	private int savedNavigationMode = -1;
	private DrawerLayout.DrawerListener defaultDrawerListener;
	private MainActivity activity;

	public NavigationDrawer(MainActivity activity)
	{
		setActivity(activity);
		setDrawerLayout((DrawerLayout)activity.findViewById(ResourceIds.ViewIdResources.activity_main));
		// The default listener is installed before the toggle exists, so forwarded events have a
		// target from the first callback.
		setDrawerListener2(getDefaultDrawerListener());
		setDrawerToggle(new ActionBarDrawerToggle(activity, getDrawerLayout(), ResourceIds.DrawableResources.ic_drawer
				, ResourceIds.StringResources.StrNavigation, ResourceIds.StringResources.StrClose)
		{
			// Each override calls super so the toggle keeps its own behavior, then forwards to the
			// listener read at event time. Listeners swapped later therefore take effect without
			// being registered again. State changes are not forwarded.
			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				getDrawerListener().onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				super.onDrawerSlide(drawerView, slideOffset);
				getDrawerListener().onDrawerSlide(drawerView, slideOffset);
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				super.onDrawerClosed(drawerView);
				getDrawerListener().onDrawerClosed(drawerView);
			}
		});

		getDrawerLayout().setDrawerListener(getDrawerToggle());
		getDrawerLayout().setDrawerShadow(ResourceIds.DrawableResources.drawer_shadow, Gravity.LEFT);

		// Order matters here: the adapter must exist before updateMenu notifies it, and buildMenu
		// must fill menuItems before updateMenu filters them.
		onResult(new NavigationMenuAdapter(activity, getVisibleMenuItems()));
		ListView view = (ListView)getDrawerLayout().findViewById(ResourceIds.ViewIdResources.lv_navigation_menu);
		view.setAdapter(getAdapter());
		view.setOnKeyListener(new ActionFragment.ActionKeyListener());

		buildMenu();
		updateMenu();
	}

	private DrawerLayout.DrawerListener createDefaultDrawerListener()
	{
		return new DrawerLayout.DrawerListener()
		{
			public void onDrawerStateChanged(int newState)
			{
			}

			public void onDrawerOpened(View view)
			{
				ListView listView = (ListView)getDrawerLayout().findViewById(ResourceIds.ViewIdResources.lv_navigation_menu);
				// A negative index is skipped, so no scroll happens when the selected id has no
				// position.
				int index = getAdapter().indexOfItemId(getAdapter().getSelectedId());
				if (listView != null && index >= 0)
				{
					ViewUtils.scrollToPosition(getActivity(), listView, index);
				}
				if (getSessionHandle() != null)
				{
					getSessionHandle().onNavigationOpened();
				}
			}

			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				// called while the drawer slides
				String StrNavigation = getActivity().getString(ResourceIds.StringResources.StrNavigation);
				ActionBar actionBar = getActivity().getActionBar();

				if (actionBar != null)
				{
					// The title is captured only while it is not the navigation title. The first
					// slide event saves the screen's own title and mode, and later events, after
					// the title has been replaced, do not overwrite them.
					String s = actionBar.getTitle() + "";
					if (!s.equals(StrNavigation))
					{
						savedTitle = s;
						savedNavigationMode = actionBar.getNavigationMode();
					}

					// Any positive offset counts as opening. Only an offset of 0, fully closed,
					// restores the saved mode and title, and the title is shown only in standard
					// navigation mode.
					if(slideOffset > 0)
					{
						// Open Case
						actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
						actionBar.setDisplayShowTitleEnabled(true);
						actionBar.setTitle(StrNavigation);
					}
					else
					{
						//Close Case
						actionBar.setNavigationMode(savedNavigationMode);
						actionBar.setDisplayShowTitleEnabled(savedNavigationMode == android.app.ActionBar.NAVIGATION_MODE_STANDARD);
						actionBar.setTitle(savedTitle);
					}
				}
			}

			public void onDrawerClosed(View drawerView)
			{
			}
		};
	}

	/**
	 * Created once and cached, so BaseMenuItemListener can restore this same instance after its
	 * one-shot listener fires.
	 */
	public DrawerLayout.DrawerListener getDefaultDrawerListener()
	{
		if (defaultDrawerListener == null)
		{
			defaultDrawerListener = createDefaultDrawerListener();
		}
		return defaultDrawerListener;
	}

	protected abstract int navigateTo(MainActivity activity, Class<? extends android.support.v4.app.Fragment> type, boolean addToHistory);

	/**
	 * Returns the listener of the first item with this id. If no item matches or its listener is
	 * null, a new action from createMenuAction is returned without being stored.
	 */
	public View.OnClickListener findClickListener(NavigationDrawer navigation, int itemId)
	{
		View.OnClickListener listener = null;
		for (NavigationMenuAdapter.MenuItem item : getMenuItems())
		{
			if (item.getItemId() == itemId)
			{
				listener = item.getClickListener();
				break;
			}
		}
		if (listener == null)
		{
			listener = createMenuAction(navigation, itemId);
		}
		return listener;
	}

	public void selectItem(int itemId)
	{
		getAdapter().setSelectedId(itemId);
	}

	public void setDrawerToggle(ActionBarDrawerToggle drawerToggle)
	{
		this.drawerToggle = drawerToggle;
	}

	public void setDrawerListener2(DrawerLayout.DrawerListener drawerListener2)
	{
		drawerListener = drawerListener2;
	}

	public void setDrawerLayout(DrawerLayout drawerLayout)
	{
		this.drawerLayout = drawerLayout;
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		getDrawerToggle().onConfigurationChanged(newConfig);
	}

	public void syncDrawerState(Bundle savedInstanceState)
	{
		getDrawerToggle().syncState();
	}

	public void setActivity(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * The spinner is enabled only with two or more entries. A null adapter leaves count at -1, so
	 * a single entry and no adapter both disable it.
	 */
	protected void bindMenuItem(NavigationMenuAdapter.MenuItem menuItem, NavigationSpinnerAdapter spinnerAdapter)
	{
		if (menuItem != null)
		{
			menuItem.setSpinnerAdapter(spinnerAdapter);
			int count = -1;
			if (spinnerAdapter != null)
			{
				menuItem.setSpinnerListener(spinnerAdapter.getItemSelectedListener());
				count = spinnerAdapter.getCount();
			}

			if (count > 1)
			{
				menuItem.setSpinnerEnabled(true);
			}
			else
			{
				menuItem.setSpinnerEnabled(false);
			}
		}
	}

	public void onResult(NavigationMenuAdapter adapter2)
	{
		adapter = adapter2;
	}

	/**
	 * Because || short-circuits, once one matching item reports a change, setNotificationCount is
	 * not called on later items with the same id.
	 */
	protected boolean refreshMenuItem(int menuId, int count)
	{
		boolean modified = false;
		for( NavigationMenuAdapter.MenuItem item : getMenuItems())
		{
			if( item.getItemId() == menuId )
			{
				modified = modified || item.setNotificationCount(count);
			}
		}
		// update the menu if a count changed or the activity always needs a refresh
		if( modified || requiresActivityRefresh())
		{
			postMenuUpdate();
		}
		return modified;
	}

	/**
	 * The toggle gets the first chance at the item. Otherwise, if the navigation menu was open,
	 * closeDrawers() is called on the layout and the item counts as handled. The open state is read before
	 * the toggle acts.
	 */
	public boolean handleOptionsItem(MenuItem item)
	{
		boolean handled = false;
		boolean drawerIsOpen = getDrawerLayout().isDrawerOpen(getDrawerLayout().findViewById(ResourceIds.ViewIdResources.f_navigation_menu));

		if (getDrawerToggle().onOptionsItemSelected(item))
		{
			handled = true;
		}
		if (!handled && drawerIsOpen)
		{
			getDrawerLayout().closeDrawers();
			handled = true;
		}
		return handled;
	}

	public DrawerLayout getDrawerLayout()
	{
		return drawerLayout;
	}

	protected abstract BaseMenuItemListener createMenuAction(NavigationDrawer navigation, int itemId);

	/**
	 * The activity must have a top fragment; with a null one, getClass throws a
	 * NullPointerException.
	 */
	protected void reopenCurrent(MainActivity activity)
	{
		navigateTo(activity, activity.getTopFragment().getClass(), false);
	}

	public DrawerLayout.DrawerListener getDrawerListener()
	{
		return drawerListener;
	}

	public ActionBarDrawerToggle getDrawerToggle()
	{
		return drawerToggle;
	}

	public ArrayList<NavigationMenuAdapter.MenuItem> getVisibleMenuItems()
	{
		if (visibleMenuItems == null)
		{
			visibleMenuItems = new ArrayList<NavigationMenuAdapter.MenuItem>();
		}
		return visibleMenuItems;
	}

	public NavigationMenuAdapter getAdapter()
	{
		return adapter;
	}

	protected abstract void buildMenu();

	public abstract void updateMenu();

	public MainActivity getActivity()
	{
		return activity;
	}

	/**
	 * Null when the application instance is unavailable, which is why the callers check for null
	 * before use.
	 */
	public Session getSessionHandle()
	{
		return getClientApp() != null ? getClientApp().getConfig() : null;
	}

	protected CmisClientApp getClientApp()
	{
		return CmisClientApp.getInstance();
	}

	/**
	 * For each item backed by a NavigationSpinnerAdapter, reloads the entries, re-derives the
	 * enabled state from the new count, and then refreshes the spinner. Items with any other
	 * adapter are left alone.
	 */
	public void refreshAdapters()
	{
		for (NavigationMenuAdapter.MenuItem item : getMenuItems())
		{
			SpinnerAdapter spinnerAdapter = item.getSpinnerAdapter();
			if (spinnerAdapter instanceof NavigationSpinnerAdapter)
			{
				((NavigationSpinnerAdapter)spinnerAdapter).loadItems();
				bindMenuItem(item, (NavigationSpinnerAdapter)spinnerAdapter);
				((NavigationSpinnerAdapter)spinnerAdapter).notifyDataSetChanged();
			}
		}
	}

	public ArrayList<NavigationMenuAdapter.MenuItem> getMenuItems()
	{
		if (menuItems == null)
		{
			menuItems = new ArrayList<NavigationMenuAdapter.MenuItem>();
		}
		return menuItems;
	}

	/**
	 * After release, getActivity returns null, so a later updateMenu only clears the visible list
	 * and notifies the adapter.
	 */
	public void release()
	{
		for (NavigationMenuAdapter.MenuItem item : getMenuItems())
		{
			item.clearReferences();
		}
		setActivity(null);
	}

	protected abstract boolean requiresActivityRefresh();

	/**
	 * Sends updateMenu, which rebuilds the adapter's list, through FileUtils.runOnMainThread
	 * instead of running it on the caller's thread.
	 */
	protected void postMenuUpdate()
	{
		FileUtils.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateMenu();
			}
		});
	}
}
