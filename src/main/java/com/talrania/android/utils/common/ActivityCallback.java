/*
 * Callback interface receiving a shake count or a changed file's Uri.
 */
package com.talrania.android.utils.common;

import android.net.Uri;

public interface ActivityCallback
{

	void onShake(int count);
	void onFileChanged(Uri uri);
	
}
