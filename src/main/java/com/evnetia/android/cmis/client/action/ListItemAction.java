package com.evnetia.android.cmis.client.action;

import android.content.Intent;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.webservice.messages.TeamRoomEntry;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

/**
 * An action which can be performed on a list item.
 */
public abstract class ListItemAction extends Action
{

	/**
	 * Instantiates a new list item action.
	 * 
	 * @param title
	 *            the title to show for the action (ResourceIds.StringResources)
	 * @param icon
	 *            the icon to show for the action (ResourceIds.DrawableResources)
	 * @param background
	 *            the background of the action item (ResourceIds.DrawableResources)
	 */
	protected ListItemAction(int title, int icon, int background)
	{
		// The second Action constructor argument is always null for list item actions.
		super(title, null, icon, background);
	}

	/**
	 * Gets the thumbnail from the specified object.
	 * 
	 * @param object
	 *            the object
	 * @return the thumbnail, or null none exists
	 */
	public TeamRoomEntry getThumbnail(CmisEntry object)
	{
		// No object, or no team room, means no invitation.
		if (object == null || getController().getTeamRoom() == null)
		{
			return null;
		}
		else
		{
			// Invitations are looked up by the object's getId2().
			return getController().getTeamRoom().findInvitation(object.getId2());
		}
	}

	/**
	 * Creates the dialog which will prompt the user for some action.
	 * 
	 * @param activity
	 *            the activity
	 * @param storage
	 *            the storage
	 * @param parent
	 *            the parent folder, or null
	 * @param object
	 *            the object, or null
	 * @return the dialog bundle, or null if not available
	 */
	public DialogBundle createDialog(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object)
	{
		// By default there is no dialog; subclasses override this to prompt.
		return null;
	}

	@Override
	public DialogBundle createDialog(FragmentHost activity, CmisStorage storage, Object parent, Object object)
	{
		// A null parent or object passes through as null; a non-null value of another type yields
		// no dialog.
		if ((parent == null || parent instanceof CmisItem) && (object == null || object instanceof CmisEntry))
		{
			return createDialog(activity, storage, (CmisItem) parent, (CmisEntry) object);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Executes the action for the specified parent folder and object.
	 * 
	 * @param activity
	 *            the activity, or null
	 * @param storage
	 *            the storage
	 * @param parent
	 *            the parent folder, or null
	 * @param object
	 *            the object, or null
	 * @param confirmedFlag
	 *            a flag to store a negative or positive confirmation
	 */
	@SuppressWarnings("unused")
	public void onExecute(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object,
			int confirmedFlag)
	{
		// do nothing
	}

	@Override
	public void onAction(FragmentHost activity, CmisStorage storage, Object parent, Object object, int confirmedFlag)
	{
		// Calls with mismatched argument types are dropped silently.
		if ((parent == null || parent instanceof CmisItem) && (object == null || object instanceof CmisEntry))
		{
			onExecute(activity, storage, (CmisItem) parent, (CmisEntry) object, confirmedFlag);
		}
	}

	/**
	 * Handles the result (e.g. Intent response) of the action.
	 * 
	 * @param activity
	 *            the activity, or null
	 * @param storage
	 *            the storage
	 * @param parent
	 *            the parent folder, or null
	 * @param object
	 *            the object, or null
	 * @param requestCode
	 *            the request code
	 * @param resultCode
	 *            the result code
	 * @param result
	 *            the result data (e.g. Intent)
	 * @return true if consumed, false if unhandled
	 */
	@SuppressWarnings("unused")
	public boolean onActivityResult(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object,
			int requestCode, int resultCode, Intent result)
	{
		return false;
	}

	/**
	 * Checks whether this action is enabled for the specified document
	 * item.
	 * 
	 * @param item
	 *            the document item for which the action should be performed
	 * @return true if enabled, false if disabled
	 */
	public boolean isEnabledFor(DocumentItem item)
	{
		return isEnabledFor(item, false);
	}

	/**
	 * Checks whether this action is enabled for the specified document
	 * item with optional additional flag.
	 * 
	 * @param item
	 *            the document item for which the action should be performed
	 * @param flag
	 *            an optional flag
	 * @return true if enabled, false if disabled
	 */
	public boolean isEnabledFor(DocumentItem item, boolean flag)
	{
		// item must not be null.
		return submitRequest(item.getTypeInfo(), item.getContentType(), flag);
	}

	/**
	 * Checks whether this action is applicable for the specified context and
	 * parent folder.
	 * 
	 * @param context
	 *            the context
	 * @param item
	 *            the parent folder, or null
	 * @return true, if successful
	 */
	public boolean isApplicable(CmisStorage context, CmisEntry item)
	{
		// By default the action applies to every entry.
		return true;
	}

	@Override
	public boolean isAvailableFor(CmisStorage context, Object object)
	{
		// Objects that are not entries, including null, are always available.
		if (object instanceof CmisEntry)
		{
			return isApplicable(context, (CmisEntry) object);
		}
		else
		{
			return true;
		}
	}

	@Override
	public boolean onActivityResult(FragmentHost activity, CmisStorage storage, Object parent, Object object, int requestCode, int resultCode, Intent result)
	{
		if ((parent == null || parent instanceof CmisItem) && (object == null || object instanceof CmisEntry))
		{
			return onActivityResult(activity, storage, (CmisItem) parent, (CmisEntry) object, requestCode, resultCode, result);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks whether the specified object has no thumbnail.
	 * 
	 * @param object
	 *            the object
	 * @return true if no thumbnail, false if it has a thumbnail
	 */
	public boolean hasNoThumbnail(CmisEntry object)
	{
		return getThumbnail(object) == null;
	}

	/**
	 * Checks whether this action is available for the specified activity,
	 * parent folder and object.
	 * <p>
	 * The parent folder and the object can only be of type {@link CmisItem} or {@link CmisEntry}. This parent folder is the
	 * item which contains the specified object.
	 * <p>
	 * It is not necessary to check whether a thumbnail exists.
	 * 
	 * @param activity
	 *            the activity, or null
	 * @param storage
	 *            the storage
	 * @param parent
	 *            the parent folder, or null
	 * @param object
	 *            the object, or null
	 * @return true if available, false if unavailable
	 */
	public abstract boolean isAvailable(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object);

	@Override
	public boolean isPerformable(FragmentHost activity, CmisStorage storage, Object parent, Object object)
	{
		// An object with a cached thumbnail makes the action not performable. A null object passes
		// this check, because getThumbnail returns null for it.
		if ((parent == null || parent instanceof CmisItem) && (object == null || object instanceof CmisEntry) && hasNoThumbnail((CmisEntry) object))
		{
			return isAvailable(activity, storage, (CmisItem) parent, (CmisEntry) object);
		}
		else
		{
			return false;
		}
	}

}
