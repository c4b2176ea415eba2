/*
 * Provides the Info menu action, which shows a read-only dialog of an entry's name, description,
 * encryption algorithm, dates, size and type. Because requiresConfirmation() returns true, the
 * registry calls createDialog and shows InfoDialogAction instead of calling onAction. Before it
 * decides availability, isAvailable also sets the action's priority from the entry's ActionFactory
 * properties value.
 */
package com.evnetia.android.cmis.client.action;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.ResourceIds.DrawableResources;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.action.ActionFactory.ActionIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.media.AbstractImageLoader;
import com.evnetia.android.cmis.client.media.ThumbnailCache;
import com.evnetia.android.cmis.client.dialogs.BaseDialog;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.common.DateFormats;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.dialog.DialogBundle;

public class InfoAction extends ListItemAction {

    public InfoAction() {
	super(
	    StringResources.StrInfo,
	    DrawableResources.action_info,
	    DrawableResources.background_list_entry_action_normal_definition 
	);
    }

    @Override
    public DialogBundle createDialog(FragmentHost host, CmisStorage folder, CmisItem info, CmisEntry file) {
	// Returns null instead of a dialog when there is no entry.
	return file != null ? new InfoDialogAction(file) : null;
    }

    @Override
    public boolean hasNoThumbnail(CmisEntry file) {
        return true;
    }

    @Override
    public boolean isAvailable(FragmentHost host, CmisStorage folder, CmisItem attrib, CmisEntry item) {
	// Priority is set on every call, even when the method then returns false. A document gets 9
	// (DocumentActions) or 12 (checked out), a recognised folder or team room gets 13, and a root
	// or unrecognised entry gets 120.
	ActionIds actions = ActionFactory.createActionFor(item, getController());
	setPriority(actions.getPropertiesId());

	// Folders qualify unless their type id is the root object type, and documents always qualify;
	// anything else, including null, does not.
	return item != null &&
		((item instanceof CmisFolder && !item.hasTypeId("COOSYSTEM@1.1:RootObject")) ||
			(item instanceof DocumentItem));
    }
    
    @Override
    public boolean requiresConfirmation() {
	return true;
    }

    /**
     * Returning true from both runsInBackground and closesMenu lets this action pass the offline
     * and not-online checks in ActionRegistry.checkActionEnabled.
     */
    @Override
    public boolean runsInBackground() {
	return true;
    }
   
    @Override
    public boolean closesMenu() {
        return true;
    }

    /**
     * Reads the entry once, when the dialog is built, and fills the inflated layout. Rows whose
     * value is empty are hidden with setVisibleOrGone instead of showing a blank label.
     */
    private static class InfoDialogAction extends BaseDialog {
	    
	    private final CmisEntry file;
	    
	    public InfoDialogAction(CmisEntry file) {
		this.file = file;
	    }
	    
