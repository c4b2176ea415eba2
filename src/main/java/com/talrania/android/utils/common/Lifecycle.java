/*
 * Interface pairing a test of an int state with a tick that receives a long state.
 */
package com.talrania.android.utils.common;

public interface Lifecycle
{
	boolean matches(int state);

	void onTick(long state);

}
