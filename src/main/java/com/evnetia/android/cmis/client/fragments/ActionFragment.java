/*
 * Shows the actions available for the current source and target as a bar beside or below the main
 * content. The bar is either a list or a row whose extra entries move into an overflow
 * PopupWindow. updateFor asks the top FragmentHost's ActionRegistry for actions. loadActions turns
 * them into ActionItem objects in allItems and splits that list into visibleItems and
 * overflowItems. setVisibilityState then lays out or animates the container. Orientation depends
 * on compactness (portrait) and on whether every action has a target, and the popup is dismissed
 * before configuration changes, menu selections, cancel checks and teardown.
 */
package com.evnetia.android.cmis.client.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.view.LinearLayoutDetectKeyboardChange;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.action.Action;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.adapter.ItemAdapter;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.media.AbstractImageLoader;
import com.evnetia.android.cmis.client.adapter.ActionItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * User interface fragment for Actions.  Depending on layout, Actions are displayed as a list of items
 * or as a row of items, whose overflow is shown through a ListView / PopupWindow combination.
 * This class also provides a static method to adjust the associated FragmentHost state.
 */

public class ActionFragment extends BaseFragment implements LinearLayoutDetectKeyboardChange.KeyboardShownListener, AbstractImageLoader.ImageListener {

    private static final Log2 LOG = Log2.getLogger(ActionFragment.class);

    /**
     * Shared by every instance. It is read from an integer resource in each onCreateView and used
     * by getVisibleCount as the number of row entries shown before the overflow takes the rest.
     */
    private static int visibleEntries = 0;
    /**
     * Also static. It is set in onCreateView from the session's isReadOnly flag (false without a
     * session) and decides between animateVisibility and layoutVisibility in setVisibilityState.
     */
    private static boolean useAnimations = false;

    /**
     * allItems holds one ActionItem per loaded Action, visibleItems is always its leading part and
     * overflowItems the remainder. These list instances are created once in onCreateView and given
     * to the adapters, so they are cleared and refilled rather than replaced.
     */
    private ArrayList<ActionItem> allItems;
    private ArrayList<ActionItem> visibleItems;
    private ArrayList<ActionItem> overflowItems;
    private ImageButton overflowButton;
    private PopupWindow overflowPopup;

    private ItemAdapter listAdapter;
    private ItemAdapter.LayoutItemAdapter overflowAdapter;
    private ItemAdapter.PopupItemAdapter overflowListAdapter;

    private List<Action> actions = null;

    /**
     * Last source and target passed to updateFor. targetTime is the target's modification time in
     * milliseconds, or -1 when it has none, and lets a modified instance that still equals the
     * stored target trigger a reload.
     */
    private CmisItem source = null;
    private Object target = null;
    private long targetTime = -1;
    /**
     * visible is the requested state and is set before any animation ends. compact follows
     * portrait orientation. hasItems is true only when every loaded action has a target, which
     * includes an empty action list.
     */
    private boolean visible = false;
    private boolean compact = false;
    private boolean hasItems = false;
    /**
     * The last show or hide animation, kept so the next one can cancel it and take over its
     * animated fraction.
     */
    private Animator animator = null;

    /**
     * actionWidth and actionHeight are the bar's target size along the animated axis, and
     * savedWidth and savedHeight are where the enter animation starts. Hiding sets the target to
     * zero.
     */
    private int actionWidth = 0;
    private int savedWidth = 0;

    private int actionHeight = 0;
    private int savedHeight = 0;

    /**
     * Forwards enter key events to the focused or selected list item.
     */

    public static class ActionKeyListener implements View.OnKeyListener {

