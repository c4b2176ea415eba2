package com.talrania.android.utils.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that may be used after destroy(): later loads and reloads are ignored and a second
 * destroy does nothing, instead of failing inside the framework.
 */
public class SaveWebView extends WebView {

	private boolean destroyed;

	public SaveWebView(Context context) {
		super(context);
	}

	public SaveWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void loadUrl(String url) {
		if (!destroyed) {
			super.loadUrl(url);
		}
	}

	@Override
	public void reload() {
		if (!destroyed) {
			super.reload();
		}
	}

	@Override
	public void destroy() {
		if (!destroyed) {
			destroyed = true;
			super.destroy();
		}
	}
}
