/*
 * Callback that receives true or false for a connectivity change.
 */
package com.talrania.android.utils.net;

public interface ConnectivityListener
{
    public void onConnectivityChanged(boolean on);
}