        /**
         * Only Enter is handled, for both press and release. The key goes to the ListView's
         * focused child, or else its selected row, and that view's result is returned. Any other
         * key, a non-ListView, or a list with neither view returns false so normal handling
         * continues.
         */
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        View focusedView = null;
                        if (view instanceof ListView) {
                            if (((ListView) view).getFocusedChild() != null) {
                                focusedView = ((ListView) view).getFocusedChild();
                            } else if (((ListView) view).getSelectedView() != null) {
                                focusedView = ((ListView) view).getSelectedView();
                            }
                        }
                        if (focusedView != null) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                return focusedView.onKeyDown(keyCode, event);
                            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                                return focusedView.onKeyUp(keyCode, event);
                            }
                        }
                        break;
                }
            }
            return false;
        }
    }

    /**
     * Applies the loading and offline state of the fragment host to the host and to the action fragment.
     *
     * @param activity     parent activity
     * @param fragmentHost parent fragment host
     */

    public static void applyFragmentState(MainActivity activity, FragmentHost fragmentHost) {
        // multiWindow equals loading when loading is true or the platform is below Android N,
        // otherwise it is the activity's multi-window mode. The host's refresh indicator follows
        // loading and its menu follows multiWindow. The fragment is touched only when its visible
        // flag differs from offline; for example, offline true with a hidden fragment calls
        // setVisibilityState(true, false, loading).
        ActionFragment actionFragment = (ActionFragment) activity.getSecondFragment();
        boolean loading = fragmentHost.isLoading();
        boolean offline = fragmentHost.isOffline();

        boolean multiWindow;

        if (loading || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            multiWindow = loading;
        } else {
            multiWindow = activity.isInMultiWindowMode();
        }

        fragmentHost.setRefreshing(loading);
        fragmentHost.setMenuVisible(multiWindow);

        if (actionFragment != null && actionFragment.isVisible2() != offline) {
            actionFragment.setVisibilityState(offline, false, loading);
        }

    }

    private void setOverflowListAdapter(ItemAdapter.PopupItemAdapter overflowListAdapter) {
        this.overflowListAdapter = overflowListAdapter;
    }

    private void setOverflowAdapter(ItemAdapter.LayoutItemAdapter overflowAdapter) {
        this.overflowAdapter = overflowAdapter;
    }

    private void setListAdapter(ItemAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

    private void setSource(CmisItem source) {
        this.source = source;
    }

    private void setTarget(Object target) {
        this.target = target;
    }

    private void setAllItems(ArrayList<ActionItem> allItems) {
        this.allItems = allItems;
    }

    private void setActions(List<Action> actions) {
        this.actions = actions;
    }

    /**
     * Applies a visibility state at once, without animation. When refresh is set, the refresh
     * indicator and the menu both follow overlay.
     */
    private void layoutVisibility(boolean visible, boolean refresh, boolean overlay, boolean reset) {

        this.visible = visible;

        if (refresh) {
            setRefreshing(overlay);
            setMenuVisible(overlay);
        }

        View contentView = getContentView();
        ViewUtils.setVisibleOrGone(contentView, visible);

        if (visible) {
            // layoutContents must run first because it recomputes actionWidth and actionHeight.
            // The overflow layout sizes the container by width (a side bar), the others by height
            // (a bottom bar).
            layoutContents();

            if (isOverflowLayout()) {
                ViewGroup.LayoutParams p = contentView.getLayoutParams();
                p.width = actionWidth;
                contentView.setLayoutParams(p);
            } else {
                ViewGroup.LayoutParams p = contentView.getLayoutParams();
                p.height = actionHeight;
                contentView.setLayoutParams(p);
            }
        }

    }

    /**
     * refreshVisibleItems must have filled visibleItems first, since copying starts at its size.
     * The button appears only when the item count exceeds getVisibleCount(true), so with hasItems
     * true the popup never holds one item. With visibleEntries 4, five items all show, while six
     * show four plus two in the popup.
     */
    private void populateOverflowItems() {

        getOverflowItems().clear();

        if (getAllItems().size() > getVisibleCount(true)) {

            ViewUtils.setVisibleOrGone(overflowButton, true);

            for (int i = getVisibleItems().size(); i < getAllItems().size(); i++) {

                // These are the same ActionItem instances as in allItems, so the restyle changes
                // them in place. loadActions creates fresh items with the row style on each
                // reload.
                getAllItems().get(i).setIconResId(ResourceIds.DrawableResources.background_fragment_action_overflow_item_definition);
                getAllItems().get(i).setTitleColor(getResources().getColor(ResourceIds.ColorResources.fragment_action_overflow_item_text));
                getOverflowItems().add(getAllItems().get(i));
            }
        } else {
            ViewUtils.setVisibleOrGone(overflowButton, false);
        }

    }

    /**
     * Order matters: the root orientation is set first, then the row bar, which reads the root's
     * current size, then the list.
     */
    private void layoutContents() {

        layoutKeyboardChange();
        layoutActionContent();
        layoutActionList();

    }

    /**
     * The root lldkc_main runs horizontally for the overflow layout and vertically otherwise. On
     * each switch, the weighted and secondary containers are passed to swapLayoutWidthHeight so
     * their size params follow the new axis.
     */
    private void layoutKeyboardChange() {

        LinearLayoutDetectKeyboardChange keyboardChange = (LinearLayoutDetectKeyboardChange) getMainActivity().findViewById(ResourceIds.ViewIdResources.lldkc_main);
        int targetOrientation = isOverflowLayout() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;

        if (keyboardChange != null && keyboardChange.getOrientation() != targetOrientation) {
            ViewUtils.toggleOrientation(keyboardChange);
            ViewUtils.isVisible(keyboardChange);
            ViewUtils.swapLayoutWidthHeight(getWeightedView());
            ViewUtils.swapLayoutWidthHeight(getContentView());
        }

    }

    /**
     * Row mode only, meaning isListMode is false. The bar's orientation is the opposite of the
     * root's set by layoutKeyboardChange: vertical for the overflow layout, horizontal otherwise.
     */
    private void layoutActionContent() {

        LinearLayout actionContent = (LinearLayout) getMainActivity().findViewById(ResourceIds.ViewIdResources.ll_action_content);
        ViewUtils.setVisibleOrGone(actionContent, !isListMode());

        if (!isListMode()) {

            LinearLayoutDetectKeyboardChange keyboardChange = (LinearLayoutDetectKeyboardChange) getMainActivity().findViewById(ResourceIds.ViewIdResources.lldkc_main);

            int rootWidth = keyboardChange.getWidth();
            int rootHeight = keyboardChange.getHeight();

            int targetOrientation = isOverflowLayout() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;

            if (actionContent != null && actionContent.getOrientation() != targetOrientation) {
                ViewUtils.toggleOrientation(actionContent);
                ViewUtils.swapLayoutWidthHeight(actionContent);
                LinearLayout weightedLayout = (LinearLayout) getMainActivity().findViewById(ResourceIds.ViewIdResources.ll_action_weighted);
                ViewUtils.toggleOrientation(weightedLayout);
                ViewUtils.swapLayoutWidthHeight(weightedLayout);
                ViewUtils.swapLayoutWidthHeight(getMainActivity().findViewById(ResourceIds.ViewIdResources.ib_action_overflow));
                // width and height change orientations, so we restore the appropriate saved values
                savedWidth = actionHeight;
                savedHeight = actionWidth;
            } else {
                savedWidth = actionWidth;
                savedHeight = actionHeight;
            }

            // Fixed bar thickness. A vertical bar gets this width and the root's height, while a
            // horizontal bar gets the root's width and this height. For example, a 1080x1920 root
            // with size 56 gives a 1080x56 bar.
            int size = getClientApp().getResources().getDimensionPixelSize(ResourceIds.DimensionResources.fragment_action_height);

            if (targetOrientation == LinearLayout.VERTICAL) {
                actionWidth = size;
                actionHeight = rootHeight;
            } else {
                actionWidth = rootWidth;
                actionHeight = size;

                // Clamping keeps the enter animation from starting taller than the bar's new
                // height.
                if (savedHeight > actionHeight) {
                    savedHeight = actionHeight;
                }
            }

        }
    }

    /**
     * List mode only. Not compact uses menu_width with the full logo. Compact with every action
     * targeted uses menu_small_width with the small logo. Compact otherwise uses menu_medium_width
     * with the full logo.
     */
    private void layoutActionList() {

        LinearLayout actionList = (LinearLayout) getMainActivity().findViewById(ResourceIds.ViewIdResources.ll_action_list);
        ViewUtils.setVisibleOrGone(actionList, isListMode());

        if (isListMode()) {

            int preferredWidth = actionWidth;

            int smallerWidth = getResources().getDimensionPixelSize(ResourceIds.DimensionResources.menu_small_width);
            int mediumWidth = getResources().getDimensionPixelSize(ResourceIds.DimensionResources.menu_medium_width);
            int largerWidth = getResources().getDimensionPixelSize(ResourceIds.DimensionResources.menu_width);

            int logoResId;

            if (isCompact()) {
                if (!hasItems) {
                    actionWidth = mediumWidth;
                    logoResId = ResourceIds.DrawableResources.logo_inverted;
                } else {
                    actionWidth = smallerWidth;
                    logoResId = ResourceIds.DrawableResources.logo_small_inverted;
                }
            } else {
                actionWidth = largerWidth;
                logoResId = ResourceIds.DrawableResources.logo_inverted;
            }

            // The width before this call becomes the animation start unless it was wider than
            // menu_width, in which case the new width is used. For example, a width of 0 left by
            // hiding makes the list grow from 0.
            savedWidth = (preferredWidth > largerWidth) ? actionWidth : preferredWidth;

            int marginLeft, marginRight;

            if (isCompact()) {
                marginLeft = marginRight = getResources().getDimensionPixelSize(ResourceIds.DimensionResources.fragment_action_margin_small);
            } else {
                marginLeft = marginRight = getResources().getDimensionPixelSize(ResourceIds.DimensionResources.fragment_action_margin);
            }

            // Both dividers show only when the adapter holds at least one item.
            int count = getListAdapter().getCount();

            ImageView topDivider = (ImageView) getMainActivity().findViewById(ResourceIds.ViewIdResources.iv_top_divider);
            ImageView bottomDivider = (ImageView) getMainActivity().findViewById(ResourceIds.ViewIdResources.iv_bottom_divider);
            ViewUtils.setVisibleOrGone(topDivider, count > 0);
            ViewUtils.setVisibleOrGone(bottomDivider, count > 0);

            ImageView logo = (ImageView) getMainActivity().findViewById(ResourceIds.ViewIdResources.iv_logo);

            if (logo != null) {
                logo.setImageResource(logoResId);

                LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
                logoParams.setMargins(marginLeft, logoParams.topMargin, marginRight, logoParams.bottomMargin);
                logo.setLayoutParams(logoParams);

                // The logo stays only when fitsLogo finds room for it under all items.
                ViewUtils.setVisibleOrGone(logo, fitsLogo());
            }

            if (actionList != null) {
                FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) actionList.getLayoutParams();
                listParams.setMargins(marginLeft, listParams.topMargin, marginRight, listParams.bottomMargin);
                actionList.setLayoutParams(listParams);
            }
        }

    }

    /**
     * @return whether the visible window height leaves room for the logo below the action items
     */

    private boolean fitsLogo() {

        // Uses the visible display frame, which excludes system bars and the soft keyboard, minus
        // the action bar if there is one. The needed height is the logo minimum plus one item
        // height and minimum spacer per adapter entry. For example, 1650px of content with a 200px
        // logo and ten 96+8px entries needs 1240 and fits. Without an adapter, only the logo
        // height counts.
        final Rect windowRect = new Rect();
        getMainActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);

        ActionBar actionBar = getActionBar();

        int actionBarHeight = actionBar != null ? actionBar.getHeight() : 0;
        int windowContentHeight = windowRect.bottom - windowRect.top - actionBarHeight;

        float logoHeight = getMainActivity().getResources().getDimension(ResourceIds.DimensionResources.fragment_action_minimum_height_with_logo);
        float minimumHeight = logoHeight;

        float valueDefault = 0f;
        float sizeSpacerMinimum = 0;
        float sizeActionItem = 0;

        if (getListAdapter() != null) {

            sizeActionItem = getMainActivity().getResources().getDimension(ResourceIds.DimensionResources.fragment_action_item_height);
            sizeSpacerMinimum = getMainActivity().getResources().getDimension(ResourceIds.DimensionResources.default_spacer_minimum);
            valueDefault = (sizeActionItem + sizeSpacerMinimum) * getListAdapter().getCount();
        }

        minimumHeight += valueDefault;

        return windowContentHeight >= minimumHeight;

    }

    private View getWeightedView() {
        return getMainActivity().findViewById(getMainActivity().getContainerId());
    }

    /**
     * Secondary container holding this fragment's layout; the show and hide code drives its
     * visibility and its width or height.
     */
    private View getContentView() {
        return getMainActivity().findViewById(getMainActivity().getSecondaryContainerId());
    }

    /**
     * Copies the first visibleEntries items when there are more than visibleEntries + 1, else all
     * of them. When hasItems is false the limit is one, so two or more items show one entry and
     * overflow the rest.
     */
    private void refreshVisibleItems() {

        int count = getAllItems().size() > getVisibleCount(true) ? getVisibleCount(false) : getAllItems().size();
        getVisibleItems().clear();

        for (int i = 0; i < count; i++) {
            getVisibleItems().add(getAllItems().get(i));
        }

    }

    private void setVisibleItems(ArrayList<ActionItem> capture) {
        visibleItems = capture;
    }

    /**
     * Does nothing until onCreateView has created allItems. A null or empty list clears the items
     * and leaves hasItems true, while any action without a target makes it false. Each item starts
     * with the row background and text color.
     */
    private void loadActions(List<Action> actions) {

        if (getAllItems() != null) {

            getAllItems().clear();

            boolean hasNoItems = false;

            if (actions != null && !actions.isEmpty()) {

                for (Action info : actions) {

                    URL url = info.getUrl();
                    int logo = info.getIconRes();

                    hasNoItems = hasNoItems || !info.hasTarget();

                    String label = info.getTitle();

                    ActionItem item = new ActionItem(url, logo, label, info, this, info.getUid());
                    item.setIconResId(ResourceIds.DrawableResources.background_fragment_action_item_definition);
                    item.setTitleColor(getResources().getColor(ResourceIds.ColorResources.fragment_action_item_text));
                    getAllItems().add(item);
                }
            }

            // hasItems changes getVisibleCount and isOverflowLayout, so it is set before the lists
            // are split below.
            hasItems = !hasNoItems;

            if (getListAdapter() != null) {
                // The list shows all entries only when every action has a target, and hides them
                // all otherwise.
                getListAdapter().setAllStates(!hasNoItems ? View.VISIBLE : View.GONE);
                getListAdapter().notifyDataSetChanged();
            }

            // Row mode only. Any open popup is closed first because its list is rebuilt, then the
            // items are split. The row adapter then gets opposite states and flags, and every
            // popup entry's state is set to GONE.
            if (!isListMode() && getOverflowAdapter() != null && getOverflowListAdapter() != null && getVisibleItems() != null && getOverflowItems() != null) {
                updateOverflowPopup(true);
                refreshVisibleItems();
                populateOverflowItems();
                getOverflowAdapter().setAllStates(!hasNoItems ? View.VISIBLE : View.GONE);
                getOverflowAdapter().setAllFlags(!hasNoItems ? View.GONE : View.VISIBLE);
                getOverflowAdapter().rebuildViews();
                getOverflowListAdapter().setAllStates(View.GONE);
                getOverflowListAdapter().notifyDataSetChanged();
            }

            // Stored for comparison in updateFor; this is only reached once the item lists exist.
            setActions(actions);
        }

    }

    private void animateVisibility(boolean enter, boolean refresh, final boolean overlay, final boolean multiWindow) {

        // startTime is 1.0 unless an animation exists, in which case its ValueAnimator animated
        // fraction is taken before cancelling it and passed to the new one.
        float startTime = 1.0f;

        if (animator != null) {
            if (animator instanceof ValueAnimator) {
                startTime = ((ValueAnimator) animator).getAnimatedFraction();
            }
            animator.cancel();
        }

        AnimatorListenerAdapter handler = null;

        // With refresh, turning the indicator on and the menu off happen at once. Turning the menu
        // on waits for the animation start, and turning the indicator off waits for its end.
        if (refresh) {

            if (multiWindow) {
                setRefreshing(multiWindow);
            }
            if (!overlay) {
                setMenuVisible(overlay);
            }

            handler = new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (overlay) {
                        setMenuVisible(overlay);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (!multiWindow) {
                        setRefreshing(multiWindow);
                    }
                }
            };
        }

        // Entering lays out first so the size animates from the saved start to the new target.
        // Leaving animates from the current target and then zeroes it, and later layout code reads
        // that zero as the previous size.
        if (enter) {
            layoutContents();
            if (isOverflowLayout()) {
                animator = ViewUtils.showWidthAnimated(getContentView(), savedWidth, actionWidth, startTime, handler);
            } else {
                animator = ViewUtils.expandHeightAnimated(getContentView(), savedHeight, actionHeight, startTime, handler);
            }
        } else {
            if (isOverflowLayout()) {
                animator = ViewUtils.hideWidthAnimated(getContentView(), actionWidth, startTime, handler);
                this.actionWidth = 0;
            } else {
                animator = ViewUtils.collapseHeightAnimated(getContentView(), actionHeight, startTime, handler);
                this.actionHeight = 0;
            }
        }

        // When no animator is returned, the handler is called directly with null so the refresh
        // and menu changes still happen.
        if (animator == null && handler != null) {
            handler.onAnimationStart(null);
            handler.onAnimationEnd(null);
        }

    }

    private void setOverflowItems(ArrayList<ActionItem> overflowItems) {
        this.overflowItems = overflowItems;
    }

    private int getVisibleCount(boolean compare) {

        // With compare true this is the count that must be exceeded before overflow starts; with
        // false it is the number of row entries then shown. Both are 1 when hasItems is false.
        return hasItems ? (compare ? visibleEntries + 1 : visibleEntries) : 1;
    }

    private void setCompact(boolean compact) {

        // Ignored until the activity has a secondary container. The current visible state is
        // re-applied as both enter and overlay, and the stored actions are reloaded so items are
        // split for the new layout.
        if (getContentView() != null) {

            this.compact = compact;

            setVisibilityState(isVisible2(), false, isVisible2());

            loadActions(getActions());
        }

    }

    @Override
    public void setupViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These are static fields, so the most recently created instance sets them for all.
        visibleEntries = getMainActivity().getResources().getInteger(ResourceIds.IntegerResources.fragment_action_entries);
        useAnimations = getServiceHandle() != null ? getServiceHandle().isReadOnly() : false;

        View view = inflater.inflate(ResourceIds.LayoutResources.fragment_action, container, false);

        setAllItems(new ArrayList<ActionItem>());
        ListView list = (ListView) view.findViewById(ResourceIds.ViewIdResources.lv_action);

        // The adapter gets the allItems instance itself, so loadActions refilling it plus
        // notifyDataSetChanged updates the list.
        setListAdapter(new ItemAdapter(getMainActivity(), getAllItems()));
        list.setAdapter(getListAdapter());
        list.setOnKeyListener(new ActionKeyListener());

        LinearLayout weightedView = (LinearLayout) view.findViewById(ResourceIds.ViewIdResources.ll_action_weighted);

        View popup = inflater.inflate(ResourceIds.LayoutResources.popup_action_overflow, container, false);

        // The last argument makes the popup focusable, so its list receives keys such as Enter.
        // setOutsideTouchable lets touches outside dismiss it.
        overflowPopup = new PopupWindow(popup, getResources().getDimensionPixelSize(ResourceIds.DimensionResources.fragment_action_popup_width_with_shadow), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        overflowPopup.setBackgroundDrawable(getResources().getDrawable(ResourceIds.DrawableResources.popup_background_up));
        overflowPopup.setOutsideTouchable(true);

        int id = ResourceIds.ViewIdResources.lv_action_overflow;
        ListView overflowList = (ListView) overflowPopup.getContentView().findViewById(id);
        overflowList.setOnKeyListener(new ActionKeyListener());

        setVisibleItems(new ArrayList<ActionItem>());
        setOverflowItems(new ArrayList<ActionItem>());

        setOverflowAdapter(new ItemAdapter.LayoutItemAdapter(getMainActivity(), getVisibleItems(), weightedView));
        setOverflowListAdapter(new ItemAdapter.PopupItemAdapter(getMainActivity(), getOverflowItems()));
        getOverflowAdapter().rebuildViews();

        overflowList.setAdapter(getOverflowListAdapter());
        overflowButton = (ImageButton) view.findViewById(ResourceIds.ViewIdResources.ib_action_overflow);
        // updateOverflowPopup(false) toggles: it opens a closed popup and closes an open one.
        overflowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                updateOverflowPopup(false);
            }
        });

        // for toggle behavior for appearance and dismissal of popup

        overflowButton.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the release of Enter toggles, so one keystroke does not open and close the
                // popup. The press is left unconsumed.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    boolean stop = false;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            stop = true;
                            updateOverflowPopup(false);
                            break;
                        default:
                            break;
                    }
                    return stop;
                } else {
                    return false;
                }
            }
        });

        overflowButton.setOnLongClickListener(new ActionItem.ActionLongClickListener(this, (String) overflowButton.getContentDescription()));

        // Closes any popup before the first layout pass.
        updateOverflowPopup(true);

        setCompact(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        LinearLayoutDetectKeyboardChange keyboardChange = (LinearLayoutDetectKeyboardChange) getMainActivity().findViewById(ResourceIds.ViewIdResources.lldkc_main);
        if (keyboardChange != null) {
            keyboardChange.setKeyboardShownListener(this);
        }

        return view;
    }

    public void updateFor(CmisItem source, Object target, boolean forceUI) {

        // The source is stored in every case, but the rest runs only with a session and a
        // FragmentHost on top.
        setSource(source);

        Session serviceHandle = getServiceHandle();

        if (serviceHandle != null && getMainActivity().getTopFragment() != null && getMainActivity().getTopFragment() instanceof FragmentHost) {

            // A reload is needed when no target is stored or the new one is not equal to it.
            boolean mustUpdate = !(this.getTarget() != null && this.getTarget().equals(target));

            // the same instance may have been modified, so also compare the modification dates

            if (!mustUpdate && target instanceof CmisEntry && ((CmisEntry) target).getModifiedDate() != null) {
                long modificationDate = ((CmisEntry) target).getModifiedDate().getTime();
                // For an equal CmisEntry, a newer modification time also forces a reload. A stored
                // 1000 and a new 2000 give true, while a new time of 0 or a stored -1 gives false.
                mustUpdate = modificationDate > 0 && getTargetTime() > 0 && getTargetTime() < modificationDate;
            }

            if (mustUpdate) {
                this.setTarget(target);
                // targetTime is refreshed only for CmisEntry targets; any other type keeps the
                // previous time.
                if (this.getTarget() instanceof CmisEntry) {
                    setTargetTime(((CmisEntry) getTarget()).getModifiedDate() != null ? ((CmisEntry) getTarget()).getModifiedDate().getTime() : -1);
                }
            }

            ActionRegistry actionRegistry = ((FragmentHost) getMainActivity().getTopFragment()).getPreferences();
            List<Action> actions;
            boolean updated = forceUI;

            if (actionRegistry != null) {
                actions = actionRegistry.getAvailableActions(((FragmentHost) getMainActivity().getTopFragment()), serviceHandle, serviceHandle.getSessionInfo(), this.getSource(), this.getTarget());

                // Actions are rebuilt when the target changed, none are loaded yet, or the
                // registry's list is not equal to the stored one. forceUI alone only re-applies
                // visibility.
                if (mustUpdate || getActions() == null || !getActions().equals(actions)) {

                    loadActions(actions);

                    updated = true;
                }
            }

            // isVisible holds the host's offline flag. Visibility is re-applied when loading and
            // offline differ or offline differs from the current state, and offline then decides
            // whether the bar shows.
            boolean isRefreshing = ((FragmentHost) getMainActivity().getTopFragment()).isLoading();
            boolean isVisible = ((FragmentHost) getMainActivity().getTopFragment()).isOffline();

            if (isRefreshing != isVisible || isVisible != isVisible2()) {
                updated = true;
            }

            if (updated) {
                setVisibilityState(isVisible, forceUI, isRefreshing);
            }
        }

    }

    @Override
    public void onLoaded(String tag, String image) {
        // Posts message code 2004 with the image string to getHandler3(). It does nothing after
        // onStop clears the ready flag.
        if (isReady()) {
            getHandler3().sendMessage(Message.obtain(getHandler3(), 2004, image));
        }
    }

    @Override
    public void setContentVisible(boolean visible) {

        // true hides the logo in the overflow layout, or the whole content view otherwise. false
        // restores them only while the bar is in its visible state, with the logo still subject to
        // fitsLogo.
        if (visible) {
            if (isOverflowLayout()) {
                ViewUtils.setVisibleOrGone(getMainActivity().findViewById(ResourceIds.ViewIdResources.iv_logo), false);
            } else {
                ViewUtils.setVisibleOrGone(getContentView(), false);
            }
        } else if (isVisible2()) {
            if (isOverflowLayout()) {
                ViewUtils.setVisibleOrGone(getMainActivity().findViewById(ResourceIds.ViewIdResources.iv_logo), fitsLogo());
            } else {
                ViewUtils.setVisibleOrGone(getContentView(), true);
            }
        }

    }

    void setVisibilityState(boolean enter, boolean refresh, boolean overlay) {

        this.visible = enter;

        // multiWindow equals overlay, except that a false overlay on Android N or later takes the
        // activity's multi-window mode. Both paths receive multiWindow as their third argument and
        // overlay as their fourth.
        boolean multiWindow = overlay;

        if (!overlay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            multiWindow = getMainActivity().isInMultiWindowMode();
        }

        if (useAnimations) {
            animateVisibility(enter, refresh, multiWindow, overlay);
        } else {
            layoutVisibility(enter, refresh, multiWindow, overlay);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The popup is closed before menu handling.
        updateOverflowPopup(true);

        return super.onOptionsItemSelected(item);
    }

    public boolean isListMode() {
        // List mode means the fragment's own root view is visible; otherwise the row and overflow
        // views are used.
        return ViewUtils.isVisible(getView());
    }

    public List<Action> getActions() {
        return actions;
    }

    public CmisItem getSource() {
        return source;
    }

    public Object getTarget() {
        return target;
    }

    private void setTargetTime(long targetTime) {
        this.targetTime = targetTime;
    }

    public long getTargetTime() {
        return targetTime;
    }

    public ArrayList<ActionItem> getAllItems() {
        return allItems;
    }

    public ArrayList<ActionItem> getVisibleItems() {
        return visibleItems;
    }

    public ArrayList<ActionItem> getOverflowItems() {
        return overflowItems;
    }

    public ItemAdapter getListAdapter() {
        return listAdapter;
    }

    public ItemAdapter.LayoutItemAdapter getOverflowAdapter() {
        return overflowAdapter;
    }

    public ItemAdapter.PopupItemAdapter getOverflowListAdapter() {
        return overflowListAdapter;
    }

    public boolean isVisible2() {
        return visible;
    }

    public boolean isCompact() {
        return compact;
    }

    public boolean isOverflowLayout() {
        // True in list mode, or in landscape when every action has a target. This decides width
        // versus height sizing, both orientations and where the popup opens.
        return isListMode() || ((!isCompact()) && hasItems);
    }

    @Override
    public boolean isCancelable() {

        // Each cancel check closes the popup before deferring to the base class.
        updateOverflowPopup(true);

        return super.isCancelable();
    }

    @Override
    public boolean handleMessage(Message message) {

        // Adapter exceptions are logged, not rethrown, and true is returned even when the fragment
        // is not ready.
        if (isReady()) {
            try {
                if (isListMode()) {
                    getListAdapter().handleMessage(message);
                } else {
                    getOverflowAdapter().handleMessage(message);
                }
            } catch (Throwable ex) {
                LOG.warn(ex, ex);
            }
        }

        return true;
    }

    /**
     * Shows the overflow popup, or dismisses it if it is showing or dismissal is requested.
     *
     * @param forDismissal whether the popup should only be dismissed
     */

    public void updateOverflowPopup(boolean forDismissal) {

        // With forDismissal false this toggles, and nothing is shown without the activity_main
        // anchor. The offset equals the bar thickness. With the side bar, the popup opens
        // bottom-left, shifted right past the bar. With the bottom bar, it opens bottom-right,
        // raised above the bar. Each uses a matching background.
        if (overflowPopup != null) {
            if (!overflowPopup.isShowing() && !forDismissal) {

                View anchorView = getMainActivity().findViewById(ResourceIds.ViewIdResources.activity_main);

                if (anchorView != null) {

                    int size = getClientApp().getResources().getDimensionPixelSize(ResourceIds.DimensionResources.fragment_action_height);

                    if (isOverflowLayout()) {

                        overflowPopup.setBackgroundDrawable(getResources().getDrawable(ResourceIds.DrawableResources.popup_background_right_up));
                        overflowPopup.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.LEFT, size, 0);
                    } else {

                        overflowPopup.setBackgroundDrawable(getResources().getDrawable(ResourceIds.DrawableResources.popup_background_up));
                        overflowPopup.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.RIGHT, 0, size);
                    }
                }
            } else {
                overflowPopup.dismiss();
            }
        }

    }

    @Override
    public boolean isAttached() {
        // Always false.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Closes the popup before setCompact relays out the bar for the new orientation.
        updateOverflowPopup(true);

        setCompact(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here is undone in onPause, so events arrive only while resumed.
        if (getServiceHandle() != null && getServiceHandle().getEventSource() != null) {
            getServiceHandle().getEventSource().addListener(this);
        }

    }

    @Override
    public void onPause() {

        if (getServiceHandle() != null && getServiceHandle().getEventSource() != null) {

            getServiceHandle().getEventSource().removeListener(this);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // The popup is closed before teardown. The adapters clear their items after the base class
        // has run its destroy.
        updateOverflowPopup(true);

        super.onDestroy();

        if (getListAdapter() != null) {
            getListAdapter().clearItems();
        }

        if (getOverflowAdapter() != null) {
            getOverflowAdapter().clearItems();
        }

        if (getOverflowListAdapter() != null) {
            getOverflowListAdapter().clearItems();
        }

    }

    @Override
    public void onStop() {
        // Clears the ready flag first, so onLoaded and handleMessage ignore later callbacks.
        setReady(false);
        super.onStop();
    }
}
