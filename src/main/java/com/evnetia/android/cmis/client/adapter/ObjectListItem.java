/*
 * Adapts a FileFragment's CMIS listing by supplying the parent CmisListAdapter with the fragment's
 * navigation stack as its query and with rename and delete actions looked up by class. getObject
 * casts the parent's host to FileFragment, and getHost2 and the other overrides go through it, so
 * the host given to the constructor must be a FileFragment.
 */
package com.evnetia.android.cmis.client.adapter;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.filter.NavigationStack;
import com.evnetia.android.cmis.client.action.Action;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.action.DeleteAction;
import com.evnetia.android.cmis.client.action.RenameAction;
import com.evnetia.android.cmis.client.fragments.BaseListFragment;
import com.evnetia.android.cmis.client.fragments.FileFragment;

public class ObjectListItem extends CmisListAdapter {

	public ObjectListItem(FileFragment host, CmisStorage cmisStorage) {
		super(host,cmisStorage);
	}

	@Override
	protected NavigationStack getQuery() {

		FileFragment objHost = getObject();
        // A null host gives a null query instead of throwing.
        return ((objHost != null))
                ? objHost.getNavigationStack() : null;
	}
	@Override
	protected Action[] getActions (){
        ActionRegistry r = getObject().getPreferences();
        // Without an action registry no actions are offered; otherwise the rename and delete
        // actions are returned in that order.
        return (r != null)
                ? new Action[]{ r.findActionByClass(RenameAction.class),
                r.findActionByClass(DeleteAction.class)}
                : null;

	}
	@Override
	public BaseListFragment getHost2() {
		return getObject();
	}
	
	public FileFragment getObject (){
		return (FileFragment)super.getHost2();
	}
	
	
}
