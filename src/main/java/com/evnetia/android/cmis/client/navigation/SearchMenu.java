/*
 * SearchMenu runs the action-bar search field of a file fragment. It inflates and wires the search
 * action view and fills a dropdown with past terms. It builds one toggle tab per search category
 * from the app config, and on submit it stores the chosen category and term and asks the fragment
 * to run the search. The expand and collapse callbacks show or hide a gray overlay, the tabs and
 * the action bar background, and set the fragment's start-mode argument to 2 or 0. An expand
 * request made before the menu item exists is kept in pendingExpand and retried from
 * onPrepareOptionsMenu.
 */
package com.evnetia.android.cmis.client.navigation;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisSearch;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.talrania.android.utils.ui.menu.ActionHandler;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.sync.SearchHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves one fragment, and the fragment's search term is the only source of the
 * current query; after release the fragment-dependent paths return early.
 */
public class SearchMenu implements MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener, ActionHandler
{
	private final static Log2 logger = Log2.getLogger(SearchMenu.class);
	
	/**
	 * Null when the constructor got a null fragment, and again after release, so most methods
	 * check it first.
	 */
	private FileFragment		fragment				= null;
	private MenuItem			searchMenuItem			= null;
	private SearchView			searchView				= null;
	private EditText			searchText				= null;
	/**
	 * Holds the tab toggle buttons and sends their clicks to submitSearch.
	 */
	private TabListener			tabListener				= null;
	/**
	 * Dropdown items for the search field; applySearch keeps the latest submitted term at position
	 * 0.
	 */
	private ArrayAdapter<String>
								suggestionAdapter		= null;
	/**
	 * Changed only by the expand and collapse callbacks, which ignore duplicate events by checking
	 * it.
	 */
	private boolean				expanded				= false;
	/**
	 * True while an expand was asked for before searchMenuItem existed; setExpanded clears it once
	 * the item is there.
	 */
	private boolean				pendingExpand			= false;
	private View				overlay					= null;
	private LinearLayout		tabContainer			= null;
	
	/**
	 * While true, the constructor sets up suggestions and onPrepareOptionsMenu retries expansion
	 * or refreshes the query.
	 */
	private final boolean searchEnabled 	= true;
	private final boolean tabsEnabled 		= false;
	/**
	 * While false, setSearchVisible updates the action bar background.
	 */
	private final boolean hidden 			= false;
	
	/**
	 * A null fragment leaves every field unset. The overlay and tab container are looked up in
	 * contentView by id.
	 */
	public SearchMenu(FileFragment fragment, View contentView)
	{
		if (fragment != null)
		{
			this.fragment = fragment;
			this.tabListener = new TabListener(this);
			this.overlay = contentView.findViewById(R.id.v_gray_overlay);
			this.tabContainer = (LinearLayout)contentView.findViewById(R.id.tab_search_buttons);
			if (searchEnabled)
			{
				List<String> suggestions = new ArrayList<String>(20);
				// Seeds the list with at most one entry, the fragment's current term, so the
				// dropdown has it before history arrives.
				if (!StringUtils.isNullOrEmpty(getQuery()))
				{
					suggestions.add(getQuery());
				} else if (!StringUtils.isNullOrEmpty(this.fragment.getSearchTerm()))
				{
					suggestions.add(this.fragment.getSearchTerm());
				}
				// The adapter is backed by the list; 20 is only its starting capacity, not a
				// limit.
				this.suggestionAdapter = new ArrayAdapter<>(fragment.getContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, suggestions);
				SearchHistory searchHistory = fragment.getServiceHandle().getSearchHistory();
			
				if (searchHistory != null)
				{
					// Telemetry bracket: the same event is logged before and after the load with a
					// different final argument, and the finally block logs the closing entry and
					// ends the span even if loadSuggestions throws.
					EventLogger sensor = getServiceRegistry().getFileFragment();
					long startTime = Telemetry.logText(0L, getServiceRegistry().getCurrentUser());
					try
					{
						sensor.logWithArgs(startTime, 1003L, (byte)50, (byte)1, new Object[0]);
						searchHistory.loadSuggestions(fragment.getHandler3(), this.suggestionAdapter, startTime);
					} finally
					{
						sensor.log(startTime, 1003L, (byte)50, (byte)2);
						Telemetry.end(startTime);
					}
				}
			}
		}
	}

