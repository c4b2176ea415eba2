/*
 * Describes one entry of an action list and turns it into a row. createView inflates the row
 * layout, and bindView fills the icon, title, background and accessibility text and attaches
 * click, long-click and key handlers built from the item's fields. The icon is loaded from a URL
 * through the session's UrlImageLoader when one is available, and otherwise comes from a resource
 * id. Clicks and Enter key releases run the action id through the top fragment's preferences via
 * ActionClickListener, while long clicks show the label as a toast via ActionLongClickListener.
 * The app is fetched from the CmisClientApp singleton on every call, so binding needs that
 * instance to exist.
 */
package com.evnetia.android.cmis.client.adapter;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.ActionFragment;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.media.UrlImageLoader;

import java.net.URL;
import java.text.MessageFormat;

public class ActionItem {

	private int titleResId;
	private URL url;
	private int iconResId;
	private String label;
	private Object tag;
	/**
	 * Holds only View.VISIBLE, INVISIBLE or GONE, because setIconVisibility maps any other value
	 * to VISIBLE.
	 */
	private int iconVisibility;
	private int titleColor;
	private int titleVisibility;
	private int actionId;
	private static final Log2 LOG = Log2.getLogger(ActionItem.class);
	/**
	 * Fragment handed to both row listeners. When it is null, clicks and Enter do nothing and long
	 * clicks are consumed without a toast.
	 */
	private ActionFragment listener;
	/**
	 * Creates a list item.
	 */
	public ActionItem() {
		// Both visibilities start as VISIBLE, so an item built without further setters shows its
		// icon and title.
		this.setIconVisibility(View.VISIBLE);
		this.setTitleVisibility(View.VISIBLE);
	}
	/**
	 * Creates a menu item.
	 * 
	 * @param titleResId the resource id of the menu icon
	 * @param label the label
	 * @param tag the id of the menu item
	 */
	public ActionItem(URL url,int titleResId, String label, Object tag) {
		this();
		this.setUrl(url);
		this.setTitleResId(titleResId);
		this.setLabel(label);
		this.setTag(tag);
	}
	/**
	 * Creates a menu item.
	 * 
	 * @param titleResId the resource id of the menu icon
	 * @param label the label
	 * @param tag the id of the menu item
	 */
	public ActionItem(URL url, int titleResId, String label, Object tag, ActionFragment listener, int actionId) {
		this(url,titleResId,label,tag);
		this.setListener(listener);
		this.setActionId(actionId);
		
	}
	
