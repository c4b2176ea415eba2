/*
 * Contract for fragments that FragmentStackActivity manages: history, restoring from arguments,
 * and visibility, cancel, staleness and search checks.
 */
package com.talrania.android.utils.ui.activities.dialog;

import android.os.Bundle;

import java.util.ArrayList;

public interface StackFragment {

	ArrayList<String> getHistory();

	void restoreState(Bundle savedInstanceState);

	int getFragmentId();

	boolean hasSearch();

	boolean isCancelable();

	boolean isAttached();

	boolean isStale();

	boolean isVisible();

}
