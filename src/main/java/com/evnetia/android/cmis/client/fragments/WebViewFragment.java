/*
 * Shows a URL in an embedded WebView and mirrors its back history in the action bar. The title and
 * URL come from fragment arguments. onCreateView builds the view and a StatusWebViewClient,
 * setupViews loads the start URL, and the client reports back through onPageStateChanged and
 * onErrorCode. Work is routed through handler messages: 2 reloads with history cleared, 3
 * refreshes navigation, 4000 to 4002 go to the client, and 2100 stops loading and removes the
 * fragment. Loading stops in onStop, and the client is released in onDestroyView and onDetach.
 */
package com.evnetia.android.cmis.client.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.view.SaveWebView;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.adapter.StatusWebViewClient;
import com.evnetia.android.cmis.client.cache.Session;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The Class WebViewFragment.
 */
public class WebViewFragment extends BaseFragment implements ActionBar.OnNavigationListener, StatusWebViewClient.StatusCallbacks
{

	/** The web controller as custom WebViewClient. */
	private StatusWebViewClient webController;

	/** The url of the fragment. */
	private String url;

	/** The url title of the fragment. */
	private String title;

	/** The history adapter for the history spinner. */
	private ArrayAdapter<String> historyAdapter = null;

	/** The shown title instead of the url. */
	private int titleId;

	/**
	 * Both are set in onCreateView and set to null in onDestroyView once the soft keyboard has
	 * been hidden.
	 */
	private InputMethodManager inputMethodManager;
	private ViewGroup container;

	/**
	 * Configure web view.
	 * 
	 * @param webView
	 *            the web view
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(SaveWebView webView)
	{
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		// A wide view port with built-in zoom lets desktop-width pages be zoomed. Password saving
		// is off, so credentials typed into pages are not stored by the WebView.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setUseWideViewPort(true);
	}

	/**
	 * Sets the controller.
	 * 
	 * @param controller
	 *            the new controller
	 */
	private void setController(StatusWebViewClient controller)
	{
		webController = controller;
	}

	/**
	 * Adds the navigation data to the action bar.
	 */
	private void refreshNavigation()
	{
		updateNavigationList();
	}

	/**
	 * Updates the navigation list of the action bar.
	 */
	private void updateNavigationList()
	{
		// Navigation is only rebuilt when isAdded() is true; otherwise the action bar keeps its current
		// state.
		if (isAdded())
		{
			// Index 0 of the history is the current page. One entry therefore means there is no
			// earlier page, and plain standard navigation is used; two or more entries fill the
			// spinner.
			ArrayList<String> history = getHistory();
			int sizeHistory = history.size();
			if (sizeHistory > 0)
			{
				if (sizeHistory == 1)
				{
					setHomeEnabled(true);
					setProgressVisible(false);
					setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
				}
				else
				{
					setHomeEnabled(true);
					setProgressVisible(false);
					// The adapter is emptied before refilling, so entries from an earlier page do
					// not pile up.
					historyAdapter.clear();
					historyAdapter.addAll(history);
					setActionBarNavigation(ActionBar.NAVIGATION_MODE_LIST, historyAdapter, this);
				}
				setTitle(history.get(0));
			}
			else
			{
				setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
				// An empty history falls back to the argument title with no spinner.
				setTitleRes(titleId);
			}
		}
	}

	/**
	 * Returns the arguments needed to show specified title and url.
	 */
	public static Bundle newArguments(int titleId, String url)
	{
		Bundle arguments = new Bundle();
		arguments.putInt("WebFragmentTitleId", titleId);
		// These keys are the ones setupViews reads back.
		arguments.putString("WebFragmentUrl", url);
		return arguments;
	}

	// --------------------------------------------------------------------------------
	// Fragment
	// --------------------------------------------------------------------------------

