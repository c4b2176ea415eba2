/*
 * Base for menu and list actions. Each instance takes a unique uid from a shared counter, and that
 * uid alone decides equals and hashCode. A mutable priority is what compareTo and comparePriority
 * use to order actions. Subclasses must implement isPerformable and may override hooks such as
 * onAction, createDialog and onActivityResult, whose defaults do nothing or return a fixed value.
 * Application state comes from the CmisClientApp singleton through getMainActivity, getController
 * and getStorage, and reportError turns failures into toasts or queued alerts shown by
 * showErrorDialog.
 */
package com.evnetia.android.cmis.client.action;

import android.content.Intent;
import android.widget.Toast;

import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

import java.io.Serializable;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Action implements Serializable, Comparable
{
	protected static final Log2 LOG = Log2.getLogger(Action.class);

	/**
	 * Shared by every Action subclass. incrementAndGet makes the first uid 1. After resetIds,
	 * numbering starts again, so a new action can receive the same uid as an older one, and equals
	 * then treats the two as the same action.
	 */
	private final static AtomicInteger idCounter = new AtomicInteger(0);

	private final int uid = idCounter.incrementAndGet();
	/**
	 * Stays 0 until a subclass calls setPriority; the subclasses here set it inside their
	 * availability checks, so it reflects the last check made.
	 */
	private int priority = 0;

	private final int titleId;
	private final URL url;
	private final int iconRes;
	private final int backgroundRes;

	protected Action(int titleId, URL url, int iconRes, int backgroundRes)
	{
		this.titleId = titleId;
		this.url = url;
		this.iconRes = iconRes;
		this.backgroundRes = backgroundRes;
	}

	public static boolean isReadOnlyContext(FragmentHost fragment)
	{
		// Both context helpers return false when the host or its activity is null, so a detached
		// host counts as neither read-only nor write context.
		return fragment != null && fragment.getMainActivity() != null && fragment.getMainActivity().isFragmentNavigationBlocked();
	}

	public static boolean isWriteContext(FragmentHost fragment)
	{
		return fragment != null && fragment.getMainActivity() != null && fragment.getMainActivity().isOfflineAllowed();
	}

	public static void resetIds()
	{
		idCounter.set(0);
	}

	public int getPriority()
	{
		return priority;
	}

	public int comparePriority(Action action)
	{
		// Example: this priority 5 against the other's 3 gives 1, equal priorities give 0, and
		// this priority 2 against 3 gives -1, so an ascending sort puts lower priorities first.
		return action.getPriority() < getPriority() ? 1 : action.getPriority() == getPriority() ? 0 : -1;
	}

	public DialogBundle createDialog(FragmentHost host, CmisStorage storage, Object target, Object sender)
	{
		return null;
	}

	protected void setPriority(int priority)
	{
		this.priority = priority;
	}

	/**
	 * An event that is already handled shows nothing. Status code 2001 shows only a toast, chosen
	 * by offline mode, and leaves the event unhandled. An offline error is dropped when the event
	 * is already consumed, or always when there is no event. Every other case shows an alert and
	 * sets the error state. A given event is marked handled, so a second report stays silent.
	 */
	protected void reportError(Alert.ErrorKind type, CmisEvent event, Throwable cause)
	{
		// An event that is already handled fails both outer tests and shows nothing. Only the
		// event branch consults isConsumed and calls setHandled.
		if (event != null && !event.isHandled())
		{
			if (cause != null)
			{
				// When findHttpException yields null, both status tests fail and the alert
				// carrying the cause is queued.
				HttpException httpException = HttpException.findHttpException(cause);
				if (httpException != null && httpException.getStatusCode() == 2001)
				{
					getMainActivity().showToast(null, getMainActivity().getConfig().isOfflineMode() ?
							ResourceIds.StringResources.StrErrNotPossibleInOfflineMode :
							ResourceIds.StringResources.StrErrNoInternetConnection, Toast.LENGTH_SHORT);
				}
				else if (httpException != null && httpException.isOfflineError() && event.isConsumed())
				{
					// ignore, retry will handle it
				}
				else
				{
					event.setHandled(true);
					getMainActivity().addPendingMessage(new Alert(type, cause));
					getMainActivity().showErrorDialog(true);
				}
			}
			else
			{
				event.setHandled(true);
				// With no cause, the alert carries the generic internal-error string instead of an
				// exception.
				getMainActivity().addPendingMessage(new Alert(type, ResourceIds.StringResources.StrInternalError));
				getMainActivity().showErrorDialog(true);
			}
		}
		else if (event == null)
		{
			if (cause != null)
			{
				HttpException httpException = HttpException.findHttpException(cause);
				if (httpException != null && httpException.getStatusCode() == 2001)
				{
					getMainActivity().showToast(null, getMainActivity().getConfig().isOfflineMode() ?
							ResourceIds.StringResources.StrErrNotPossibleInOfflineMode :
							ResourceIds.StringResources.StrErrNoInternetConnection, Toast.LENGTH_SHORT);
				}
				else if (httpException != null && httpException.isOfflineError())
				{
					// ignore, retry will handle it
				}
				else
				{
					getMainActivity().addPendingMessage(new Alert(type, cause));
					getMainActivity().showErrorDialog(true);
				}
			}
			else
			{
				getMainActivity().addPendingMessage(new Alert(type, ResourceIds.StringResources.StrInternalError));
				getMainActivity().showErrorDialog(true);
			}
		}
	}

	public void onAction(FragmentHost host, CmisStorage storage, Object data, Object sender, int requestId)
	{
		// noop
	}

	public boolean isAvailableFor(CmisStorage storage, Object data)
	{
		return true;
	}

	public boolean submitRequest(MimeType type, String key, boolean block)
	{
		return getController().submitRequest(type, key, block);
	}

	public boolean onActivityResult(FragmentHost host, CmisStorage storage, Object data, Object sender, int requestCode, int resultCode, Intent intent)
	{
		return false;
	}

	public abstract boolean isPerformable(FragmentHost host, CmisStorage storage, Object data, Object sender);

	public int getUid()
	{
		return uid;
	}

	public String getTitle()
	{
		return getMainActivity().getString(titleId);
	}

	@Override
	public int compareTo(Object o)
	{
		// The cast means comparing against a non-Action object throws ClassCastException.
		Action action = (Action) o;
		return comparePriority(action);
	}

	public boolean hasTarget()
	{
		// A URL or a nonzero icon resource is enough, so an action with only an icon still counts
		// as having a target.
		return url != null || iconRes != 0;
	}

	public boolean hasIcon()
	{
		return iconRes != 0;
	}

	@Override
	public boolean equals(Object o)
	{
		return o == this || o instanceof Action && ((Action) o).uid == uid;
	}

	public URL getUrl()
	{
		return url;
	}

	public int getIconRes()
	{
		return iconRes;
	}

	public int getBackgroundRes()
	{
		return backgroundRes;
	}

	@Override
	public int hashCode()
	{
		return uid;
	}

	protected CmisClientApp getMainActivity()
	{
		return CmisClientApp.getInstance();
	}

	protected Session getController()
	{
		// Returns null when no application instance exists, rather than throwing.
		return getMainActivity() != null ? getMainActivity().getConfig() : null;
	}

	public boolean isVisible()
	{
		return true;
	}

	public boolean requiresConfirmation()
	{
		return false;
	}

	public boolean runsInBackground()
	{
		return false;
	}

	public boolean closesMenu()
	{
		return false;
	}

	/**
	 * Returns the ServiceRegistry from getStatsManager, not a CmisStorage.
	 */
	protected ServiceRegistry getStorage()
	{
		return getMainActivity().getStatsManager();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " [" + uid + "]";
	}
}
