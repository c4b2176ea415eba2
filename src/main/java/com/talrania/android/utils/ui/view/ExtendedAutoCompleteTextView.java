package com.talrania.android.utils.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView whose key listener also sees backspace pressed on the soft keyboard while the field is
 * empty (TokenInputView removes the last token then).
 */
public class ExtendedAutoCompleteTextView extends AutoCompleteTextView {

	public ExtendedAutoCompleteTextView(Context context) {
		super(context);
	}

	public ExtendedAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		return connection == null ? null : new DeleteKeyInputConnection(connection, this);
	}
}
