/*
 * A drawer controller with a single close entry (id 50), whose selection finishes the host
 * activity. Every navigation selects that entry and leaves the drawer unlocked, and the menu never
 * hides it.
 */
package com.evnetia.android.cmis.client.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.NavigationMenuAdapter;

public class CloseMenuController extends NavigationDrawer
{

  public CloseMenuController(MainActivity activity)
  {
    super(activity);
  }

  @Override
  protected int navigateTo(MainActivity activity, Class<? extends Fragment> fragmentClass, boolean backNavigation)
  {
    // The fragment class and back-navigation flag are ignored. Every screen maps to the close
    // entry, so 50 is both selected and returned.
    selectItem(50);
    // unlocks the drawer
    getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    return 50;
  }

  @Override
  protected BaseMenuItemListener createMenuAction(NavigationDrawer navigation, int itemId)
  {
    return new CloseMenuItemHandler(navigation, itemId);
  }

  @Override
  protected void buildMenu()
  {
    NavigationMenuAdapter.MenuItem closeItem = new NavigationMenuAdapter.MenuItem(this, 50, R.drawable.navigation_menu_logout, R.string.StrClose);
    getMenuItems().add(closeItem);
  }

  @Override
  public void updateMenu()
  {
    // Clearing first and then copying every built item keeps the visible list equal to the full
    // list, so repeated updates never duplicate the close entry.
    getVisibleMenuItems().clear();
    for (NavigationMenuAdapter.MenuItem menuItem : getMenuItems())
    {
      getVisibleMenuItems().add(menuItem);
    }
    
    reopenCurrent(getActivity());
    
    getAdapter().notifyDataSetChanged();
  }

  @Override
  protected boolean requiresActivityRefresh()
  {
    // Nothing can make the visible list stale, since updateMenu always shows every item.
    return false;
  }
  
  protected class CloseMenuItemHandler extends BaseMenuItemListener
  {
    public CloseMenuItemHandler(NavigationDrawer navigation, int itemId)
    {
      super(navigation, itemId);
    }
    
    @Override
    protected boolean onSlide(View drawerView, float slideOffset)
    {
      return false;
    }
    
    @Override
    protected boolean handleSelection()
    {
      boolean result = true;
      
      switch (itemId)
      {
        // Finishing the activity is the whole action. Any other id returns false, so the selection
        // counts as unhandled.
        case 50: // close
          navigation.getActivity().finish();
          break;
        default:
          result = false;
      }
      
      return result;
    }
  }
  
}
