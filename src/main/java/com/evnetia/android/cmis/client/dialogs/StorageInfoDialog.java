/*
 * Lists facts about a CMIS storage in an OK-only alert dialog, drawing every row of a
 * StorageInfoAdapter straight into a LinearLayout instead of a list view. reattach swaps in the
 * session's current storage, so a rebuilt dialog has data.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.adapter.StorageInfoAdapter;

public class StorageInfoDialog extends BaseDialog {
	/**
	 * transient, so it is excluded from serialization. reattach fills it again from the session
	 * when the session has a storage.
	 */
	private transient CmisStorage storage = null;

	public StorageInfoDialog(CmisStorage storage) {
		this.storage = storage;
	}

	@SuppressLint("InflateParams")
	@Override
	protected Dialog buildDialog(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(LayoutResources.dialog_storage_info, null, false);
		LinearLayout container = (LinearLayout) layout.findViewById(ViewIdResources.ll_storage_info);
		if (container != null) {
			// Rows are built once with no view to recycle, and all of them are added; if the
			// layout lacks the container, the dialog shows without rows.
			StorageInfoAdapter adapter = new StorageInfoAdapter(context, storage);
			for (int i = 0; i < adapter.getCount(); i++) {
				container.addView(adapter.getView(i, null, container));
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(StringResources.StrRepositoryInfo);
		// A null listener means OK only dismisses.
		builder.setPositiveButton(StringResources.StrOK, null);

		return builder.create();
	}
	
	@Override
	public void reattach(DialogManager host) {
		super.reattach(host);
		
		// When the session has no storage, the previous value stays, and that value is null after
		// the dialog is restored.
		if (getSession().getStorage() != null) {
			this.storage = getSession().getStorage();
		}
	}
}