	    @SuppressLint("InflateParams")
	    @Override
	    protected Dialog buildDialog(Context context) {		
		// Inflated without a parent view and attached through builder.setView below; the
		// annotation silences the lint warning about the null parent.
		View dialogView = LayoutInflater.from(context).inflate(LayoutResources.dialog_file_info, null, false);
		
		TextView nameTextView = (TextView) dialogView.findViewById(ViewIdResources.tv_name);  
		TextView summaryTextView = (TextView) dialogView.findViewById(ViewIdResources.tv_summary);
		TextView typeTextView = (TextView) dialogView.findViewById(ViewIdResources.tv_type); 
		TextView encryptionTextView = (TextView) dialogView.findViewById(ViewIdResources.tv_encryptedwith); 
		TextView creatorTextView = (TextView) dialogView.findViewById(ViewIdResources.tv_createdby);
		TextView createTextView = (TextView) dialogView.findViewById(ViewIdResources.tv_created);
		TextView modifierTextView = (TextView) dialogView.findViewById(ViewIdResources.tv_modifiedby);
		TextView modifyTextView = (TextView) dialogView.findViewById(ViewIdResources.tv_modified);
		TextView sizeTextView = (TextView) dialogView.findViewById(ViewIdResources.tv_size); 
				
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	
		builder.setView(dialogView);
		
		if (file != null) {
		    builder.setTitle(StringResources.StrInfo);
		    
		    // Each optional field first checks for a missing view. It then either fills the view
		    // or hides the surrounding LinearLayout when the value is null or empty.
		    if (summaryTextView != null) {
	    	    	if(!StringUtils.isNullOrEmpty(file.getDescription())) {
	    	    	    summaryTextView.setText(file.getDescription()); 
	    	    	} else {
	    	    	    LinearLayout summaryLinearLayout = (LinearLayout) dialogView.findViewById(ResourceIds.ViewIdResources.ll_summary);
	    	    	    if(summaryLinearLayout != null) {
	    	    		ViewUtils.setVisibleOrGone(summaryLinearLayout, false);
	    	    	    }
	    	    	}
		    }
		    
		    if (encryptionTextView != null) {	    	
	    	    	if(!StringUtils.isNullOrEmpty(file.getEncryptionAlgorithm())) {
	    	    	    encryptionTextView.setText(file.getEncryptionAlgorithm()); 
	    	    	} else {
	    	    	    LinearLayout encryptionLinearLayout = (LinearLayout) dialogView.findViewById(ResourceIds.ViewIdResources.ll_encryption);
	    	    	    if(encryptionLinearLayout != null) {
	    	    		ViewUtils.setVisibleOrGone(encryptionLinearLayout, false);
	    	    	    }
	    	    	} 
			
		    }
	    	    	
		    if (createTextView != null && creatorTextView != null) {
			creatorTextView.setText(file.getPath());
			createTextView.setText(DateFormats.formatItemAltDate(context, file));
		    }
		
		    if (modifyTextView != null && modifierTextView != null) {
			// Unlike the description, a missing modifier leaves the row visible with empty text.
			modifierTextView.setText(file.getModifiedBy() != null ? file.getModifiedBy() : "");
			modifyTextView.setText(DateFormats.formatItemDate(context, file));
		    }
		    
		    String sizeString = null;
		    
		    String typeString = null;
		
		    int iconId = 0;

		    String tempNameString = file.getName();
		    
		    if(file instanceof DocumentItem) {
			DocumentItem documentItem = (DocumentItem) file;
			// Only documents get a size and an icon id. For folders sizeString stays null, so the
			// size row is hidden below, and iconId stays 0.
			sizeString = documentItem.formatSize(context, 2);
		
			// The icon comes from the session's image loader only when it is a ThumbnailCache; any
			// other loader leaves iconId at 0 for getTypeLabel.
			AbstractImageLoader imageCache = getApp().getConfig().getImageLoader();
			if (imageCache instanceof ThumbnailCache) {
			    ThumbnailCache thumbnailCache = (ThumbnailCache) imageCache;
			    iconId = thumbnailCache.getFileIcon(context, documentItem);
			}
		    }
		    
		    nameTextView.setText(tempNameString);
		    
		    if(StringUtils.isNullOrEmpty(sizeString)) {
			LinearLayout sizeLinearLayout = (LinearLayout) dialogView.findViewById(ResourceIds.ViewIdResources.ll_size);
			if(sizeLinearLayout != null) {
			    ViewUtils.setVisibleOrGone(sizeLinearLayout, false);
			}
		    } else {
			sizeTextView.setText(sizeString);
		    }
		    
		    // The label is built from the context and the icon id found above, or 0. An empty
		    // label hides the type row.
		    typeString = file.getTypeLabel(context, iconId);
		    
		    if(StringUtils.isNullOrEmpty(typeString)) {
			LinearLayout typeLinearLayout = (LinearLayout) dialogView.findViewById(ResourceIds.ViewIdResources.ll_type);
			if(typeLinearLayout != null) {
			    ViewUtils.setVisibleOrGone(typeLinearLayout, false);
			}
		    } else {
			typeTextView.setText(typeString);
		    }
		}
		
		builder.setPositiveButton(StringResources.StrClose, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int id) {
			// Closing goes through BaseDialog.close() instead of dismissing the DialogInterface
			// directly.
			InfoDialogAction.this.close();
		    }
		});

		return builder.create();
	    }
	}
}
