package com.talrania.android.utils.ui.activities;

import android.content.Context;
import android.widget.LinearLayout;

import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.logging.Log2;

/**
 * Static helper that applies the page-wrapper padding and margins from dimension resources.
 */
public abstract class PageLayoutHelper {
	
	protected static final Log2 logger = Log2.getLogger(PageLayoutHelper.class);
	
	
	/**
	 * Takes a LinearLayout and applies padding and margin values which are used
	 * for creating the background page effect. Checks if wrapLayout is not null.
	 * @param context
	 * @param wrapLayout LinearLayout which hosts the elements of the page
	 * @param wrappedElementsOnly
	 */
	public static void applyPageWrapperPadding(Context context, LinearLayout wrapLayout, boolean wrappedElementsOnly){
		if (wrapLayout != null){
			// Left and right padding share the side dimension. Bottom padding keeps the layout's
			// current value.
			int paddingLeft = context.getResources().getDimensionPixelSize(ResourceIds.DimenRes.background_page_wrapper_side_padding);
			int paddingTop = context.getResources().getDimensionPixelSize(ResourceIds.DimenRes.background_page_wrapper_top_padding);
			int paddingRight = context.getResources().getDimensionPixelSize(ResourceIds.DimenRes.background_page_wrapper_side_padding);
			int paddingBottom = wrapLayout.getPaddingBottom();
			wrapLayout.setPadding(paddingLeft, paddingTop,
					paddingRight,
					paddingBottom);
			// The margins copy the existing params to keep width and height. If the layout has no
			// params yet, the copy throws and is swallowed: margins stay unset while the padding
			// is still applied.
			try {
				// set margins
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wrapLayout.getLayoutParams());
				lp.topMargin = context.getResources().getDimensionPixelSize(ResourceIds.DimenRes.background_page_wrapper_top_margin);
				lp.leftMargin = context.getResources().getDimensionPixelSize(ResourceIds.DimenRes.background_page_wrapper_side_margin);
				lp.rightMargin = context.getResources().getDimensionPixelSize(ResourceIds.DimenRes.background_page_wrapper_side_margin);
				wrapLayout.setLayoutParams(lp);
			} catch (Exception e) {}
		}
	}
	
}
