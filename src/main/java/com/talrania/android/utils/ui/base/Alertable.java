package com.talrania.android.utils.ui.base;

import android.content.Context;

import com.talrania.android.utils.ui.Alert;

/**
 * A message the application shows the user; messages of the same key (category) share a title.
 */
@SuppressWarnings("rawtypes")
public interface Alertable extends Comparable {

	CharSequence getText(Context ctx);

	Throwable getCause();

	Object getKey();

	Alert.ErrorKind getKind();
}