	/**
	 * Creates the view of the action item.
	 * 
	 * @param inflater the layout inflater
	 * @param parent the parent view
	 * @return the view
	 */
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		// The layout is inflated with attachToRoot false so that the calling adapter attaches it;
		// bindView must run afterwards to fill it.
		return inflater.inflate(ResourceIds.LayoutResources.action_list_item, parent, false);
	}
	

	public Object getTag() {
		return tag;
	}
	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}
	/**
	 * Binds the view of the action item.
	 * 
	 * @param view the view
	 */
	public void bindView(View view) {
		ImageView imgView;
		ActionClickListener lsn;
		TextView title;
		imgView = (ImageView) view.findViewById(ResourceIds.ViewIdResources.icon);
		// The URL path needs all three: a URL, a session from the app, and a session loader that
		// is a UrlImageLoader. Failing any of them falls back to the resource icon.
		if ((this.getUrl() != null) && (this.getHostTab() != null) && (this.getHostTab().getImageLoader() instanceof UrlImageLoader)) {
			UrlImageLoader imgLoader = (UrlImageLoader) this.getHostTab().getImageLoader();
			long start=0;
			// trace the image loading
			EventLogger eventLogger = getPreferences().getListAdapter();
			// The start event is logged inside the try and the end event in finally, so the pair
			// stays balanced even if displayImage throws.
			try {
				eventLogger.logWithArgs(start, 1001L, (byte) 70, (byte) 1, new Object[] {});
				imgView.setColorFilter((getApp()).getResources().getColor(ResourceIds.ColorResources.White));
				// A false result clears the image with resource 0, so a recycled row does not keep
				// the previous item's picture.
				if (!imgLoader.displayImage(getApp(), imgView, this.getUrl(), true, start)) {
					imgView.setImageResource(0);
				}
				
			}finally {
				eventLogger.log(start, 1001L, (byte) 70, (byte) 2);
				Telemetry.end(start);
			}
			}else {
			// The tint is cleared because a recycled view may still carry the white filter set for
			// a URL icon.
			imgView.clearColorFilter();
			imgView.setImageResource(this.getIconResId());
		}

		ViewUtils.setVisibilitySafe(imgView, this.getIconVisibility());
		title = (TextView) view.findViewById(ResourceIds.ViewIdResources.title);
		title.setTextColor(this.getTitleColor());
		ViewUtils.setTextSafe(title, getLabel());
		ViewUtils.setVisibilitySafe(title, this.getTitleVisibility());
		view.setBackgroundResource(getTitleResId());
		// The localized accessibility template is formatted with the label as argument {0}.
		view.setContentDescription(MessageFormat.format((getApp()).getString(ResourceIds.StringResources.StrA11YButton), getLabel()));
		// New listeners are created on every bind, so a recycled view always acts on the item
		// bound last, not on the one it was created for.
		view.setOnLongClickListener(new ActionLongClickListener(this.getListener(), this.getLabel()));
		lsn = new ActionClickListener(this.getListener(), getActionId());
		view.setOnClickListener(lsn);
		// ActionClickListener implements View.OnKeyListener, so the same object also handles Enter
		// key releases.
		if (lsn instanceof View.OnKeyListener) {
			view.setOnKeyListener(lsn);
		}

	}

	public void setListener(ActionFragment listener) {
		this.listener = listener;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setUrl(URL url) {
		this.url = url;
	}
	public URL getUrl() {
		return url;
	}
	public void setIconVisibility(int iconVisibility) {
		// For example, a value of 5 is none of the three constants and is stored as VISIBLE.
		switch (iconVisibility) {
		case View.INVISIBLE:
		case View.GONE:
		case View.VISIBLE:
			this.iconVisibility = iconVisibility;
			break;
		default:
			this.iconVisibility = View.VISIBLE;
			break;
		}
	}
	
	public Session getHostTab() {
		// Returns null when no app instance exists, which makes bindView take the resource-icon
		// branch.
		return (getApp()!=null) ?  getApp().getConfig() : null;
	}
	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
	
	protected ServiceRegistry getPreferences() {
		return getApp().getStatsManager();
	}
	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}
	
	protected CmisClientApp getApp(){
		return CmisClientApp.getInstance();
	}
	public void setActionId(int actionId) {
		this.actionId = actionId;
	}
	
	public int getIconResId() {
		return titleResId;
	}


	public void setTitleVisibility(int titleVisibility) {
		switch (titleVisibility) {
		case View.INVISIBLE:
		case View.GONE:
		case View.VISIBLE:
			this.titleVisibility = titleVisibility;
			break;
		default:
			this.titleVisibility = View.VISIBLE;
			break;
		}
	}

	public int getIconVisibility() {
		return iconVisibility;
	}
	public String getLabel() {
		return label;
	}
	
	public int getTitleColor() {
		return titleColor;
	}
	public int getTitleVisibility() {
		return titleVisibility;
	}
	public int getTitleResId() {
		return iconResId;
	}
	public ActionFragment getListener() {
		return listener;
	}
	public int getActionId() {
		return actionId;
	}

	public static class ActionLongClickListener implements View.OnLongClickListener {

		private final ActionFragment action;
		private final String label;

		public ActionLongClickListener(ActionFragment action, String label) {
			this.action = action;
			this.label = label;
		}

		@Override
		public boolean onLongClick(View v) {
			if (action != null) {
				// A positioned toast is used in compact list mode or in the overflow layout; all
				// other layouts use the main activity's toast.
				if ((action.isListMode() && action.isCompact()) || (!action.isListMode() && action.isOverflowLayout())) {
					if (v != null) {
						int[] xyLoc = { 0, 0 };
						v.getLocationOnScreen(xyLoc);
						Rect rect = new Rect();
						action.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
						int topBar = rect.top;
						Toast toast = Toast.makeText(action.getActivity(), label, Toast.LENGTH_SHORT);
						// The x offset is the view's right edge. The y offset is measured from the
						// vertical centre. For example, a view at y=400 with height 100, frame
						// bottom 1800 and top 60 gives 400+50-900-30 = -480.
						toast.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL, xyLoc[0] + v.getWidth(),
								xyLoc[1] + v.getHeight() / 2 - rect.bottom / 2 - topBar / 2);
						toast.show();
					} else {
						action.getMainActivity().showToast(label, -1, Toast.LENGTH_SHORT);
					}
				} else {
					action.getMainActivity().showToast(label, -1, Toast.LENGTH_SHORT);
				}
			}
			// The long click is always reported as handled, even with no fragment, so no regular
			// click follows it.
			return true;
		}
	}
	
	public static class ActionClickListener implements View.OnClickListener, View.OnKeyListener {
		
		private final ActionFragment action;
		private final int actionId;
		private final FragmentHost tabContext;
		public ActionClickListener(ActionFragment action, int actionId) {
			this.action = action;
			this.actionId = actionId;
			// The fragment is captured when the view is bound, not when it is clicked; an item
			// without a listener gets none and its click does nothing.
			this.tabContext = (action != null) ? (FragmentHost) this.action.getMainActivity().getTopFragment() : null;
		}

		/**
		 * Closes the overflow popup state first through updateOverflowPopup(true), then dispatches
		 * the action. Any Throwable from either step is caught, so a failing action never escapes
		 * the click handler.
		 */
		private void execute(){
			if (action == null) {
				return;
			}
			try {
				action.updateOverflowPopup(true);
				// The action id runs against the session root object and the fragment's current
				// source and target, using the registry of the fragment captured at bind time.
				tabContext.getPreferences().execute(tabContext, actionId, tabContext.getServiceHandle().getRootObject(), action.getSource(), action.getTarget(), -1);
			} catch (Throwable t) {
				Log2.getLogger(action.getClass());
			}
		}

		@Override
		public void onClick(View v) {
			execute();
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_UP:
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					// If there is no fragment or no activity, the condition is true; execute still
					// returns early when the fragment is null. Otherwise the action runs only
					// while the main activity is not locked.
					if ((action != null) && (action.getActivity() != null) ? !action.getMainActivity().isLocked() : true) {
						execute();
						return true;
					}
				}
				break;
			}
			// Key-down events and other keys return false, so the view's default key handling
			// still applies.
			return false;
		}
	}

}
