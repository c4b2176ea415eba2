/*
 * Callback pair reporting either a resolved InetAddress or a failed resolution.
 */
package com.talrania.android.utils.net;

import java.net.InetAddress;

public interface AddressResolverListener
{
    public void onAddressResolved(InetAddress address);

    public void onResolveFailed();
}
