/*
 * Single-method callback that receives CmisEvent notifications; LoadFuture implements it to
 * produce a waitable result.
 */
package com.talrania.android.utils.cmis.event;

public interface CmisEventListener
{

    void onEvent(CmisEvent event);
}
