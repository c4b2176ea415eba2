package com.evnetia.android.cmis.client.navigation;

import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;

import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;

/**
 * Click and key handler for a menu item. The action does not run at click time but later, from a
 * one-off drawer listener.
 */
public abstract class BaseMenuItemListener implements View.OnClickListener, View.OnKeyListener
{
	protected static final Log2 LOG = Log2.getLogger(BaseMenuItemListener.class);

	protected final NavigationDrawer navigation;
	protected final int itemId;

	public BaseMenuItemListener(NavigationDrawer navigation, int itemId)
	{
		this.navigation = navigation;
		this.itemId = itemId;
	}

	/**
	 * The listener's onDrawerClosed callback runs handleSelection once, then restores the default listener so
	 * later callbacks don't repeat the selection. Then closeDrawers() is called on the layout.
	 */
	protected void bindListener()
	{
		navigation.setDrawerListener2(new DrawerLayout.DrawerListener()
		{
			@Override
			public void onDrawerStateChanged(int newState)
			{
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				BaseMenuItemListener.this.onSlide(drawerView, slideOffset);
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				BaseMenuItemListener.this.handleSelection();
				navigation.setDrawerListener2(navigation.getDefaultDrawerListener());
			}
		});
		navigation.getDrawerLayout().closeDrawers();
	}

	protected abstract boolean onSlide(View drawerView, float slideOffset);

	protected abstract boolean handleSelection();

	protected CmisClientApp getClientApp()
	{
		return CmisClientApp.getInstance();
	}

	@Override
	public void onClick(View v)
	{
		bindListener();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		final int action = event.getAction();
		// Only key-up acts. BACK and DPAD_CENTER call closeDrawers() without selecting, ENTER selects like a
		// click. Other keys return false and propagate.
		if (action == KeyEvent.ACTION_UP)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				{
					navigation.getDrawerLayout().closeDrawers();
					return true;
				}
				case KeyEvent.KEYCODE_ENTER:
				{
					bindListener();
					return true;
				}
			}
		}
		return false;
	}
}
