/*
 * Sends a link mail for a folder or document entry, building the link with the UrlTemplate given
 * at construction. onExecute wraps the send in a telemetry event that is opened before the send
 * and always closed afterwards. When no mail could be sent, it shows a dialog instead. isAvailable
 * filters the entries and sets the priority, and the action is declared to run in the background
 * and to close the menu.
 */
package com.evnetia.android.cmis.client.action;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.dialogs.EMailNotConfiguredDialog;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.cookie.LinkUtils;

/**
 * The action which creates a link mail.
 */
public class SendLinkAction extends ListItemAction
{

	/** The url factory to get the url. */
	private final UrlTemplate linkFactory;

	/**
	 * Instantiates a new share file link action.
	 * 
	 * @param urlFactory
	 *            the url factory
	 */
	public SendLinkAction(UrlTemplate urlFactory)
	{
		super(ResourceIds.StringResources.StrSendLink, ResourceIds.DrawableResources.action_send_link,
				ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
		// The same template is handed to LinkUtils.sendLink on every execution.
		this.linkFactory = urlFactory;
	}

	@Override
	public void onExecute(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object, int confirmedFlag)
	{
		// Action can be performed
		if (object != null)
		{
			// Logging starts.
			EventLogger eventLogger = getStorage().getFunction();
			// One event key from logText ties together the start record, the sendLink call and the
			// stop record. The finally block makes the stop record and Telemetry.end run even if
			// sending throws.
			long eventKey = Telemetry.logText(0, getStorage().getCurrentUser());
			try
			{
				eventLogger.logWithArgs(eventKey, 1020L, (byte) 50, (byte) 1, object.getId2());

				// A false result from sendLink leads to EMailNotConfiguredDialog being shown
				// instead of a mail.
				if (!LinkUtils.sendLink(getController(), linkFactory, storage, object, false, eventKey))
				{
					getMainActivity().showDialog(new EMailNotConfiguredDialog());
				}
			}
			finally
			{
				// Logging stops.
				eventLogger.log(eventKey, 1020L, (byte) 50, (byte) 2);
				Telemetry.end(eventKey);
			}
		}
	}

	@Override
	public boolean isAvailable(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object)
	{
		setPriority(ActionFactory.createActionFor(object, getController()).getLinkId());

		// Entries for which hasDollarInId() is true are excluded. Because && binds tighter than
		// ||, the RootObject type-id test applies only to folders, while any DocumentItem passes.
		return !isReadOnlyContext(activity) && object != null && !object.hasDollarInId() && (object instanceof CmisFolder && !object.hasTypeId("COOSYSTEM@1.1:RootObject") || object instanceof DocumentItem);
	}

	@Override
	public boolean runsInBackground()
	{
		return true;
	}

	@Override
	public boolean closesMenu()
	{
		return true;
	}
}
