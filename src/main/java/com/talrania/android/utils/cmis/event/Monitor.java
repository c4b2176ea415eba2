package com.talrania.android.utils.cmis.event;

/**
 * Lock object used by {@link WaitSignal}.
 */
public class Monitor
{
}
