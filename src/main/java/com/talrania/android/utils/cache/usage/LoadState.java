/*
 * Keyed view of an entry's load outcome: loaded, failed or empty.
 */
package com.talrania.android.utils.cache.usage;

public interface LoadState
{
   String getKey();

   boolean isLoaded();
   boolean isFailed();
   boolean isEmpty();

}
