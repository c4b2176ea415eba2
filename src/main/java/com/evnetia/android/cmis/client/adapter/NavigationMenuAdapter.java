/*
 * Feeds the navigation drawer's list of rows. Each MenuItem holds one row's state: flags for which
 * views are enabled and visible, an icon, a title, a badge count, an optional embedded spinner and
 * a click listener. getView inflates a row or reuses one, and getViewHolder caches the row's child
 * views in the view tag. bindView then copies the item's state into those views and hands the
 * holder back to the item, so callers can reach the live spinner through getSpinner. The id passed
 * to setSelectedId decides which row gets the selected background and accessibility text, but
 * neither it nor item changes refresh anything until a row is bound again.
 */
package com.evnetia.android.cmis.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.view.ExtendedSpinner;
import com.evnetia.android.cmis.client.ResourceIds.DrawableResources;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class NavigationMenuAdapter extends BaseAdapter {

        private final Context context;
        private final ArrayList<MenuItem> items;
        /**
         * Defaults to 0 until setSelectedId is called, so before that an item whose id is 0 is
         * drawn as the selected row.
         */
        private int selectedId;


    /**
     * Child views of one row, found by id once and kept in the row's tag so a recycled row skips
     * the findViewById lookups.
     */
    protected static class MenuItemViewHolder {
        protected View rootView = null;
        protected ImageView icon = null;
        protected TextView titleView = null;
        protected ExtendedSpinner spinner = null;
        protected TextView notificationView = null;
        protected FrameLayout notificationContainer = null;
    }

    /**
     * State for one drawer row. The constructors set every enabled and visible flag to true, while
     * the spinner starts hidden and the badge starts hidden with a count of 0. The root, icon and
     * title flags have only private setters that nothing here calls after construction, so they
     * stay true.
     */
    public static class MenuItem {

        // enabled states of the item's views
        private boolean rootEnabled, iconEnabled, titleEnabled, spinnerViewEnabled;
        // visibility of the item's views
        private boolean rootVisible, iconVisible, titleVisible;
        /**
         * No setter exists for this flag, so bindView always passes true for both badge views.
         */
        private boolean notificationEnabled = true;
        private boolean spinnerEnabled = false;
        private boolean notificationShown = false;
        private int notificationCount = 0;
        private int itemId, iconResId;
        private String title;
        private SpinnerAdapter spinnerAdapter;
        private AdapterView.OnItemSelectedListener spinnerListener;
        private View.OnClickListener clickListener;
        private MenuItemViewHolder viewHolder = null;
        /**
         * The drawer that supplies the click listener at construction; clearReferences sets it to
         * null.
         */
        private NavigationDrawer model;

        /**
         * itemId is stored before findClickListener is called because the listener is looked up by
         * this item's id. The model must be non-null, since getModel() is dereferenced here.
         */
        public MenuItem(NavigationDrawer model, int itemId) {
            this.model = model;
            this.setItemId(itemId);
            this.setRootVisible(true);
            this.setRootEnabled(true);
            this.setIconEnabled(true);
            this.setIconVisible(true);
            this.setSpinnerViewEnabled(true);
            this.setTitleEnabled(true);
            this.setTitleVisible(true);
            setClickListener(getModel().findClickListener(getModel(), getItemId()));
        }

        public MenuItem(NavigationDrawer model, int itemId, int iconResId, int titleResId) {
            // Resolves the title resource through the model's activity, so both the model and its
            // activity must exist at construction.
            this(model, itemId, iconResId, model.getActivity().getString(titleResId));
        }

  public MenuItem(NavigationDrawer model, int itemId, int iconResId, String title) {
            // Chains to the two-argument constructor, so the default flags and the click listener
            // are in place before the icon and title are set.
            this(model, itemId);
            setIconResId(iconResId);
            this.setTitle(title);
        }

        private MenuItem setItemId(int itemId) {
            this.itemId = itemId;
            return this;
        }

        private MenuItem setIconResId(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        private MenuItem setRootEnabled(boolean enabled) {
            this.rootEnabled = enabled;
            return this;
        }

        private MenuItem setRootVisible(boolean visible) {
            this.rootVisible = visible;
            return this;
        }

        private MenuItem setIconEnabled(boolean enabled) {
            this.iconEnabled = enabled;
            return this;
        }

        private MenuItem setIconVisible(boolean visible) {
            this.iconVisible = visible;
            return this;
        }

        private MenuItem setTitleEnabled(boolean enabled) {
            this.titleEnabled = enabled;
            return this;
        }

        private MenuItem setTitleVisible(boolean visible) {
            this.titleVisible = visible;
            return this;
        }

        private MenuItem setSpinnerViewEnabled(boolean enabled) {
            this.spinnerViewEnabled = enabled;
            return this;
        }

        public MenuItem setClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        public MenuItem setSpinnerListener(AdapterView.OnItemSelectedListener listener) {
            this.spinnerListener = listener;
            return this;
        }

        public MenuItem setSpinnerAdapter(SpinnerAdapter spinnerAdapter) {
            this.spinnerAdapter = spinnerAdapter;
            return this;
        }

        public MenuItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public MenuItem setSpinnerEnabled(boolean enabled) {
            this.spinnerEnabled = enabled;
            return this;
        }

        /**
         * Drops the links to the drawer, spinner adapter, listeners and view holder. Afterwards
         * getModel and getSpinner return null, and a later bind sets a null click listener and a
         * null spinner adapter on the row.
         */
        public void clearReferences() {
            model = null;
            spinnerAdapter = null;
            spinnerListener = null;
            clickListener = null;
            viewHolder = null;
        }

        /**
         * Returns whether the stored count changed, compared against the raw argument. Negative
         * values clamp to 0 and hide the badge. For example, a count of 3 set to -2 returns true,
         * stores 0 and hides the badge; a count of 0 set to -1 also returns true, though the
         * stored value stays 0.
         */
        public boolean setNotificationCount(int i) {
            boolean c = this.notificationCount != i;
            this.notificationCount = i;

            if(notificationCount <=0)
            {
                this.notificationCount = 0;
                setNotificationShown(false);
            }
            else
                setNotificationShown(true);

            return c;
        }

        /**
         * Reports a change in every case except null to null and a holder equal to the current
         * one; going from a holder to null counts as a change because equals(null) is false.
         * bindView ignores the result.
         */
        public boolean setViewHolder(MenuItemViewHolder holder) {
            boolean c = false;
            if ((this.viewHolder == null) &&(holder == null))
                c = false;
            else if (this.viewHolder == null)
                c = true;
            else if (!this.viewHolder.equals(holder))
                c = true;
            this.viewHolder = holder;
            return c;
        }

        public NavigationDrawer getModel() {

            return this.model;
        }

        public MenuItem setNotificationShown(boolean shown) {
            this.notificationShown = shown;
            return this;
        }

        public int getItemId() {
            return this.itemId;
        }

        /**
         * Returns the spinner of the row this item was last bound to, or null before any binding
         * or after clearReferences.
         */
        public ExtendedSpinner getSpinner() {
            return getViewHolder() != null ? getViewHolder().spinner : null;
        }

        public SpinnerAdapter getSpinnerAdapter() {
            return spinnerAdapter;
        }

        public AdapterView.OnItemSelectedListener getSpinnerListener() {
            return spinnerListener;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public MenuItemViewHolder getViewHolder() {
            return viewHolder;
        }

}

    //region --- CONSTRUCTORS ---
    public NavigationMenuAdapter(Context context, ArrayList<MenuItem> items) {
        this.context = context;
        this.items = items;
    }
    //endregion

    //region --- GETTERS/SETTERS ---
    public int getSelectedId() {
        return this.selectedId;
    }

    /**
     * Linear scan in list order: with duplicate ids the first match wins, and an id with no match
     * gives null.
     */
    public MenuItem findItemById(int itemId) {
        MenuItem item = null;

        for (Iterator<MenuItem> iterator = items.iterator(); iterator.hasNext(); ) {
            MenuItem i = iterator.next();
            if (itemId == i.getItemId()) {
                item = i;
                break;
            }
        }

        return item;
    }

    /**
     * The first call for a row view looks up its children and stores the holder in the tag; later
     * calls return the cached holder. Any reused view must have been inflated from the row layout,
     * or the casts can fail.
     */
    protected MenuItemViewHolder getViewHolder(View convertView)
    {
        MenuItemViewHolder holder = (MenuItemViewHolder) convertView.getTag();

        if (holder == null) {
            holder = new MenuItemViewHolder();

            holder.rootView = convertView;
            holder.icon = (ImageView) convertView.findViewById(ViewIdResources.iv_icon);
            holder.titleView = (TextView) convertView.findViewById(ViewIdResources.tv_title);
            holder.spinner = (ExtendedSpinner) convertView.findViewById(ViewIdResources.spinner);
            holder.notificationView = (TextView) convertView.findViewById(ViewIdResources.tv_notification);
            holder.notificationContainer = (FrameLayout) convertView.findViewById(ViewIdResources.fl_notification);

            convertView.setTag(holder);
        }
        return holder;
    }

    protected void bindView(View convertView, MenuItem menuItem, int index) {
        MenuItemViewHolder holder;

        holder = getViewHolder(convertView);

        if (menuItem != null) {
            menuItem.setViewHolder(holder);

            // The spinner adapter and listener are replaced only when the item's adapter differs
            // from the one already on the spinner, so rebinding the same item does not reset the
            // spinner's selection.
            if (holder.spinner.getAdapter() != menuItem.getSpinnerAdapter()) {

                holder.spinner.setAdapter(menuItem.getSpinnerAdapter());

                // Any spinner listener set on an item must be a
                // NavigationSpinnerAdapter.SpinnerItemSelectedListener; any other type makes this
                // cast throw ClassCastException.
                NavigationSpinnerAdapter.SpinnerItemSelectedListener listener = (NavigationSpinnerAdapter.SpinnerItemSelectedListener)menuItem.getSpinnerListener();

                if (listener != null) {

                    if (holder.spinner.getOnItemSelectedListener() != listener) {
                        // Restores the position the listener holds (the open service's row when
                        // loadItems found cloud services) before the listener is set, so the
                        // restored row is not taken for the user's pick.
                        holder.spinner.setSelection(listener.getPosition(), false);
                        holder.spinner.setOnEveryItemSelectedListener(listener);
                    }
                }
            }

            ViewUtils.setEnabledIfChanged(holder.rootView,  menuItem.rootEnabled);
            ViewUtils.setEnabledIfChanged(holder.icon,  menuItem.iconEnabled);
            ViewUtils.setEnabledIfChanged(holder.titleView,  menuItem.titleEnabled);
            ViewUtils.setEnabledIfChanged(holder.spinner,  menuItem.spinnerViewEnabled);
            ViewUtils.setEnabledIfChanged(holder.notificationView,  menuItem.notificationEnabled);
            ViewUtils.setEnabledIfChanged(holder.notificationContainer,  menuItem.notificationEnabled);

            // The spinner's visibility is driven by spinnerEnabled, while spinnerViewEnabled only
            // feeds its enabled state above, so a spinner stays hidden until
            // setSpinnerEnabled(true) is called.
            ViewUtils.setVisibleOrGone(holder.rootView,  menuItem.rootVisible);
            ViewUtils.setVisibleOrGone(holder.icon,  menuItem.iconVisible);
            ViewUtils.setVisibleOrGone(holder.titleView,  menuItem.titleVisible);
            ViewUtils.setVisibleOrGone(holder.spinner,  menuItem.spinnerEnabled);
            ViewUtils.setVisibleOrGone(holder.notificationView,  menuItem.notificationShown);
            ViewUtils.setVisibleOrGone(holder.notificationContainer,  menuItem.notificationShown);

            holder.icon.setImageResource(menuItem.iconResId);
            holder.titleView.setText(menuItem.title);
            holder.notificationView.setText(String.valueOf(menuItem.notificationCount));
            // The same listener object serves clicks and, when it also implements
            // View.OnKeyListener, key presses; otherwise any key listener left from an earlier
            // binding is removed.
            View.OnClickListener listener = menuItem.getClickListener();
            holder.rootView.setOnClickListener(listener);
            // needed for keyboard navigation
            holder.rootView.setOnKeyListener(listener instanceof View.OnKeyListener ? (View.OnKeyListener) listener : null);

             // Accessibility
            String s = menuItem.title;
            // The badge count is appended to the spoken text. For example, the title "Inbox" with
            // a shown badge of 4 becomes "Inbox, 4" before it is formatted.
            if (menuItem.notificationShown)
                s += ", " + String.valueOf(menuItem.notificationCount);
            // Only the selected row becomes focusable in touch mode, and only while accessibility
            // is enabled; every other row has it turned off on each bind.
            boolean b = ViewUtils.isAccessibilityEnabled(context);

            final boolean isSelected = (getSelectedId() == menuItem.getItemId()) ;
            int resId = isSelected?StringResources.StrA11YButtonSelected:StringResources.StrA11YButtonNotSelected;
            // The title text is passed as argument {0} to the selected or not-selected pattern
            // taken from string resources.
            String contentDescription = MessageFormat.format(context.getString(resId), s);
            holder.rootView.setContentDescription(contentDescription);
            if (isSelected) {
                 holder.rootView.setSelected(true);
                holder.rootView.setFocusableInTouchMode(b);
                holder.rootView.setBackgroundResource(DrawableResources.background_navigation_menu_item_selected);
            } else  {
                holder.rootView.setSelected(false);
                 holder.rootView.setFocusableInTouchMode(false);
                holder.rootView.setBackgroundResource(DrawableResources.background_navigation_menu_item_definition);
            }
        }
    }

        /**
         * Returns the list position of the first item with the given id, or -1. For example, ids
         * [5, 7, 7] looked up with 7 give 1, because the loop breaks before index is incremented
         * again.
         */
        public int indexOfItemId(int itemId) {
            int index = 0;
            int i = -1;

            for (Iterator<MenuItem> iterator = items.iterator(); iterator.hasNext(); index++) {
                MenuItem item = iterator.next();
                if (itemId == item.getItemId()) {
                    i = index;
                    break;
                }
            }

            return i;
        }

    /**
     * Only stores the id; rows show the new selection once they are bound again.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }
    //endregion

    //region --- ADAPTER INTERFACE ---
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Reports the menu item's own id rather than its position, so AdapterView callbacks
        // receive the menu id.
        return items.get(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates with the parent so layout params apply, but does not attach the view to it; a
        // supplied convertView is reused as it is.
        if (convertView == null)
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutResources.navigation_menu_item, parent, false);

        MenuItem item = (MenuItem) getItem(position);
        // A null list element leaves the row as inflated or as it was last bound.
        if (item != null)
            bindView(convertView, item, position);
        return convertView;
    }
    //endregion

}
