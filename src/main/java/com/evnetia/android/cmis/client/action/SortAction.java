/*
 * Opens a sort dialog for a folder whose children may be listed. isAvailable accepts only
 * CmisFolder entries that allow getting children, and sets the action's priority from the
 * properties id. onExecute then shows a SortDialog for the entry. While the entry is still dirty,
 * it shows a short wait-while-loading toast instead.
 */
package com.evnetia.android.cmis.client.action;

import android.widget.Toast;

import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.dialogs.SortDialog;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

/**
 * The Class SortAction.
 */
public class SortAction extends ListItemAction
{
    /**
     * Instantiates a new sort action.
     */
    public SortAction()
    {
	super(ResourceIds.StringResources.StrSort, ResourceIds.DrawableResources.action_sort,
		ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
    }

    @Override
    public void onExecute(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object,
	    int confirmedFlag)
    {
	// Check, if action can be performed
	if (object instanceof CmisItem)
	{
	    // The dialog opens only once isDirty() is false; until then each tap only produces the
	    // toast.
	    if (object.isDirty())
	    {
		getMainActivity().showToast(null, ResourceIds.StringResources.StrWaitWhileLoading,
			Toast.LENGTH_SHORT);
	    }
	    else
	    {
		// The instanceof check above makes this cast hold. The dialog works on the entry as a
		// CmisItem.
		getMainActivity().showDialog(new SortDialog((CmisItem) object));
	    }
	}
    }

    @Override
    public boolean isAvailable(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object)
    {
	// The priority is updated on every availability check, before the entry itself is tested.
	setPriority(ActionFactory.createActionFor(object, getController()).getPropertiesId());

	return object != null && object instanceof CmisFolder
		&& object.acceptVisitor(AllowableAction.canGetChildren);
    }

}
