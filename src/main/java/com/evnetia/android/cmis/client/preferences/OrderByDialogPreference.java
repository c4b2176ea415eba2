/*
 * Builds the dialog's radio buttons from the order-by categories in the dispatcher's app config,
 * tags each button with its category, and pre-selects the session's current category. Checking a
 * category shows and enables the direction group unless that category is the default sort. On a
 * positive close the tagged category is written to the session. When its direction differs from
 * the checked direction, a copy made by copyAndCycleSort is written instead. Dismissing sends a
 * message to the top fragment host's handler.
 */
package com.evnetia.android.cmis.client.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.talrania.android.utils.appconfig.MobileAppConfig.OrderByCategory;
import com.talrania.android.utils.helper.ViewUtils;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

import java.util.List;

/**
 * A dialog preference that lets the user choose the order-by category and
 * the sort direction. When closing the preference, the selection is stored
 * in the session.
 */
public class OrderByDialogPreference extends DialogPreference implements RadioGroup.OnCheckedChangeListener
{

	/**
	 * Set only when the preference is created with a MainActivity context; it is then used for
	 * inflation and for the dismiss notification.
	 */
	private transient MainActivity activity = null;
	
	private RadioGroup orderByGroup = null;
	private RadioGroup orderingGroup = null;
	private RadioButton ascendingButton = null;
	private RadioButton descendingButton = null;
	
	/**
	 * Create a dialog preferences from the given xml declaration.
	 */
	public OrderByDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		if (context instanceof MainActivity)
		{
			this.activity = (MainActivity)context;
		}
		
		// don't store value of this preference in shared preferences
		setPersistent(false);
		
		setDialogLayoutResource(LayoutResources.dialog_preference_orderby);
	}
	
	/**
	 * Maps the category's direction to a button id. If neither direction applies or the button is
	 * missing, it checks -1, which clears the group's selection.
	 */
	private void checkSortOption(OrderByCategory category)
	{
		if (category != null && orderingGroup != null)
		{
			int checkedViewId = -1;
			
			if (category.isAscending() && ascendingButton != null)
			{
				checkedViewId = ascendingButton.getId();
			}
			else if (category.isDescending() && descendingButton != null)
			{
				checkedViewId = descendingButton.getId();
			}
			
			orderingGroup.check(checkedViewId);
		}
	}
	
	protected CmisClientApp getApp()
	{
		return CmisClientApp.getInstance();
	}
	
	protected Session getManager()
	{
		// Null when there is no app instance, which makes onCreateDialogView skip building the
		// buttons.
		return (getApp() != null ? getApp().getConfig() : null);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		RadioButton button = (RadioButton)group.findViewById(checkedId);

		if (button != null)
		{
			// Only buttons tagged with a category affect the direction group.
			OrderByCategory category = (OrderByCategory)button.getTag();
			
			if (category != null)
			{
				checkSortOption(category);
				// The default sort has no direction, so the group is disabled and hidden for it.
				ViewUtils.setEnabledIfChanged(orderingGroup, !category.isDefaultSort());
				ViewUtils.setVisibleOrGone(orderingGroup, !category.isDefaultSort());
			}
		}
	}	
	
	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onCreateDialogView()
	 */
	@Override
	protected View onCreateDialogView()
	{
		View v = super.onCreateDialogView();
		
		// The group fields stay null when the manager, dispatcher, config or category list is
		// missing, and onDialogClosed then does nothing.
		if (getManager() != null && getManager().getDispatcher() != null)
		{
			MobileAppConfig config = getManager().getDispatcher().getConfig();
			if (config != null)
			{
				List<OrderByCategory> orderByCategories = config.getOrderByCategories();
				if (orderByCategories != null && orderByCategories.size() > 0)
				{	
					orderByGroup = (RadioGroup) v.findViewById(ViewIdResources.rg_orderby);
					orderingGroup = (RadioGroup) v.findViewById(ViewIdResources.rg_ordering);
					
					ascendingButton = (RadioButton) v.findViewById(ViewIdResources.rb_ascending);
					descendingButton = (RadioButton) v.findViewById(ViewIdResources.rb_descending);
					
					if (orderByGroup != null)
					{
						orderByGroup.setOnCheckedChangeListener(this);
						
						LayoutInflater layoutInflater = null;
						
						if (this.activity != null)
						{
							layoutInflater = LayoutInflater.from(this.activity);
						}
						else
						{
							layoutInflater = LayoutInflater.from(getApp());
						}
						
						// When the session has no selection, the first entry is taken as current,
						// so the first button is checked.
						OrderByCategory currentOrderBy = getApp().getSession().getMobileAppConfiguration();
						
						int i = 0;
						for (OrderByCategory entry : orderByCategories)
						{
							// Ids start at 1000 and rise by one per entry; for example, the third
							// entry gets 1002.
							int radioButtonId = 1000 + i++;
							int checked = -1;
							
							if (currentOrderBy == null)
							{
								currentOrderBy = entry;
							}
							
							if (currentOrderBy.hasSameReference(entry))
							{
								checked = radioButtonId;
							}
							
							RadioButton rb = (RadioButton)layoutInflater.inflate(LayoutResources.item_dialog_radio_button,
									orderByGroup, false);
							
							rb.setText(entry.getDisplayName());
							
							// the matching entry is replaced by the current order-by, which keeps its sort direction
							if (checked >= 0)
							{
								entry = currentOrderBy;
							}
							
							// The tag is what onCheckedChanged and onDialogClosed read back.
							rb.setTag(entry);
							rb.setId(radioButtonId);

							orderByGroup.addView(rb);
							
							if (checked >= 0)
							{
								// The listener is already attached, so this check also runs
								// onCheckedChanged, which sets the direction group's visibility
								// for the pre-selected category.
								orderByGroup.check(checked);
								
								checkSortOption(currentOrderBy);
							}	
						}
					}
				}
			}
		}
		
		return v;
	}	
	
	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean result)
	{
		if (result == true && orderByGroup != null && orderingGroup != null)
		{
			int checkedRadioButtonId = orderByGroup.getCheckedRadioButtonId();

			RadioButton checkedRadioButton = (RadioButton)orderByGroup.findViewById(checkedRadioButtonId);

			if (checkedRadioButton == null)
			{
				// No checked category means nothing is stored.
				return;
			}

			OrderByCategory selectedNode = (OrderByCategory)checkedRadioButton.getTag();
			
			checkedRadioButtonId = orderingGroup.getCheckedRadioButtonId();
			// With no direction checked, as for a hidden default-sort group, the tagged category
			// is stored unchanged.
			if (checkedRadioButtonId >= 0)
			{
				if (checkedRadioButtonId == ViewIdResources.rb_ascending)
				{
					if (!selectedNode.isAscending())
					{
						selectedNode = OrderByCategory.copyAndCycleSort(selectedNode);
					}
				}
				else if (checkedRadioButtonId == ViewIdResources.rb_descending)
				{
					if (!selectedNode.isDescending())
					{
						selectedNode = OrderByCategory.copyAndCycleSort(selectedNode);
					}
				}
			}
			
			getApp().getSession().setMobileAppConfiguration(selectedNode);

		}
	}
	
	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Notifies the top fragment host before the base dismissal runs.
		if (activity != null && activity.getTopFragment() instanceof FragmentHost)
		{
			((FragmentHost)activity.getTopFragment()).getHandler3().sendEmptyMessage(2005);
		}
		
		super.onDismiss(dialog);
	}
	
}
