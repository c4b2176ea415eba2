/*
 * Lists the sort categories from the session's app configuration and applies the chosen one to a
 * target item, then reloads it. The adapter checks the row matching the target's current order,
 * resolved through LinkUtils.resolveTemplate. Picking the category already in effect cycles its
 * sort through copyAndCycleSort instead of replacing it, and a choice equal to the global
 * configuration clears the item's own order. Each choice is logged to telemetry around the reload,
 * and a reload failure becomes a pending alert.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.talrania.android.utils.appconfig.MobileAppConfig.OrderByCategory;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.cookie.LinkUtils;
import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;

import java.util.ArrayList;

public class SortDialog extends BaseDialog {
	
	/**
	 * Non-static so getView can read the enclosing dialog's target.
	 */
	public class SortAdapter extends ArrayAdapter<OrderByCategory> {
        public SortAdapter(Context context, ArrayList<OrderByCategory> categories) {
        	super(context, 0, categories);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A view passed in for reuse is kept; only a null convertView is inflated.
        	if (convertView == null) convertView = LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutResources.simple_list_item_1, parent, false);
        	CheckedTextView switchView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
			final OrderByCategory itemOrderBy = getItem(position);
			final OrderByCategory folderOrderBy = LinkUtils.resolveTemplate(target);
			// When no order resolves for the target, no row is checked.
			final boolean checked = folderOrderBy != null ? folderOrderBy.hasSameReference(itemOrderBy) : false;
			
            // Populate the data into the template view using the data object
            switchView.setText(checked ? folderOrderBy.getDisplayLabel() : itemOrderBy.getDisplayName());
            // A checked row describes the target's own order object, both in text and in content
            // description, rather than the configured category.
            switchView.setContentDescription(checked ? folderOrderBy.toString() : itemOrderBy.toString());
				
			switchView.setChecked(checked);

            // Return the completed view to render on screen
            return convertView;
        }
    };
    
	/**
	 * The item whose sort order is shown and changed.
	 */
	private CmisItem target;
	
	public SortDialog() {
	}
	
	public SortDialog(CmisItem target) {
		this();
		this.target = target;
	}

	@SuppressLint("InflateParams")
	@Override
	protected Dialog buildDialog(Context context) {
        ArrayList<OrderByCategory> items = new ArrayList<OrderByCategory>();
        
        // Without a current entry or a settings config the list stays empty and the dialog offers
        // no choices.
        if (getSession().getCurrentEntry() != null) {
	        MobileAppConfig config = getSession().getSettings() != null ? getSession().getSettings().getConfig() : null;
	        if (config != null) items = config.getOrderByCategories();
        }
        
        final ArrayList<OrderByCategory> list = items;
        
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(StringResources.StrSort);
		builder.setAdapter(new SortAdapter(context, items), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OrderByCategory folderOrderBy = LinkUtils.resolveTemplate(target);
				// which indexes the same list given to the adapter, so positions line up.
				OrderByCategory clickedOrderBy = list.get(which);
				// If the target already sorts by the clicked category, a cycled copy of the
				// target's order is used; any other click takes the category as it is.
				OrderByCategory orederBy = clickedOrderBy.hasSameReference(folderOrderBy) 
						? OrderByCategory.copyAndCycleSort(folderOrderBy) : clickedOrderBy;
				
				/* if the current global sort order equals the chosen one,
				 * do not keep a sort order on the directory.
				 */
				if (orederBy.equals(getApp().getSession().getMobileAppConfiguration())) orederBy = null;
				
				// Setting null removes the item's own order.
				target.setOrderBy(orederBy);
				
				EventLogger logger = getSettings().getFunction();
                // A telemetry session is opened per click and always ended in finally, with an
                // event marked 1 before the reload and one marked 2 after it, whether or not the
                // reload threw.
                long telemetrySession = Telemetry.logText(0L, getSettings().getCurrentUser());
                try {
                	logger.log(telemetrySession, 1055L, (byte) 50, (byte) 1, orederBy);
                	target.refreshIfActive(getSession().getCmisStorage(), "ReloadDirectory", true, telemetrySession, null);
                } catch (Exception ex) {
                    // A failed reload is queued as a pending alert and error dialogs are
                    // dismissed, so the exception does not escape the click handler.
                    getApp().addPendingMessage(new Alert(Alert.ErrorKind.File, ex));
                    getApp().dismissErrorDialogs();
                } finally {
                    logger.log(telemetrySession, 1055L, (byte) 50, (byte) 2);
                    Telemetry.end(telemetrySession);
                }
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
}
