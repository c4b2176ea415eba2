/*
 * Drives the main screen's navigation menu. It builds six fixed items, filters them against the
 * current session and lock state, and turns a chosen item into a screen change, a dialog or an
 * action on the top fragment. updateMenu rebuilds the visible list and then calls reopenCurrent,
 * which reaches navigateTo to mark the item that matches the top fragment and to set the drawer's
 * lock mode. Menu actions created here are DrawerMenuItemListener instances, whose handleSelection
 * runs once the drawer has closed.
 */
package com.evnetia.android.cmis.client.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.talrania.android.utils.ui.activities.dialog.StackFragment;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.NavigationMenuAdapter;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.dialogs.AboutDialog;
import com.evnetia.android.cmis.client.fragments.AbstractLoginFragment;
import com.evnetia.android.cmis.client.fragments.AdministrationFragment;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.ProxySettingsFragment;

public class MainNavigationDrawer extends NavigationDrawer
{
	public MainNavigationDrawer(MainActivity activity)
	{
		super(activity);
	}

	@Override
	protected int navigateTo(MainActivity activity, Class<? extends android.support.v4.app.Fragment> type, boolean addToHistory)
	{
		// Id -1 matches none of the ids 1 to 6, so any other top fragment leaves nothing selected.
		// Because locked starts true, only a login fragment unlocks the drawer. For example, a
		// ProxySettingsFragment on top selects item 3 and keeps the drawer locked closed.
		int id = -1;
		boolean locked = true;
		Fragment fragment = activity.getTopFragment();
		if (fragment instanceof AdministrationFragment)
		{
			id = 1;
			locked = true;
		}
		else if (fragment instanceof AbstractLoginFragment)
		{
			id = 1;
			locked = false;
		}
		else if (fragment instanceof ProxySettingsFragment)
		{
			id = 3;
		}
		else if (fragment instanceof CloudServiceFragment)
		{
			id = 4;
		}
		selectItem(id);
		// keeps the drawer closed or unlocks it
		getDrawerLayout().setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
		return id;
	}

	@Override
	protected BaseMenuItemListener createMenuAction(NavigationDrawer navigation, int itemId)
	{
		return new DrawerMenuItemListener(navigation, itemId);
	}

	@Override
	protected void buildMenu()
	{
		// List order is display order, because updateMenu copies visible items in this sequence.
		// These numeric ids are the ones that updateMenu, navigateTo and handleSelection switch
		// on.
		getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 1, ResourceIds.DrawableResources.navigation_menu_login, ResourceIds.StringResources.StrLogin));
		getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 2, ResourceIds.DrawableResources.navigation_menu_offline, ResourceIds.StringResources.StrGoOffline));
		getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 3, ResourceIds.DrawableResources.navigation_menu_proxy, ResourceIds.StringResources.StrProxy));
		getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 4, ResourceIds.DrawableResources.navigation_menu_cloud, ResourceIds.StringResources.StrEvnetiaCloudServices));
		getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 5, ResourceIds.DrawableResources.navigation_menu_info, ResourceIds.StringResources.StrAbout));
		getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 6, ResourceIds.DrawableResources.navigation_menu_logout, ResourceIds.StringResources.StrClose));
	}

	public void updateMenu()
	{
		// The list is cleared first, so without an activity or a session the adapter is notified
		// with an empty menu.
		getVisibleMenuItems().clear();

		MainActivity activity = getActivity();
		Session session = getSessionHandle();
		if(activity != null && session != null )
		{
			boolean proxyMode = session.isProxyEnabled();
			boolean showOffline = session.isOfflineAvailable();
			boolean blocked = activity.isLocked();
			// For example, with proxy enabled, offline available and the activity locked, the
			// visible list is login, proxy and about. Cloud services is added if the session has
			// them, and close is added if the property is set.
			for (NavigationMenuAdapter.MenuItem item : getMenuItems())
			{
				switch( item.getItemId() )
				{
					case 1: // login
					case 5: // about
						getVisibleMenuItems().add(item);
						break;
					case 2: // offline
						if (showOffline && !blocked)
						{
							getVisibleMenuItems().add(item);
						}
						break;
					case 3: // proxy
						if (proxyMode)
						{
							getVisibleMenuItems().add(item);
						}
						break;
					case 4: // cloud services
						if (session.hasCloudServices())
						{
							getVisibleMenuItems().add(item);
						}
						break;
					case 6: // close app
						// A missing property counts as false, so the close item stays hidden
						// unless it is switched on.
						if( getClientApp().getProperties().getBoolean("service.app.showCloseOnLoginMenu", false) )
						{
							getVisibleMenuItems().add(item);
						}
						break;
					default:
						if (!blocked)
						{
							getVisibleMenuItems().add(item);
						}
						break;
				}
			}
			// Runs after the list is rebuilt, so the selection mark and the lock mode match the
			// current top fragment.
			reopenCurrent(activity);
		}
		getAdapter().notifyDataSetChanged();
	}

	@Override
	protected boolean requiresActivityRefresh()
	{
		return false;
	}

	protected class DrawerMenuItemListener extends BaseMenuItemListener
	{
		public DrawerMenuItemListener(NavigationDrawer navigation, int itemId)
		{
			super(navigation, itemId);
		}

		@Override
		protected boolean onSlide(View drawerView, float slideOffset)
		{
			return false;
		}

		/**
		 * Runs from the drawer-closed callback and acts on whichever fragment is on top at that
		 * moment. It returns false only for an unknown id. Cases that break out of the switch
		 * still return true, even when the top fragment did not match.
		 */
		@Override
		protected boolean handleSelection()
		{
			Fragment fragment = navigation.getActivity().getTopFragment();
			switch( itemId )
			{
				case 2: // offline
				{
					if (fragment instanceof AbstractLoginFragment)
					{
						((AbstractLoginFragment)fragment).tryReconnect();
						return true;
					}
					break;
				}
				case 1: // login
				{
					if (fragment instanceof AbstractLoginFragment)
					{
						((AbstractLoginFragment)fragment).onLoginSuccess();
						return true;
					}
					else if (fragment instanceof StackFragment)
					{
						((StackFragment)fragment).isCancelable();
						return true;
					}
					break;
				}
				case 3: // proxy
				{
					navigation.getActivity().openFragment(ProxySettingsFragment.class, null, true, false);
					break;
				}
				case 4: // cloud services
				{
					navigation.getActivity().openFragment(CloudServiceFragment.class, null, true, false);
					break;
				}
				case 5: // about
				{
					// The top fragment is cast to FragmentHost, so it must implement that type or
					// a ClassCastException is thrown before the dialog is shown.
					navigation.getActivity().showDialog(new AboutDialog((FragmentHost)fragment, true));
					if (fragment instanceof AbstractLoginFragment)
					{
						((AbstractLoginFragment)fragment).getHandler3().sendEmptyMessage(2005);
						return true;
					}
					break;
				}
				case 6: // close app
				{
					navigation.getActivity().finish();
					return true;
				}
				default:
					return false;
			}
			return true;
		}
	}
}
