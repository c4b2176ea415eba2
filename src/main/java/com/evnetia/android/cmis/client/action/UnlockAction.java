package com.evnetia.android.cmis.client.action;

import android.widget.Toast;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

import java.text.MessageFormat;

/**
 * The unlock action.
 */
public class UnlockAction extends ListItemAction implements CmisEventListener
{
    /**
     * Instantiates a new unlock action.
     */
    public UnlockAction()
    {
	super(ResourceIds.StringResources.StrUnlock, ResourceIds.DrawableResources.action_unlock,
		ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
    }

    /**
     * Only events whose loading source is unlock are handled. Failures are reported as File
     * errors, and successes show a toast. An event flagged both failed and successful gets both.
     */
    @Override
    public void onEvent(CmisEvent event)
    {
	// Handle failed actions
	if (event.isFailed())
	{
	    switch (event.getLoadingSource())
	    {
	    case unlock:
	    {
		reportError(Alert.ErrorKind.File, event, event.getCause());
		break;
	    }
	    default:
		break;
	    }
	}

	// Handle successful actions
	if (event.isSuccessfulFlag())
	{
	    switch (event.getLoadingSource())
	    {
	    case unlock:
	    {
		if (event.getObject() != null)
		{
		    // The object's name is formatted into the finished string with MessageFormat.
		    String message = MessageFormat.format(
			    getMainActivity().getString(ResourceIds.StringResources.StrUnlockFinished), event
				    .getObject().getName());

		    getMainActivity().showToast(message, -1, Toast.LENGTH_SHORT);
		}
		break;
	    }
	    default:
		break;
	    }
	}
    }

    @Override
    public void onExecute(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object,
	    int confirmedFlag)
    {
	// object must not be null. This action is the listener, so results arrive in onEvent. It is
	// offered only while the write lock is held, so the write hold is what it releases.
	object.releaseLock(storage, this, "browser.file.lock.write");
    }

    @Override
    public boolean isAvailable(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object)
    {
	setPriority(ActionFactory.createActionFor(object, getController()).getUnlockId());

	// Requires a writable session and a context that is not read-only.
	return !isReadOnlyContext(activity) && object != null && object.isSessionWritable();
    }

}
