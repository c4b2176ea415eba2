/*
 * Marker interface that adds no members to UserAgentSource; CacheProvider implements it.
 */
package com.evnetia.cookie;

import com.talrania.android.utils.useragent.UserAgentSource;

public interface ServiceListener extends UserAgentSource {


}
