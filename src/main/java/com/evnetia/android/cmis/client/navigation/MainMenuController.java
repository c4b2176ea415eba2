/*
 * Drives the main navigation drawer. It builds eight entries and decides which are visible from
 * the session's offline mode, sync availability and team room, and from the activity's
 * fragment-navigation block. It also maps each shown fragment to a selected entry and a drawer
 * lock mode. Callbacks from the session's jobs, the team room and the document cache refresh the
 * counters on the activities (13) and invitations (14) entries, or post a menu update when the
 * offline entry's visibility is stale. Registrations made here are undone in release, and partly
 * in onFailed. Selecting an entry runs MainMenuItemHandler, which opens fragments, switches online
 * or offline mode, or closes the session.
 */
package com.evnetia.android.cmis.client.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.SpinnerAdapter;

import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.task.TransferObserver;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.teamroom.TeamRoom;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.ActionItem;
import com.evnetia.android.cmis.client.adapter.NavigationMenuAdapter;
import com.evnetia.android.cmis.client.adapter.NavigationSpinnerAdapter;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.ActivitiesFragment;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.InvitationsFragment;
import com.evnetia.android.cmis.client.fragments.PreviewFragment;
import com.evnetia.android.cmis.client.fragments.SendInvitationFragment;
import com.evnetia.android.cmis.client.fragments.SettingsFragment;
import com.evnetia.android.cmis.client.fragments.SyncFragment;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.sync.SyncItem;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class MainMenuController extends NavigationDrawer implements TransferObserver, ResultListener, ClearCacheJob.ClearCacheListener, JobListener, SyncStatusProvider.SyncListener
{
  protected static final Log2 logger = Log2.getLogger(MainMenuController.class);
  
  /**
   * Each listener is added only when its source exists now. onOpenedDelayed registers the team
   * room listener and the cache observer again from its own arguments.
   */
  public MainMenuController(MainActivity activity)
  {
    super(activity);
    
    // Register to Session and Invitations events
    Session session = getSessionHandle();
    if (session != null)
    {
      TeamRoom teamRoom = session.getTeamRoom();
      if (teamRoom != null)
        teamRoom.addListener(this);
      
      session.addJobListener(this);
      
      if (session.getStorage() != null)
      {
        TransferManager transfers = session.getStorage().getDocumentCache();
        if (transfers != null)
          transfers.addObserver(this);
      }
    }
  }
  
  /**
   * Only a detached clear-cache job has an effect: it turns the file cache off, drops the offline
   * entry (15) from the visible list and posts a menu update. The method returns true in every
   * case. While the cache is off, updateMenu and requiresActivityRefresh also keep entry 15
   * hidden.
   */
  @Override
  public boolean setDrawerListener2(ClearCacheJob job)
  {
    if (job != null && job.isDetached())
    {
      getClientApp().setFileCacheEnabled(false);
      
      // Hide the "offline" entry while the cache is being cleared
      try
      {
        ArrayList<NavigationMenuAdapter.MenuItem> items = getVisibleMenuItems();
        if (items != null && items.size() > 0)
        {
          for (NavigationMenuAdapter.MenuItem item : items)
            if (item != null && item.getItemId() == 15)
            {
              // The break right after removing ends the for-each before its iterator advances over
              // the changed list. If a ConcurrentModificationException is caught instead,
              // postMenuUpdate is skipped.
              getVisibleMenuItems().remove(item);
              break;
            }
        }
        
        postMenuUpdate();
      }
      catch (ConcurrentModificationException e)
      {
      }
    }
    
    return true;
    
  }
  
  @Override
  protected BaseMenuItemListener createMenuAction(NavigationDrawer navigation, int itemId)
  {
    return new MainMenuItemHandler(navigation, itemId);
  }
  
  @Override
  public void onFailed(Session sender, CmisStorage storage)
  {
    // Removes the team room listener and the cache observer. The job listener stays registered
    // until release.
    TeamRoom teamRoom = sender.getTeamRoom();
    if (teamRoom != null)
      teamRoom.removeListener(this);
    
    if (storage != null && storage.getDocumentCache() != null)
      storage.getDocumentCache().removeObserver(this);
    
  }
  
  @Override
  public void onStarted(Session sender, boolean online)
  {
  }
  
  @Override
  public void onCancelled(Session sender, boolean online)
  {
  }
  
  @Override
  public void onOpened(Session sender, CmisStorage storage)
  {
  }
  
  @Override
  public void onOpenedDelayed(Session sender, CmisStorage storage, long time)
  {
    // Registers with the opened session's team room and the given storage's document cache, which
    // the constructor may have skipped when they were absent.
    TeamRoom teamRoom = sender.getTeamRoom();
    if (teamRoom != null)
      teamRoom.addListener(this);
    
    TransferManager transfers = storage.getDocumentCache();
    if (transfers != null)
      transfers.addObserver(this);
  }
  
  @Override
  public void onClosed(Session sender, CmisStorage storage, boolean isInvalid, boolean isLastSession, long time)
  {
  }
  
  @Override
  public void onSaved(Session sender, CmisStorage storage, String path, long time)
  {
  }
  
  @Override
  public void onMailed(Session sender, CloudServices.CloudService service, long time)
  {
  }
  
  @Override
  public void onSent(Session sender, CloudServices.CloudService service, long time)
  {
  }
  
  @Override
  public void onEntryChanged(SyncItem item)
  {
    // Only a change in whether the offline entry should be visible posts an update, so sync
    // changes that leave entry 15 correct cause no refresh.
    if (requiresActivityRefresh())
      postMenuUpdate();
  }
  
  @Override
  public void onEntriesChanged(List<SyncItem> items)
  {
    if (requiresActivityRefresh())
      postMenuUpdate();
  }
  
  @Override
  public void onFinished(ClearCacheJob job)
  {
  }
  
  @Override
  public void onTaskChanged(TransferManager sender, Task task)
  {
    int activityCount = 0;
    
    try
    {
      // The activities count is queued tasks plus the directories counted by
      // countDirectory(false). For example, 3 tasks and 2 directories give 5 on entry 13. A null
      // sender refreshes the entry with 0.
      if (sender != null)
        activityCount = sender.size() + sender.countDirectory(false);
      
      refreshMenuItem(13, activityCount);
    }
    catch (ConcurrentModificationException e)
    {
    }
  }
  
  @Override
  public void onDirectoryChanged(TransferManager sender, SyncRequest request)
  {
    int activityCount = 0;
    
    // A paused directory request turns the file cache back on, unless the config is absent or its
    // resetSyncMode() returns true.
    if (request != null && request.isPaused())
    {
      if (getClientApp().getConfig() != null)
      { 
        if (!getClientApp().getConfig().resetSyncMode())
          // Возвращаем кеширование обратно
          getClientApp().setFileCacheEnabled(true);
      }
    }
    
    try
    {
      if (sender != null)
        activityCount = sender.size() + sender.countDirectory(false);
      
      refreshMenuItem(13, activityCount);
    }
    catch (ConcurrentModificationException e)
    {
    }
  }
  
  @Override
  public void onResult(RequestEvent e)
  {
    int invitationsCount = 0;
    
    try
    {
      // Only an InvitationList source yields a count. Any other source, or a null event, refreshes
      // entry 14 with 0.
      if (e != null && e.getSource() instanceof com.talrania.android.utils.webservice.messages.InvitationList)
        invitationsCount = ((com.talrania.android.utils.webservice.messages.InvitationList) e.getSource()).getListenerCount();
      
      refreshMenuItem(14, invitationsCount);
    }
    catch (ConcurrentModificationException exc)
    {
    }
  }
  
  @Override
  protected void buildMenu()
  {
    // The cloud entry (10) is bound to a NavigationSpinnerAdapter; handleSelection later reads the
    // selected spinner item's tag as the folder to show. The order of the adds sets the display
    // order, so 14 precedes 13.
    NavigationMenuAdapter.MenuItem cloudItem = new NavigationMenuAdapter.MenuItem(this, 10, R.drawable.navigation_menu_cloud, R.string.StrCloud);
    bindMenuItem(cloudItem, new NavigationSpinnerAdapter(getActivity()));
    getMenuItems().add(cloudItem);
    getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 11, R.drawable.navigation_menu_online, R.string.StrGoOnline));
    getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 12, R.drawable.navigation_menu_synchronization, R.string.StrSynchronization));
    getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 14, R.drawable.navigation_menu_invitations, R.string.StrInvitations));
    getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 13, R.drawable.navigation_menu_activities, R.string.StrActivities));
    getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 15, R.drawable.navigation_menu_offline, R.string.StrGoOffline));
    getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 16, R.drawable.navigation_menu_settings, R.string.StrSettings));
    getMenuItems().add(new NavigationMenuAdapter.MenuItem(this, 17, R.drawable.navigation_menu_logout, R.string.StrLogout));
  }
  
  @Override
  public void updateMenu()
  {
    getVisibleMenuItems().clear();
    MainActivity activity = getActivity();
    if (activity != null)
    {
      // Example: in offline mode without the navigation block, entries 11 and 16 are shown, plus
      // 12 when sync is available. Online with the block on, only 10 is shown.
      boolean hasSync = getSessionHandle().isSyncAvailable();
      boolean isOfflineMode = getSessionHandle().isOfflineMode();
      boolean isREST = activity.isFragmentNavigationBlocked();
      
      for (NavigationMenuAdapter.MenuItem menuItem : getMenuItems())
      {
        switch (menuItem.getItemId())
        {
          case 10: // cloud
            if (!isOfflineMode)
              getVisibleMenuItems().add(menuItem);
            break;
          case 17: // logout
            if (!isOfflineMode && !isREST)
              getVisibleMenuItems().add(menuItem);
            break;
          case 11: // online
            if (isOfflineMode && !isREST)
              getVisibleMenuItems().add(menuItem);
            break;
          case 12: // synchronization
            if (hasSync && !isREST)
              getVisibleMenuItems().add(menuItem);
            break;
          case 15: // offline
            if (!isOfflineMode && !isREST)
            {
              List<SyncItem> cachedEntries = null;
              if (getSessionHandle() != null && getSessionHandle().getSyncStatus() != null)
                cachedEntries = getSessionHandle().getSyncStatus().getCachedEntries();
              
              // The offline entry also needs the file cache enabled and at least one cached sync
              // entry. It therefore disappears while setDrawerListener2 has the cache disabled,
              // and whenever nothing is cached.
              if (getClientApp().isFileCacheEnabled() && cachedEntries != null && cachedEntries.size() > 0)
                // При очистке хранилища не позволит перейти в офлайн режим
                getVisibleMenuItems().add(menuItem);
            }
            break;
            
          case 14: // invitations
            if (getSessionHandle().getTeamRoom() != null && !isOfflineMode && !isREST)
              getVisibleMenuItems().add(menuItem);
            break;
            
          case 13: // activities
            if (!isOfflineMode && !isREST)
              getVisibleMenuItems().add(menuItem);
            break;
          default:
            if (!isREST)
              getVisibleMenuItems().add(menuItem);
            break;
        }
      }
      
      reopenCurrent(activity);
    }
    
    // The adapter is notified even without an activity, in which case the visible list has just
    // been cleared and stays empty.
    getAdapter().notifyDataSetChanged();
  }
  
  @Override
  public void release()
  {
    // The base release runs first, then the same three registrations made by the constructor are
    // removed.
    super.release();
    
    Session session = getSessionHandle();
    if (session != null)
    {
      TeamRoom teamRoom = session.getTeamRoom();
      if (teamRoom != null)
        teamRoom.removeListener(this);
      
      session.removeJobListener(this);
      
      if (session.getStorage() != null)
      {
        TransferManager transfers = session.getStorage().getDocumentCache();
        if (transfers != null)
          transfers.removeObserver(this);
      }
    }
  }
  
  @Override
  protected boolean requiresActivityRefresh()
  {
    // Only the offline entry (15) is checked: the result is true when its computed visibility
    // differs from its presence in the visible list. Each inner break leaves just the switch, but
    // result is never reset, so once true it stays true. In offline mode, or with the navigation
    // block on, the check is skipped and false is returned.
    boolean result = false;
    
    boolean isOfflineMode = getSessionHandle().isOfflineMode();
    boolean isREST = getActivity().isFragmentNavigationBlocked();
    
    for (NavigationMenuAdapter.MenuItem menuItem : getMenuItems())
      switch (menuItem.getItemId())
      {
        case 15: // offline
          if (!isOfflineMode && !isREST)
          {
            List<SyncItem> cachedEntries = null;
            if (getSessionHandle() != null && getSessionHandle().getSyncStatus() != null)
              cachedEntries = getSessionHandle().getSyncStatus().getCachedEntries();
            
            if (getClientApp().isFileCacheEnabled() && cachedEntries != null && cachedEntries.size() > 0)
            {
              if (!getVisibleMenuItems().contains(menuItem))
              {
                // Если кеширование включено, на надо бы показать
                result = true;
                break;
              }
            }
            else if (getVisibleMenuItems().contains(menuItem))
            {
              // Если оно выключено, то убираем кнопку...
              result = true;
              break;
            }
          }
          break;
      }
    
    return result;
  }
  
  private class MainMenuItemHandler extends BaseMenuItemListener
  {
    public MainMenuItemHandler(NavigationDrawer navigation, int itemId)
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
      
      // callSuperBackPressed supplies the fragment class to restore. The host found for that class
      // is used by the pane-popping branches below.
      Fragment currentFragment = navigation.getActivity().getTopFragment();
      Class restoreFragment = navigation.getActivity().callSuperBackPressed();
      FragmentHost fragmentHost = (FragmentHost) navigation.getActivity().findFragmentByClass(restoreFragment);
      
      switch (itemId)
      {
        case 10: // cloud
          // Preview and invitation-sending screens reopen the restore fragment with status
          // arguments. Any other screen whose class differs from the restore fragment is replaced
          // by it, and the restore screen itself is refreshed in place.
          if (!currentFragment.getClass().equals(PreviewFragment.class) && !currentFragment.getClass().equals(SendInvitationFragment.class))
          {
            if (!currentFragment.getClass().equals(restoreFragment))
            {
              navigation.getActivity().openFragment(restoreFragment, null, true, false);
            }
            else
            {
              // The folder comes from the cloud spinner's selected item when its tag is a
              // CmisFolder. Otherwise it comes from the current FileFragment's navigation stack.
              CmisFolder folder = null;
              NavigationMenuAdapter.MenuItem menuItem = null;
              if (navigation.getAdapter() != null)
                menuItem = navigation.getAdapter().findItemById(10);
              
              if (menuItem != null && menuItem.getSpinner() != null)
              {
                SpinnerAdapter adapter = menuItem.getSpinnerAdapter();
                if (adapter instanceof NavigationSpinnerAdapter)
                {
                  int position = menuItem.getSpinner().getSelectedItemPosition();
                  ActionItem item = ((NavigationSpinnerAdapter) adapter).getItemAt(position);
                  
                  if (item != null)
                  {
                    Object tag = item.getTag();
                    if (tag instanceof CmisFolder)
                      folder = (CmisFolder) tag;
                  }
                }
              }
              
              if (folder == null && currentFragment instanceof FileFragment)
                folder = ((FileFragment) currentFragment).getNavigationStack().getCurrentFolder();
                
              if (currentFragment instanceof FileFragment)
              {
                ((FileFragment) currentFragment).showFolder((com.talrania.android.utils.cmis.document.CmisWorkspace) folder, false);
              }
              else
                ((FragmentHost) currentFragment).onHostRefresh();
            }
          }
          else
            navigation.getActivity().openFragment(restoreFragment, FileFragment.createStatusArgs(), true, false);

          break;
        case 15: // offline
          // Going offline re-checks the same cache conditions as updateMenu, so a stale visible
          // entry does nothing. Any Throwable from the mode change is queued as a login alert, and
          // the UI is reset.
          try
          {
            List<SyncItem> cachedEntries = null;
            if (navigation.getSessionHandle() != null && navigation.getSessionHandle().getSyncStatus() != null)
              cachedEntries = navigation.getSessionHandle().getSyncStatus().getCachedEntries();
            
            if (getClientApp().isFileCacheEnabled() && cachedEntries != null && cachedEntries.size() > 0)
              navigation.getSessionHandle().changeMode(true, false, true);
          }
          catch (Throwable e)
          {
            navigation.getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Login, e));
            navigation.getClientApp().resetUi();
          }
          
          break;
        case 11: // online
          navigation.getSessionHandle().changeMode(false, false, true);
          break;
        case 17: // logout
          // Online mode is restored only when there is no storage or the storage is active. The
          // session is closed in both cases.
          CmisStorage storage = navigation.getSessionHandle().getStorage();
          boolean isAvailable = (storage == null || storage.isActive());
          
          if (isAvailable)
            navigation.getSessionHandle().changeMode(false, false, true);
          navigation.getSessionHandle().closeSession();
          break;
        case 16: // settings
          // For the settings, sync, invitations and activities entries, a FileFragment host first
          // pops its matching pane silently, and then the full fragment is opened.
          if (fragmentHost instanceof FileFragment)
            ((FileFragment) fragmentHost).popSettingsSilently();
          
          navigation.getActivity().openFragment(SettingsFragment.class, null, true, false);
          break;
        case 12: // synchronization
          if (fragmentHost instanceof FileFragment)
            ((FileFragment) fragmentHost).popSyncSilently();
          
          // When already on the sync screen, it refreshes that screen instead of opening another
          // SyncFragment.
          if (!currentFragment.getClass().equals(SyncFragment.class))
            navigation.getActivity().openFragment(SyncFragment.class, null, true, false);
          else
            ((SyncFragment) currentFragment).onRefresh();
          
          break;
        case 14: // invitations
          if (fragmentHost instanceof FileFragment)
            ((FileFragment) fragmentHost).popInvitationsSilently();
          
          navigation.getActivity().openFragment(InvitationsFragment.class, null, true, false);
          break;
        case 13: // activities
          if (fragmentHost instanceof FileFragment)
            ((FileFragment) fragmentHost).popActivitiesSilently();
          
          navigation.getActivity().openFragment(ActivitiesFragment.class, null, true, false);
          break;
        default:
          result = false;
      }
      
      return result;
    }
  }

  @Override
  protected int navigateTo(MainActivity activity, Class<? extends Fragment> fragmentClass, boolean backNavigation)
  {
    // Listed screen classes unlock the drawer. Any unknown class selects -1 and locks the drawer
    // closed.
    int menuItem = 10;
    boolean lock = true;
    
    if (FileFragment.class.isAssignableFrom(fragmentClass))
    {
      FileFragment fileFragment = null;

      // On back navigation the top fragment may be of another class, so it is type-checked.
      // Forward navigation to a file screen casts it directly.
      if (backNavigation)
      {
        Fragment curFragment = activity.getTopFragment();
        if (curFragment instanceof FileFragment)
          fileFragment = (FileFragment) curFragment;
      }
      else
        fileFragment = (FileFragment) activity.getTopFragment();

      menuItem = 10;
      
      if (fileFragment != null)
      {
        menuItem = fileFragmentMenuItem(fileFragment);

        // Back navigation to a file screen returns its entry without calling selectItem or
        // changing the lock mode.
        if (backNavigation)
          return menuItem;
      }
      lock = false;
    }
    else if (fragmentClass.equals(SyncFragment.class))
    {
      lock = false;
      menuItem = 12;
    }
    else if (fragmentClass.equals(InvitationsFragment.class))
    {
      menuItem = 14;
      lock = false;
    }
    else if (fragmentClass.equals(ActivitiesFragment.class))
    {
      lock = false;
      menuItem = 13;
    }
    else if (fragmentClass.equals(SettingsFragment.class))
    {
      menuItem = 16;
      lock = false;
    }
    else if (fragmentClass.equals(PreviewFragment.class))
    {
      // A preview takes the entry of the screen beneath it: a FileFragment through its visible
      // pane, another non-preview class through a recursive back-navigation call. No previous
      // screen, or a preview beneath, leaves 10. Example: a preview opened over a file screen
      // showing its sync pane yields 12.
      Class<? extends Fragment> prevFragmentClass = activity.getPreviousFragment() != null ? activity.getPreviousFragment().getClass() : null;
      if (activity.getPreviousFragment() instanceof FileFragment)
        menuItem = fileFragmentMenuItem((FileFragment) activity.getPreviousFragment());
      else if (prevFragmentClass != null && !prevFragmentClass.equals(PreviewFragment.class))
        menuItem = navigateTo(activity, prevFragmentClass, true);
      
      // For non-file classes, the recursive call above may select an entry and set the lock
      // itself. The selectItem and lock mode calls below run last, so they prevail.
      Fragment topFragment = activity.getTopFragment();
      // The drawer stays locked closed only while the top preview reports canFling().
      if (topFragment instanceof PreviewFragment && ((PreviewFragment) topFragment).canFling())
        lock = true;
      else
        lock = false;
    }
    else
    {
      // Unknown fragment
      menuItem = -1;
      lock = true;
    }
    
    selectItem(menuItem);
    
    // locks the drawer closed or unlocks it
    getDrawerLayout().setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    
    return menuItem;
  }

  /** The drawer item of a file screen: the pane that it shows, else the file list's (10). */
  private static int fileFragmentMenuItem(FileFragment fileFragment)
  {
    // The panes are checked in this order, so when both the sync and settings panes are visible,
    // 12 wins.
    if (fileFragment.isSyncVisible())
      return 12;
    if (fileFragment.isInvitationsVisible())
      return 14;
    if (fileFragment.isActivitiesVisible())
      return 13;
    if (fileFragment.isSettingsVisible())
      return 16;
    return 10;
  }
}