	/**
	 * Persists the search type in the session under PREFSEARCHTYPE so populateTabs can reselect it
	 * later, then updates the term, history and dropdown.
	 */
	private void applySearch(int searchType, String searchTerm)
	{
		CmisClientApp.getInstance().getSession().putInt(SearchTab.PREFSEARCHTYPE, searchType);
		setSearchTerm(searchTerm);
		SearchHistory searchHistory = CmisClientApp.getInstance().getConfig().getSearchHistory();
		if (searchHistory != null)
		{
			searchHistory.saveSearchText(searchTerm);
		}
		if (this.suggestionAdapter != null)
		{
			// Removing before inserting keeps terms unique: with [a, b, c] and term b, remove
			// gives [a, c] and insert gives [b, a, c].
			this.suggestionAdapter.remove(searchTerm);
			this.suggestionAdapter.insert(searchTerm, 0);
		}
	}

	/**
	 * Call after changing the overlay's visibility; a visible overlay makes the fragment view
	 * non-clickable and unfocusable, and a GONE one restores both.
	 */
	private void updateOverlayInteractive(View targetOverlay)
	{
		if (targetOverlay != null)
		{
			boolean clickable = targetOverlay.getVisibility() == View.GONE;

			// disable file fragment when search is expanded to prevent ambiguous focus handling
			if (this.fragment.getView() != null)
			{
				this.fragment.getView().setClickable(clickable);
				this.fragment.getView().setFocusable(clickable);
				this.fragment.getView().setFocusableInTouchMode(clickable);
			}
		}
	}

	/**
	 * The text step assigns searchText, which onCreateOptionsMenu uses right after styling.
	 */
	private void styleSearchView(SearchView targetSearchView)
	{
		styleSearchBackground(targetSearchView);
		styleSearchText(targetSearchView);
		styleSearchExtra(targetSearchView);
	}

