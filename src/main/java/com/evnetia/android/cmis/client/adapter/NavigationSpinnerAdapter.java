/*
 * Builds the rows of the spinner embedded in the navigation drawer: CMIS workspace folders from
 * the session's storage, plus header rows and one row per service when cloud services exist.
 * loadItems rebuilds the list and stores the row to preselect in the single
 * SpinnerItemSelectedListener that the constructor creates; NavigationMenuAdapter.bindView reads
 * that position when it attaches the spinner. Picking a non-header row while the drawer is open
 * installs a one-shot drawer listener and closes the drawer. The folder is opened or the service
 * switched only in onDrawerClosed, which then restores the drawer's default listener.
 * registerDataSetObserver does nothing, so notifyDataSetChanged reaches no observer.
 */
package com.evnetia.android.cmis.client.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.ui.view.SelectionFilter;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.ColorResources;
import com.evnetia.android.cmis.client.ResourceIds.DimensionResources;
import com.evnetia.android.cmis.client.ResourceIds.DrawableResources;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.cache.WorkspaceFileListener;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class NavigationSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private static final Log2 LOG = Log2.getLogger(NavigationSpinnerAdapter.class);
    
    
    protected final Context context;
    /**
     * The constructor casts the context to MainActivity, so any other Context makes it throw
     * ClassCastException.
     */
    protected final MainActivity activity;
    protected final AdapterView.OnItemSelectedListener itemSelectedListener;
    /**
     * Replaced wholesale by each loadItems call; the getters read whichever list is current.
     */
    protected ArrayList<ActionItem> items;
    /**
     * Written by getView with the position it renders, and read by getDropDownView to choose the
     * accessibility text.
     */
    private int selectedPosition;

    //region --- CONSTRUCTORS ---
    public NavigationSpinnerAdapter(final Context context) {
        this.activity = (MainActivity) context;
        this.context = context;
        // The listener starts at position -1. loadItems, run next, overwrites that only when the
        // session, its file listener and its storage are all present.
        this.itemSelectedListener = new SpinnerItemSelectedListener(this, -1);
        loadItems();
    }

    //endregion

    //region --- HELPERS ---
    // 0: header entry, 1: CMIS folder, 2: cloud service
    private int classifyItem(ActionItem item) {
        // A null item or one whose tag is neither type counts as 0, so an out-of-range position is
        // treated like a header.
        int result = 0;
        if (item != null) {
            if (item.getTag() instanceof CmisWorkspace)
                result = 1;
            else if (item.getTag() instanceof CloudService)
                result = 2;
        }
        return result;
    }

    protected static CmisClientApp getApp() {
        return CmisClientApp.getInstance();
    }

    private static  ServiceRegistry getPreferences() {
        // The app's stats manager, which supplies the navigation event logger used for telemetry
        // here.
        return getApp().getStatsManager();
    }

    public ActionItem getItemAt(int position) {
        ActionItem i = null;
        // Out-of-range positions, -1 included, give null instead of throwing.
        if ((position >= 0) && (position < items.size()))
            i = items.get(position);
        return i;
    }

    /**
     * Returns the row to preselect. Example: two workspaces A and B, where only B's alternate URL
     * contains the default id, and two services with the second one open. The folders become [B,
     * A], the locations header is inserted to give [Loc, B, A], the services header lands at index
     * 3 and the services at 4 and 5, so 5 is returned.
     */
    public int loadItems() {
        int selPosition = 0;

        this.items = new ArrayList<ActionItem>();


        // With no app or session the list stays empty, 0 is returned and the listener's position
        // is left unchanged.
        Session session = (getApp() != null) ? getApp().getConfig() : null;
        {
            if (session != null) {
                WorkspaceFileListener fileListener = session.getFileListener();
                if (fileListener != null) {
                    CmisStorage storage = session.getStorage();
                    if (storage != null) {
                        for (CmisEntry entry : storage) {
                            if (entry instanceof CmisWorkspace) {
                                CmisWorkspace rootFolder = (CmisWorkspace) entry;
                                // Each workspace gets its own start and end telemetry pair; the
                                // finally block logs the closing event and ends the event even if
                                // building the row throws.
                                EventLogger telemetrySuperEvent = getPreferences().getNavigation();
                                try {
                                    long superUniqueEventId = 0L;
                                    final long uniqueEventId = 1001L;
                                    byte _eventCode = (byte) 70;
                                    byte type_code = (byte) 1;
                                    telemetrySuperEvent.logWithArgs(superUniqueEventId, uniqueEventId, _eventCode, type_code, new Object[0]);

                                    // A folder whose alternate URL contains the default workspace
                                    // id is moved to the front; others keep storage order. When
                                    // several match, each is inserted at 0, so the last match ends
                                    // up first.
                                    String filter = session.getDefaultWorkspaceId(0L);
                                    ActionItem item = new ActionItem(null, fileListener.getFlagResourceId(rootFolder), rootFolder.getName(), rootFolder);
                                    if (rootFolder.getAlternateUrl().toString().contains(filter))
                                        items.add(0, item);
                                    else
                                        items.add(item);
                                } finally {
                                    telemetrySuperEvent.log(0L, 1001L, (byte) 70, (byte) 2);
                                    Telemetry.end(0L);
                                }
                            }
                            }


                List<CloudService> services = CloudServices.listServices();
                        if (!services.isEmpty()) {
                            // More than one folder keeps the folder rows under a locations header.
                            // With exactly one folder, or none, the list is cleared and only the
                            // cloud rows remain, starting at index 0.
                            boolean hasLocations = items.size() > 1;
                            int titleResId = hasLocations ? StringResources.StrLocations : StringResources.StrLocation;
                            // The services header title switches to its plural form when more than
                            // one service is listed.
                            int actionTitleResId = services.size() > 1 ? StringResources.StrEvnetiaCloudServices : StringResources.StrCloud;
                            if (hasLocations) {
                                String title = context.getString(titleResId);
                                ActionItem item = new ActionItem(null, 0, title, null);
                                item.setIconVisibility(View.GONE);
                                items.add(0, item); // the locations header
                            }
                            else
                                items.clear();
                            String title = context.getString(actionTitleResId);
                            ActionItem item = new ActionItem(null, 0, title, null);
                            item.setIconVisibility(View.GONE);
                            // Position 1 is the first row after the list's first header; the row of
                            // the open service is selected instead. Without services the list holds
                            // only folders and 0 is returned.
                            selPosition = 1;
                            items.add(item); // the cloud services header

                            for (CloudService info : services) {
                                if (CloudServiceFragment.isServiceOpen(getApp(), info))
                                    selPosition = items.size();
                                item = new ActionItem(null, DrawableResources.ic_file_cloud_service, info.getName(), info);
                                items.add(item);
                            }
                        }
                        else
                            selPosition = 0;

            // Always true for the listener built in the constructor; the stored position is what
            // bindView restores on the spinner.
            if (itemSelectedListener instanceof SpinnerItemSelectedListener) {
             ((SpinnerItemSelectedListener)itemSelectedListener).setPosition(selPosition);
            }
                    }
                }
            }
        }

        return selPosition;
}


    //endregion

    //region --- GETTERS/SETTERS ---
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public AdapterView.OnItemSelectedListener getItemSelectedListener() {
        return this.itemSelectedListener;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }
    //endregion

    //region --- ADAPTER INTERFACE ---

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Observers are never registered, so changes to the list are not pushed to the spinner.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @SuppressLint("InflateParams")
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The row is dereferenced below, so position must be in range.
        ActionItem item = getItemAt(position);

        if (convertView == null)
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutResources.navigation_menu_spinner_dropdown_item, null, false);

        ImageView iconView = (ImageView) convertView.findViewById(ViewIdResources.icon);
        TextView titleView = (TextView) convertView.findViewById(ViewIdResources.title);
        // Header rows carry no tag and are disabled in the dropdown.
        convertView.setEnabled(item.getTag() != null);

        if (iconView != null) {
            iconView.setImageResource(item.getIconResId());
            iconView.setVisibility(item.getIconVisibility());
        }

        if (titleView != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT, padding = 0, resId = 0;

            titleView.setText(item.getLabel());
            titleView.setVisibility(item.getTitleVisibility());

            // A row counts as a header when its icon is hidden or has no resource. Headers keep
            // full width, get left padding and the title background; other rows get the fixed
            // dropdown width, zero padding, and background 0, which removes any background.
            if ((item.getIconVisibility()==View.GONE) ||  (item.getIconResId()==0))
            {
                // header entry
                padding = getApp().getResources().getDimensionPixelSize(DimensionResources.menu_item_padding);
                resId = ColorResources.navigation_menu_spinner_title_background_normal;
            }
            else
                width = getApp().getResources().getDimensionPixelSize(DimensionResources.menu_item_spinner_dropdown_width);

            // width in pixels
            ViewGroup.LayoutParams params = titleView.getLayoutParams();
            params.width = width;
            titleView.setLayoutParams(params);


            titleView.setPadding(padding, titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
            titleView.setBackgroundResource(resId);
        }

        // Accessibility
        String s  = item.getLabel();
        // The accessibility state follows the position last rendered by getView, while the
        // highlight below follows whether the service is open, so each is decided on its own.
        boolean isSelected = (getSelectedPosition() ==position);
        int resId =  isSelected ? StringResources.StrA11YButtonSelected : StringResources.StrA11YButtonNotSelected;

        convertView.setContentDescription(MessageFormat.format(context.getString(resId), s));

        // Only cloud service rows can be highlighted; folder and header rows always get the
        // default background.
        if (item.getTag() instanceof CloudService && CloudServiceFragment.isServiceOpen(getApp(), (CloudService) item.getTag())) {
            convertView.setSelected(true);
            convertView.setBackgroundResource(DrawableResources.background_navigation_menu_spinner_item_selected);
        } else {
            convertView.setSelected(false);
            convertView.setBackgroundResource(DrawableResources.background_navigation_menu_spinner_item_definition);
        }



        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {

        // The listener also uses this value to tell headers (0) from selectable rows.
        return classifyItem(getItemAt(position));
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutResources.navigation_menu_spinner_item, parent, false);

        ImageView iconView = (ImageView) convertView.findViewById(ViewIdResources.icon);




        // Reads the list directly, so an out-of-range position throws here, unlike getItemAt.
        iconView.setImageResource(items.get(position).getIconResId());
        iconView.setVisibility(items.get(position).getIconVisibility());
        // Records the rendered row for the accessibility text in getDropDownView.
        setSelectedPosition(position);
        if (getCount() == 1) {
            // swallow clicks when there is nothing to choose from
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
               }
        return convertView;
    }
    //endregion

    public static class SpinnerItemSelectedListener implements SelectionFilter {

        /**
         * The adapter whose rows and activity this listener works with.
         */
        final NavigationSpinnerAdapter spinner;
        /**
         * The row to restore when the spinner is attached; loadItems writes it and
         * NavigationMenuAdapter.bindView reads it.
         */
        int position = 0;

        /**
         * Private, so only the adapter's constructor creates one.
         */
        private SpinnerItemSelectedListener(NavigationSpinnerAdapter spinner, int index) {
            this.spinner = spinner;
            setPosition(index);
        }

        private MainActivity getActivity() {
            return spinner.activity;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public boolean isSelectable(int position) {
            // Headers and out-of-range positions are never selectable; folder rows always are. A
            // service row is selectable at position 1, or when isServiceOpenAndWarn returns false.
            // That check runs for every service row, position 1 included, because it is evaluated
            // before the OR.
            boolean result = false;
            if (spinner.getItemViewType(position) != 0) {
                ActionItem item = spinner.getItemAt(position);
                result = true;
                if (item != null) {
                    Object tag = item.getTag();
                    if (tag instanceof CloudService) {
                        CloudService service = (CloudService) tag;
                        final boolean isFabsoftCloud = position == 1;
                        final boolean closed = !CloudServiceFragment.isServiceOpenAndWarn(getApp(), service, false);
                        result = isFabsoftCloud || closed;
                    }
                }
            }
            return result;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, final int position, final long id) {

           // Fetched once for the checks below; the closing callback fetches the helper again.
           final NavigationDrawer navigationDrawerHelper = getActivity().getDrawerHelper();

            // Acts only when the drawer helper exists, its layout's isDrawerOpen(Gravity.LEFT) check holds
            // and the row is not a header; otherwise the selection is ignored.
            if ((navigationDrawerHelper != null) && (navigationDrawerHelper.getDrawerLayout().isDrawerOpen(Gravity.LEFT)) && (spinner.getItemViewType(position) != 0)) {
                // the selection is handled once the drawer has been closed
                navigationDrawerHelper.setDrawerListener2(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // The row is looked up by the captured position when the drawer closes,
                        // not when it was picked.
                        ActionItem item = spinner.getItemAt(position);
                        if (item != null) {
                            Object tag = item.getTag();
                            if (tag instanceof CmisWorkspace) {
                                // For a folder, the top fragment is taken before
                                // callSuperBackPressed runs. Its arguments are reused only when a
                                // transaction is pending and it is a FragmentHost. The fragment
                                // class is reopened, and the FileFragment is then looked up after
                                // openFragment, falling back to the top fragment.
                                android.support.v4.app.Fragment fragment = getActivity().getTopFragment();
                              Class clazz = getActivity().callSuperBackPressed();
                                Bundle args = (getActivity().hasPendingTransaction() && (fragment instanceof FragmentHost)) ? ((FragmentHost) fragment).getArguments() : null;

                              getActivity().openFragment(clazz, args, true, false);

                                fragment = getActivity().findFragmentByClass(FileFragment.class);
                                if (fragment == null)
                                    fragment = getActivity().getTopFragment();

                                if (fragment instanceof FileFragment)
                                    ((FileFragment) fragment).showFolder((CmisWorkspace) tag, true);
                            } else if (tag instanceof CloudService) {

                                CloudService service = (CloudService) tag;

                                EventLogger telemetrySuperEvent = getPreferences().getNavigation();
                                long superUniqueEventId = 0L;
                                // The event id returned by logText is reused for the closing log,
                                // for Telemetry.end and for trySwitchService, so all of them refer
                                // to the same event.
                                superUniqueEventId = Telemetry.logText(superUniqueEventId, getPreferences().getCurrentUser());
                                try {

                                    final long uniqueEventId = 1004L;
                                    byte _eventCode = (byte) 50;
                                    byte type_code = (byte) 1;
                                    telemetrySuperEvent.logWithArgs(superUniqueEventId, uniqueEventId, _eventCode, type_code, new Object[0]);

                                    // When the switch returns false and the top fragment is a
                                    // FragmentHost, a fixed message code is sent to its handler.
                                    if (!CloudServiceFragment.trySwitchService(getApp(), getActivity(), service, true, superUniqueEventId) && (getActivity().getTopFragment() instanceof FragmentHost))
                                        ((FragmentHost) getActivity().getTopFragment()).getHandler3().sendEmptyMessage(2005);
                                } finally {
                                    telemetrySuperEvent.log(superUniqueEventId, 1004L, (byte) 50, (byte) 2);
                                    Telemetry.end(superUniqueEventId);
                                }
                            }
                        }

                        // Runs even when no row was found at the position, so this one-shot
                        // listener is always swapped back for the default one.
                        NavigationDrawer drawer = getActivity().getDrawerHelper();
                        drawer.setDrawerListener2(drawer.getDefaultDrawerListener());
                    }
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                    }
                });

                // Closing triggers the onDrawerClosed above, so that listener has to be installed
                // before this call.
                navigationDrawerHelper.getDrawerLayout().closeDrawers();

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }


}
