package com.evnetia.android.cmis.client.adapter;

import android.content.Context;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrania.android.utils.common.StringUtils;
import com.evnetia.android.cmis.client.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The general item adapter
 */
public class ItemAdapter extends BaseAdapter {

	/**
	 * Creates a popup item adapter with fixed width items
	 */
	public static class PopupItemAdapter extends ItemAdapter {

		/**
		 * @param context
		 *            The context
		 * @param items
		 *            The action items
		 */
		public PopupItemAdapter(Context context, ArrayList<ActionItem> items) {
			// The list passed in is used directly, not copied.
			super(context, items);
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			// check validity
			if (v != null) {
				TextView tvTitle = v.findViewById(R.id.title);

				// The title must sit in a LinearLayout, or this cast fails. Every popup row gets
				// the same fixed width.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
				params.width = v.getResources().getDimensionPixelSize(
						R.dimen.fragment_action_popup_width);
				tvTitle.setLayoutParams(params);

				// set, that we are not able to get a long click on this
				// popup
				v.setLongClickable(false);
			}

			return v;
		}
	}

	/**
	 * Item adapter that places its item views into a linear layout
	 */
	public static class LayoutItemAdapter extends ItemAdapter {

		/** The layout hosting the item views */
		private WeakReference<LinearLayout> layoutRef;

		/**
		 * Initializes the item adapter
		 *
		 * @param context
		 *            The context
		 * @param items
		 *            The action items
		 * @param layout
		 *            The layout to host the items
		 */
		public LayoutItemAdapter(Context context, ArrayList<ActionItem> items, LinearLayout layout) {
			super(context, items);

			// A weak reference, so the adapter does not keep the layout alive. Rebuilding does
			// nothing once the layout is collected or cleared.
			this.layoutRef = new WeakReference<LinearLayout>(layout);
		}

		/**
		 * @see com.evnetia.android.cmis.client.adapter.ItemAdapter#clearItems()
		 */
		@Override
		public void clearItems() {
			super.clearItems();

			this.layoutRef = null;
		}

		/**
		 * Handles the message
		 *
		 * @param msg
		 *            The message
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// The URL is matched by its external form. The views are rebuilt at most once per
				// message, on the first match.
				case 2004:
					// check we have an object
					if (msg.obj instanceof String) {
						// Try to find the item with the given url
						for (ActionItem item : items) {
							if (item != null && item.getUrl() != null
									&& StringUtils.equalsNullSafe((String) msg.obj,
											item.getUrl().toExternalForm())) {
								// rebuild the views
								rebuildViews();
								break;
							}
						}
					}
					break;
			}
		}

		/**
		 * Rebuilds the views
		 */
		public void rebuildViews() {
			// get the layout
			if (layoutRef != null) {
				LinearLayout layout = layoutRef.get();

				// assign a new view to the list
				if (layout != null) {
					// store the base
					ArrayList<LinearLayout> result = new ArrayList<LinearLayout>();

					// create all items
					for (int c = 0; c < getCount(); c++) {
						// get the element
						LinearLayout subView =
								(LinearLayout) getView(c, layout.getChildAt(c), layout);

						// check if we have a valid view
						if (subView != null) {
							// generate the params
							LinearLayout.LayoutParams params =
									new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							subView.setGravity(Gravity.CENTER);
							subView.setLayoutParams(params);
							// Focusable, so the row can be reached with keys. A key listener is
							// attached only when the click listener also implements OnKeyListener.
							subView.setFocusable(true);

							// create listener
							View.OnClickListener listener =
									new ActionItem.ActionClickListener(items.get(c).getListener(),
											items.get(c).getActionId());
							subView.setOnClickListener(listener);

							if (listener instanceof View.OnKeyListener) {
								subView.setOnKeyListener((View.OnKeyListener) listener);
							}

							// assign the view
							result.add(subView);
						}
					}

					// assign the views
					try {
						int viewCount = layout.getChildCount();
						int count = result.size();

						for (int c = 0; c < count; c++) {
							LinearLayout view = result.get(c);
							// The old child is removed before inserting, because adding a view
							// that still has a parent throws. This covers the case where the same
							// view is reused.
							if (c < viewCount) {
								layout.removeViewAt(c);
							}
							layout.addView(view, c);
						}

						// remove older views
						for (int c = viewCount - 1; c >= count; c--) {
							layout.removeViewAt(c);
						}
					} catch (Exception e) {
						// remove all views from the hierarchy
						layout.removeAllViews();

						// assign all new views
						for (LinearLayout view : result) {
							layout.addView(view);
						}
					}
				}
			}
		}

		/**
		 * @see android.widget.BaseAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}
	}

	private LayoutInflater inflater = null;

	protected final List<ActionItem> items;

	/**
	 * Initializes the item adapter
	 *
	 * @param context
	 *            The context
	 * @param items
	 *            The action items
	 */
	public ItemAdapter(Context context, ArrayList<ActionItem> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Clears all items from the list
	 */
	public void clearItems() {
		// Clears the caller's list too, since it is held by reference. The adapter must not create
		// views afterwards, because the inflater is gone.
		items.clear();
		inflater = null;
	}

	/**
	 * Sets all action items to the given state
	 *
	 * @param state
	 *            The state
	 */
	public void setAllStates(int state) {
		for (int c = 0; c < getCount(); c++) {
			items.get(c).setIconVisibility(state);
		}
	}

	/**
	 * Handles the messages
	 *
	 * @param msg
	 *            The message
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 2004:
				// check we have an object
				if (msg.obj instanceof String) {
					// try to find the object
					for (ActionItem item : items) {
						if (item != null && item.getUrl() != null
								&& StringUtils.equalsNullSafe((String) msg.obj, item.getUrl()
										.toExternalForm())) {
							// The base adapter only notifies. LayoutItemAdapter rebuilds its views
							// instead.
							notifyDataSetChanged();
							break;
						}
					}
				}
				break;
		}
	}

	/**
	 * Gets the item at this position
	 *
	 * @param position
	 *            The position
	 * @return The action item
	 */
	public ActionItem getItemAt(int position) {
		// There is no bounds check: an invalid position throws IndexOutOfBoundsException.
		return items.get(position);
	}

	/**
	 * Sets the flags of all action items
	 *
	 * @param flags
	 *            The flags
	 */
	public void setAllFlags(int flags) {
		for (int c = 0; c < getCount(); c++) {
			items.get(c).setTitleVisibility(flags);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActionItem item = getItemAt(position);

		if (item != null) {
			// A recycled view is reused as is, and only bindView refreshes its content.
			if (convertView == null) {
				// create a view with this link
				convertView = item.createView(inflater, parent);
			}

			// bind the view
			item.bindView(convertView);
		}

		return convertView;
	}
}