	@Override
	public void setupViews()
	{
		Bundle arguments = getArguments();
		// The help title is the default only when there are no arguments at all. With arguments, a
		// missing title key makes getInt return 0.
		titleId = ResourceIds.StringResources.StrSettingsHelpTitle;
		if (arguments != null)
		{
			titleId = arguments.getInt("WebFragmentTitleId");

			String argumentUrl = arguments.getString("WebFragmentUrl");
			if (argumentUrl != null)
			{
				// The URL is set on the client created in onCreateView, so setupViews depends on
				// onCreateView having run first.
				getWebController().setCurrentUrl(argumentUrl);
			}
		}

		// Close the fragment if no url is set.
		if (getWebController() == null || getWebController().getCurrentUrl() == null)
		{
			// Message 2100 is queued rather than handled at once, so the steps below still run
			// before the fragment is removed.
			getHandler3().sendEmptyMessage(2100);
		}
		getWebController().getWebView().clearHistory();
		if (getWebController() != null)
		{
			getWebController().reloadPage(0L);
		}
		// Message 3 rebuilds navigation when the handler gets to it, and handleMessage checks
		// isAdded() again at that point.
		getHandler3().sendEmptyMessage(3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(ResourceIds.LayoutResources.fragment_web, container, false);
		// The spinner adapter lives as long as the view and is dropped in onDestroyView.
		this.historyAdapter = new ArrayAdapter<String>(getContext(), ResourceIds.LayoutResources.simple_spinner_dropdown_item);

		// The container is kept so onDestroyView() can hide the soft keyboard with its window token.
		this.container = container;
		this.inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		SaveWebView webView = (SaveWebView) view.findViewById(ResourceIds.ViewIdResources.wv_webview);
		ImageView webErrorPage = (ImageView) view.findViewById(ResourceIds.ViewIdResources.iv_errorpage);

		// Allow cookies in the web view
		CookieManager.getInstance().setAcceptCookie(true);
		// The client receives the web view, the error-page image and this fragment as its
		// StatusCallbacks target.
		setController(new StatusWebViewClient(webView, webErrorPage, this));

		configureWebView(webView);
		webView.setWebChromeClient(new WebChromeClient());
		// The same client is installed as the WebViewClient, so page events from the view reach
		// it.
		webView.setWebViewClient(getWebController());

		return view;
	}

	@Override
	public void onErrorCode(int errorCode, String errorUrl)
	{
		// Navigation and title are reset to the same state as an empty history: standard mode with
		// the argument title.
		setHomeEnabled(true);
		setProgressVisible(false);
		setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
		setTitleRes(titleId);

		if (errorUrl != null)
		{
			try
			{
				// The code and URL become an HttpException inside a Login alert, which is queued
				// on the app and shown through refreshDialogs. If the URL cannot be parsed, the
				// alert is skipped, but the offline page below is still considered.
				HttpException httpException = new HttpException(errorCode, new URL(errorUrl));
				Alert alert = new Alert(Alert.ErrorKind.Login, httpException);
				getClientApp().addPendingMessage(alert);
				getMainActivity().refreshDialogs();
			}
			catch (MalformedURLException e)
			{
				// Valid URL for the current http exception is expected.
			}
		}
		// don't show the error page if it is an error page url
		if (errorUrl == null || !getWebController().isErrorPageUrl(errorUrl))
		{
			// The isErrorPageUrl check keeps a failure of the error page itself from reopening it.
			getWebController().showOfflineLoginPage();
		}
	}

	@Override
	public void onHttpAuthRequest(WebView view, String host, String realm, String title, boolean retry)
	{

	}

	@Override
	public void onPageStateChanged(WebView webView, String url, boolean finished)
	{
		setHomeEnabled(true);
		setProgressVisible(false);

		// Only the start of a load, where finished is false, records the title and url and
		// rebuilds navigation; the finished callback only hides progress.
		if (!finished)
		{
			this.title = webView.getTitle();
			this.url = url;
			refreshNavigation();
		}
	}

	@Override
	public void onClosed(Session session, CmisStorage storage, boolean wasLoggedIn, boolean sessionExpired, long eventKey)
	{
		if (wasLoggedIn && sessionExpired)
		{
			// When a session that had been logged in expires, this fragment closes through message
			// 2100 instead of taking the base handling.
			getHandler3().sendEmptyMessage(2100);
			return;
		}

		super.onClosed(session, storage, wasLoggedIn, sessionExpired, eventKey);
	}

	@Override
	public void onStarted(Session session, boolean wasInvoked)
	{
		// Message 2 reloads with cleared history, but only for an invoked start while isAdded() is true.
		if (wasInvoked && isAdded())
		{
			// Message 2 is handled in handleMessage, where the reload runs inside a telemetry
			// event.
			getHandler3().sendEmptyMessage(2);
		}

	}

	@Override
	public boolean isNavigationAllowed()
	{
		return false;
	}

	public StatusWebViewClient getWebController()
	{
		return webController;
	}

	@Override
	public boolean isLoginRequired()
	{
		return false;
	}

	@Override
	public boolean isCancelable()
	{
		StatusWebViewClient controller = getWebController();
		// Asking whether the fragment can be cancelled also calls goBackIfPossible on the client.
		// Its result is returned unchanged, and the answer is false when there is no client.
		return controller != null ? controller.goBackIfPossible() : false;
	}

	@Override
	public ArrayList<String> getHistory()
	{
		ArrayList<String> history = new ArrayList<String>();

		// Until a page title is known, the history is just the argument title, which gives
		// standard navigation.
		if (StringUtils.isNullOrEmpty(title))
		{
			history.add(getString(titleId));
		}
		else
		{
			if (getWebController().getWebView() != null)
			{
				WebBackForwardList webBackForwardList = getWebController().getWebView().copyBackForwardList();

				if (webBackForwardList != null && webBackForwardList.getSize() > 0)
				{
					boolean urlFound = false;
					// The back-forward list is walked from newest to oldest, and entries are
					// skipped until the current url matches. That makes history index n the page n
					// steps back. Example: with list [A, B, C, D] and current url C, the history
					// becomes [C, B, A].
					for (int i = webBackForwardList.getSize() - 1; i >= 0; i--)
					{
						WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(i);
						if (webHistoryItem != null)
						{
							// Only entries from the current page backwards are listed.
							if (!urlFound && StringUtils.equalsNullSafe(url, webHistoryItem.getUrl()))
							{
								urlFound = true;
							}

							if (urlFound)
							{
								// The entry whose original URL is the client's current URL gets
								// the argument title and ends the walk, so pages before the start
								// page never appear.
								if (getWebController().isCurrentUrl(webHistoryItem.getOriginalUrl()))
								{
									history.add(getString(titleId));
									break;
								}
								else if (StringUtils.isNullOrEmpty(webHistoryItem.getTitle()))
								{
									// Pages without a title are listed by their original URL.
									history.add(webHistoryItem.getOriginalUrl());
								}
								else
								{
									history.add(webHistoryItem.getTitle());
								}
							}
						}
					}
				}
			}
		}

		return history;
	}

	@Override
	public android.support.v4.app.FragmentActivity getActivity()
	{
		return super.getActivity();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		boolean handled = true;

		switch (msg.what)
		{
			case 2:
			{
				if (getWebController() != null)
				{
					EventLogger eventLogger = getSettings().getWebClient();
					long eventKey = Telemetry.logText(0, getSettings().getCurrentUser());
					try
					{
						// Logging starts.
						eventLogger.logWithArgs(eventKey, 1001L, (byte) 50, (byte) 1);

						// The event key from logText is passed to the reload. The start and stop
						// records bracket it, and the stop record and Telemetry.end run in
						// finally.
						getWebController().reloadWithHistoryCleared(eventKey);
					}
					finally
					{
						// Logging stops.
						eventLogger.log(eventKey, 1001L, (byte) 50, (byte) 2);
						Telemetry.end(eventKey);
					}
				}
				break;
			}
			case 3:
			{
				// This check covers the time between posting message 3 and handling it.
				if (isAdded())
				{
					refreshNavigation();
				}
				break;
			}
			case 4000:
			case 4001:
			case 4002:
			{
				// If the client does not handle one of these codes, the offline login page is
				// shown instead.
				if (!getWebController().handleMessage(msg))
				{
					getWebController().showOfflineLoginPage();
				}
				break;
			}
			case 2100:
			{
				getWebController().stopLoadingQuietly();
				// Message 2100 is posted from setupViews and onClosed; loading is stopped before
				// the fragment is removed.
				getMainActivity().removeFragment((android.support.v4.app.Fragment) this);
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		if (!handled)
		{
			// Codes this switch does not know fall through to BaseFragment.handleMessage.
			handled = super.handleMessage(msg);
		}

		return handled;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		boolean isItemSelected = false;

		// Position 0 is the current page and is ignored; position n goes n steps back, so position
		// 2 calls goBackOrForward(-2).
		if (itemPosition != 0)
		{
			getWebController().getWebView().goBackOrForward(-itemPosition);
			isItemSelected = true;
		}

		return isItemSelected;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (getWebController() != null)
		{
			getWebController().release();
		}
	}

	@Override
	public void onStop()
	{
		if (getWebController() != null)
		{
			// onStop only stops loading; releasing the client is left to onDestroyView and
			// onDetach.
			getWebController().stopLoading2();
		}
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		if (getWebController() != null)
		{
			getWebController().stopLoadingQuietly();
		}
		if (historyAdapter != null)
		{
			historyAdapter = null;
		}
		getWebController().release();
		// Clearing the controller after release makes the null check in onDetach skip a second
		// release.
		setController(null);

		// The container's window token is used to hide the keyboard before the references are
		// dropped.
		inputMethodManager.hideSoftInputFromWindow(container.getWindowToken(), 0);
		inputMethodManager = null;
		container = null;

		super.onDestroyView();
	}

	@Override
	public void w()
	{
		setReady(false);
		if (getWebController() != null)
		{
			// w() marks the fragment not ready and pauses the client's web timers before the base
			// w() runs.
			getWebController().pauseWebTimers();
		}
		super.w();
	}

}