	private void styleSearchBackground(SearchView targetSearchView)
	{
		try
		{
			// The framework view is found by resource name; if the lookup fails, findViewById
			// yields null and the exception is caught and logged, so menu creation goes on.
			targetSearchView.findViewById(targetSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null)).setBackgroundResource(R.drawable.textfield_searchview_holo_light);
		} catch (Exception e)
		{
			SearchMenu.logger.warn("SearchMenu::styleSearchView: failed to style background to focused blue underline", e);
		}
	}

	/**
	 * The threshold is raised above the text length before setQuery so the dropdown does not pop
	 * up for text set in code, then set back to 2. For "report" (6 chars) it becomes 7, then
	 * returns to 2. The false flag means setQuery does not submit.
	 */
	private void setQueryText(String query)
	{
		if (this.searchView != null)
		{
			String validQuery = query;
			if (validQuery == null)
			{
				validQuery = "";
			}
			if (this.searchText instanceof AutoCompleteTextView && this.suggestionAdapter != null)
			{
				((AutoCompleteTextView)this.searchText).setThreshold(validQuery.length() + 1);
			}
			this.searchView.setQuery(validQuery, false);
			if (this.searchText instanceof AutoCompleteTextView && this.suggestionAdapter != null)
			{
				((AutoCompleteTextView)this.searchText).setThreshold(2);
			}
		}
	}

	/**
	 * Sets the keyboard action to search; on failure searchText is left null or unchanged and the
	 * error is only logged.
	 */
	private void styleSearchText(SearchView targetSearchView)
	{
		try
		{
			this.searchText = (EditText)targetSearchView.findViewById(targetSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
			this.searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		} catch (Exception e)
		{
			SearchMenu.logger.warn("SearchMenu::styleSearchView: failed to style EditText with acme drawable.", e);
		}

	}

	private void setTabsVisible(boolean isVisible)
	{
		ViewUtils.setVisibleOrGone(this.tabContainer, isVisible);
	}
	
	private void styleSearchExtra(SearchView targetSearchView)
	{
	}

	/**
	 * The app's stats manager serves as the registry that the constructor uses for telemetry.
	 */
	private ServiceRegistry getServiceRegistry()
	{
		return getApp().getStatsManager();
	}


	/**
	 * Runs before a fresh menu is inflated so the old views stop calling into this object.
	 */
	private void clearListeners()
	{
		if (this.searchView != null)
		{
			this.searchView.setOnQueryTextListener(null);
		}
		if (this.searchMenuItem != null)
		{
			this.searchMenuItem.setOnActionExpandListener(null);
		}
		if (this.searchText != null && this.searchText instanceof AutoCompleteTextView)
		{
			((AutoCompleteTextView)this.searchText).setAdapter(null);
			((AutoCompleteTextView)this.searchText).setOnItemClickListener(null);
		}
	}

	/**
	 * Rebuilds all tabs on every menu creation: old views and listeners go, and one toggle per
	 * category is added, tagged with a SearchTab of the category's position and value.
	 */
	private void populateTabs()
	{
		if (getActivity() != null)
		{
			if (this.tabContainer != null)
			{
				Session settings = getSessionState();
				if (settings != null && settings.getDispatcher() != null)
				{
					final MobileAppConfig config = settings.getDispatcher().getConfig();
					if (config != null)
					{
						this.tabContainer.removeAllViews();
						for (ToggleButton oldButton : this.tabListener.tabButtons)
						{
							oldButton.setOnClickListener(null);
						}
						this.tabListener.tabButtons.clear();

						// The session decides whether the full category list or only the
						// configured search categories are shown.
						for (MobileAppConfig.SearchCategory cat : settings.hasAllCategories() ? config.documentAndAllCategories() : config.getSearchCategories())
						{
							LayoutInflater inflater = this.fragment.getLayoutInflater((Bundle)null);
							View v = inflater.inflate(R.layout.item_search_menu_tab, this.tabContainer, false);
							View tabButton = v.findViewById(R.id.tb_search_menu_tab);
							if (tabButton instanceof ToggleButton)
							{
								ToggleButton toggleButton = (ToggleButton)tabButton;
								toggleButton.setText(cat.getDisplayName());
								toggleButton.setTextOn(cat.getDisplayName());
								toggleButton.setTextOff(cat.getDisplayName());
								toggleButton.setTag(new SearchTab(cat.getPosition(), cat.getValue()));
								this.tabListener.addTab(toggleButton);
							}
							this.tabContainer.addView(v);
						}

						// Reselects the stored type, defaulting to 0; selectTab checks buttons
						// without going through onClick, so no search starts.
						int searchType = getApp().getSession().getInt(SearchTab.PREFSEARCHTYPE, SearchTab.TYPE_CONTENTSEARCH);
						this.tabListener.selectTab(searchType);
					}
				}
			}

			// Clicks start searches only from here on, because the listener starts silent; this
			// runs whenever the activity exists, even if the config was missing.
			this.tabListener.setSilent(false);
		}
	}

	/**
	 * Tag of each tab button: type is matched against the stored search type, and query is passed
	 * to the fragment as the category value.
	 */
	private static class SearchTab
	{
		private final static String PREFSEARCHTYPE		= "prefsearchtype";
		public final static int		TYPE_CONTENTSEARCH	= 0;
		private final int			type;
		private final String		query;

		public SearchTab(int type, String query)
		{
			this.type = type;
			this.query = query;
		}

		public int getType()
		{
			return this.type;
		}

		public String getQuery()
		{
			return this.query;
		}
	}

	/**
	 * Copies the fragment's term into the search field, using an empty string when there is none.
	 */
	private void refreshQuery()
	{
		String query = getQuery();
		if (query == null)
		{
			query = "";
		}
		setQueryText(query);
	}

	/**
	 * Needs a checked tab; without one nothing happens, not even the hint toast. With an empty
	 * term only the hint toast is shown.
	 */
	private void submitSearch()
	{
		if (getActivity() != null)
		{
			getActivity().closeNavigationMenu();
		}
		ToggleButton checkedButton = findCheckedTab();
		if (checkedButton != null && checkedButton.getTag() instanceof SearchTab)
		{
			SearchTab searchTab = (SearchTab)checkedButton.getTag();
			// The title is built from the category value and the button label, while doSearch
			// receives the category value and the typed term.
			String[] searchData = { searchTab.getQuery(), checkedButton.getText().toString() };
			String searchTerm = currentQuery();
			if (!StringUtils.isNullOrEmpty(searchTerm))
			{
				applySearch(searchTab.getType(), searchTerm);

				// Focus moves to the fragment view after the keyboard is hidden so the search
				// field no longer holds focus.
				this.fragment.hideKeyboard();
				this.fragment.getView().requestFocus();
				{
					String title = CmisSearch.buildTitle(getApp(), searchData, searchTerm);
					if (searchData != null && searchData.length > 0)
					{
						this.fragment.doSearch(title, new String[] { searchData[0], searchTerm });
					} else
					{
						this.fragment.doSearch(title, new String[] { searchTerm });
					}
				}
			} else
			{
				this.fragment.getMainActivity().showToast(null, R.string.StrSearchHint, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Returns the first checked ToggleButton among the container's direct children, or null when
	 * the container is missing or none is checked.
	 */
	private ToggleButton findCheckedTab()
	{
		if (this.tabContainer != null)
		{
			int tabCount = this.tabContainer.getChildCount();
			for (int i = 0; i < tabCount; i++)
			{
				View child = this.tabContainer.getChildAt(i);
				if (child instanceof ToggleButton)
				{
					ToggleButton button = (ToggleButton)child;
					if (button.isChecked())
					{
						return button;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Text currently in the search field, or null when there is no view.
	 */
	private String currentQuery()
	{
		return (this.searchView != null && this.searchView.getQuery() != null) ? this.searchView.getQuery().toString() : null;
	}

	public String getQuery()
	{
		return this.fragment != null ? this.fragment.getSearchTerm() : null;
	}

	/**
	 * Re-issues the current expanded state to the menu item after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		applyExpandedState();
	}

	public void setSearchTerm(String localTerm)
	{
		if (this.fragment != null)
		{
			this.fragment.setSearchTerm(localTerm);
		}
	}

	/**
	 * Reuses the action view if the menu already has one; otherwise it drops old listeners and
	 * inflates the search menu. Then it styles the view, wires suggestions and listeners, and
	 * rebuilds the tabs. It always returns true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (getActivity() != null)
		{
			MenuItem menuItem = null;
			SearchView existingSearchView = null;
			if (menu != null)
			{
				menuItem = menu.findItem(R.id.action_search);
				if (menuItem != null)
				{
					existingSearchView = (SearchView)menuItem.getActionView();
				}
			}
			if (existingSearchView == null)
			{
				clearListeners();
				getActivity().getMenuInflater().inflate(R.menu.mindbreeze_search_action, menu);
			}
			this.searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
			styleSearchView(this.searchView);

			if (this.searchText != null && this.searchText instanceof AutoCompleteTextView && this.suggestionAdapter != null)
			{
				((AutoCompleteTextView)this.searchText).setAdapter(this.suggestionAdapter);
				((AutoCompleteTextView)this.searchText).setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id)
						{
							if (SearchMenu.this.searchView != null && SearchMenu.this.suggestionAdapter != null)
							{
								if (SearchMenu.this.suggestionAdapter.getCount() >= pos)
								{
									// The chosen suggestion is put in the field without
									// submitting, with the dropdown held back by setQueryText.
									setQueryText(SearchMenu.this.suggestionAdapter.getItem(pos));
								}
							}
						}
					});
			}

			if (this.searchView != null)
			{
				this.searchView.setQueryHint(getActivity().getString(R.string.StrSearchHint));
				this.searchView.setOnQueryTextListener(this);
			}
			this.searchMenuItem = menu.findItem(R.id.action_search);
			if (this.searchMenuItem != null)
			{
				this.searchMenuItem.setOnActionExpandListener(this);
			}

			populateTabs();
		}
		return true;
	}

	/**
	 * Consumes the search item's click, since the action view handles it; other items return false
	 * so other handlers see them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_search)
		{
			return true;
		}
		return false;
	}

	/**
	 * The return value is the expanded flag, which changes only when a callback fires: called with
	 * true before the menu exists, it sets pendingExpand and returns false.
	 */
	public boolean setExpanded(boolean expand)
	{
		if (this.searchMenuItem != null)
		{
			this.pendingExpand = false;
			if (expand)
			{
				this.searchMenuItem.expandActionView();
			} else
			{
				this.searchMenuItem.collapseActionView();
			}
		} else
		{
			this.pendingExpand = expand;
		}
		return isExpanded();
	}

	/**
	 * setExpanded and hideKeyboard run before fragment is nulled, since the collapse callback
	 * needs the fragment; only then are references dropped.
	 */
	@Override
	public void release()
	{
		setExpanded(false);
		if (this.fragment != null)
		{
			this.fragment.hideKeyboard();
		}
		this.fragment = null;
		if (this.tabListener != null)
		{
			this.tabListener.release();
		}
		if (this.searchText != null && this.searchText instanceof AutoCompleteTextView)
		{
			((AutoCompleteTextView)this.searchText).setAdapter(null);
			((AutoCompleteTextView)this.searchText).setOnItemClickListener(null);
		}
		this.searchText = null;
		this.tabListener = null;
		if (this.suggestionAdapter != null)
		{
			this.suggestionAdapter.clear();
		}
		this.suggestionAdapter = null;
		this.searchMenuItem = null;
		this.searchView = null;
		this.overlay = null;
		this.tabContainer = null;
	}

	public void setSearchVisible(boolean isVisible)
	{
		if (this.fragment != null)
		{
			if (!hidden)
			{
				ViewUtils.applyActionBarBackground(this.fragment.getActionBar(), isVisible);
			}
		}
	}

	/**
	 * Search shows only if the activity lock is acquired, the fragment is not busy and the session
	 * allows search; if the lock is busy the item is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean visible = false;
		if (getActivity() != null)
		{
			if (getActivity().tryAcquireLock())
			{
				try
				{
					if (this.fragment != null && !this.fragment.isBusy())
					{
						final Session sessionState = getSessionState();
						if (sessionState != null)
						{
							visible = sessionState.isSearchAllowed();
						}
					}
				} finally
				{
					getActivity().releaseLock();
				}
			}
		}

		if (searchEnabled)
		{
			if (visible && this.pendingExpand)
			{
				// could not expand action view while menu was closed => try it again
				this.setExpanded(true);
			} else
			{
				refreshQuery();
			}
		}

		// The item's state follows the visible value computed under the lock.
		ViewUtils.setMenuItemState(menu, R.id.action_search, visible);
		return true;
	}

	protected CmisClientApp getApp()
	{
		return (CmisClientApp)BaseApplication.getInstance();
	}

	public MainActivity getActivity()
	{
		return this.fragment != null ? this.fragment.getMainActivity() : null;
	}

	public Session getSessionState()
	{
		return getApp() != null ? getApp().getConfig() : null;
	}

	/**
	 * Pushes the current flag back through setExpanded, which also clears any pending request when
	 * the item exists.
	 */
	public void applyExpandedState()
	{
		this.setExpanded(this.isExpanded());
	}

	/**
	 * Makes the tabs act like radio buttons and starts a search on click once populateTabs has
	 * cleared the silent flag.
	 */
	public static class TabListener implements View.OnClickListener
	{
		private boolean silent = true;
		private SearchMenu				menu		= null;
		private final List<ToggleButton>	tabButtons;

		public TabListener(SearchMenu menu)
		{
			this.menu = menu;
			this.tabButtons = new ArrayList<ToggleButton>();
		}

		private void setSilent(boolean silent)
		{
			this.silent = silent;
		}

		private boolean isSilent()
		{
			return this.silent;
		}

		public void release()
		{
			for (ToggleButton button : this.tabButtons)
			{
				button.setOnClickListener(null);
			}
			this.tabButtons.clear();
			this.menu = null;
		}

		/**
		 * Checks only the tabs whose type equals the given value and unchecks the rest; with no
		 * match all end up unchecked.
		 */
		public void selectTab(int type)
		{
			for (ToggleButton button : this.tabButtons)
			{
				if (button.getTag() instanceof SearchTab)
				{
					ViewUtils.setToggleChecked(button, ((SearchTab)button.getTag()).getType() == type);
				}
			}
		}

		public void addTab(ToggleButton button)
		{
			if (button != null)
			{
				this.tabButtons.add(button);
				button.setOnClickListener(this);
			}
		}

		/**
		 * The clicked tab stays checked even if it already was, and every other tab is unchecked
		 * before the search is submitted.
		 */
		@Override
		public void onClick(View clickedView)
		{
			for (ToggleButton button : this.tabButtons)
			{
				ViewUtils.setToggleChecked(button, button == clickedView);
			}
			if (!isSilent())
			{
				if (this.menu != null)
				{
					this.menu.submitSearch();
				}
			}
		}
	}

	public boolean isExpanded()
	{
		return this.expanded;
	}

	/**
	 * Acts only when expanded. The flag is cleared before the lock attempt, so if the lock is busy
	 * the overlay and tabs stay as they are. Returning true lets the collapse go ahead.
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		if (isExpanded())
		{
			this.expanded = false;
			if (this.fragment != null)
			{
				if (getActivity() != null)
				{
					if (getActivity().tryAcquireLock())
					{
						try
						{
							ViewUtils.setVisibleOrGone(this.overlay, false);
							updateOverlayInteractive(this.overlay);

							setSearchVisible(false);
							setTabsVisible(false);

							this.fragment.hideKeyboard();

							Bundle extras = this.fragment.getArguments();
							if (extras != null)
							{
								// Start mode 0 marks the fragment as out of search mode; expansion
								// sets it to 2.
								extras.putInt("FileFragmentStartMode", 0);
							}

						} finally
						{
							getActivity().releaseLock();
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * The flag is set even when the fragment is null. The overlay is shown only when the current
	 * entry is not a search result, so existing results stay usable.
	 */
	@Override
	public boolean onMenuItemActionExpand(MenuItem item)
	{
		if (!isExpanded())
		{
			this.expanded = true;
			if (this.fragment != null)
			{
				if (this.fragment.getNavigationStack() != null)
				{
					CmisItem current = this.fragment.getNavigationStack().getCurrentEntry();
					if (current == null || !(current instanceof CmisSearch))
					{
						ViewUtils.setVisibleOrGone(this.overlay, true); // open search menu is not in search mode
						updateOverlayInteractive(this.overlay);
					}

					if (this.searchView != null)
					{
						this.searchView.onActionViewExpanded();
						refreshQuery();
					}

					setSearchVisible(true);
					setTabsVisible(true);

					Bundle extras = this.fragment.getArguments();
					if (extras != null)
					{
						extras.putInt("FileFragmentStartMode", 2);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Typing triggers nothing here; the dropdown filters through its own adapter.
	 */
	@Override
	public boolean onQueryTextChange(String newText)
	{
		return true;
	}

	/**
	 * Returning true tells SearchView the submit was handled, so it starts no search of its own.
	 */
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		submitSearch();
		return true;
	}

}
