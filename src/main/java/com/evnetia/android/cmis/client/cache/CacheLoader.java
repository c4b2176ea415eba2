/*
 * Sends telemetry payloads by HTTP POST through the current session. isReady requires a session
 * that is online. send picks a downloader, preferring the storage configuration's transport and
 * its extra headers, and otherwise builds one over an "apm" cache directory. A non-null response
 * is passed to the callback and reported as success.
 */
package com.evnetia.android.cmis.client.cache;

import android.net.Uri;

import com.app.telemetry.ResponseCallback;
import com.app.telemetry.Sender;
import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.download.HttpException;
import com.evnetia.android.cmis.client.CmisClientApp;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class CacheLoader implements Sender{
	private static final Log2 log = 
			Log2.getLogger(CacheLoader.class);

	@Override
	public boolean isReady()
	{
		final Session session = getSession();
		return null != session && session.isOnline();
	}

	@Override
	public boolean send(final Uri host, final String mimeType, final byte[] data,
			final ResponseCallback callback)
	{
		final Session session = getSession();
		if (null != session) {
			Downloader downloader = null;
			// Stays null when there is no storage or no configuration, so the post then receives
			// null as its headers.
			Map<String, String> extraHeaders = null;
			final CmisStorage storage = session
					.getStorage();
			if (null != storage) {
				final CmisConnection config = storage.getConfig();
				if (null != config) {
					downloader = config.getTransport();
					extraHeaders = config.getExtraHeaders();
				}
			}

			// Fallback downloader; if creating it throws FileNotFoundException, downloader stays
			// null and send returns false.
			if (null == downloader) {
				try {
					final CacheDirectory cacheDirectory = new CacheDirectory(
							"apm", String.valueOf("apm".hashCode()),
							true,0);
					downloader = getSession().getDownloader(cacheDirectory,
							false, false, null, null, false, null);
				} catch (FileNotFoundException e) {
				}
			}

			if (null != downloader) {
				try {
					final DownloadResponse result = downloader.post(new URL(
							host.toString()), data, mimeType, extraHeaders, 0L);
					// Only a non-null response counts as sent; the callback is optional and
					// receives the status code, error message and stream.
					if (null != result) {
						if (null != callback) {
							callback.onResponse(result.getStatusCode(),
									result.getErrorMessage(), result.getStream());
						}
						return true;
					}
				} catch (MalformedURLException | HttpException | NullPointerException e) {
				}
			}
		}
		// Reached when there is no session, no downloader could be obtained, the response was
		// null, or one of the caught exceptions was thrown.
		return false;
	}

    /**
     * Get client application
     *
     * @return client instance
     */
    protected CmisClientApp getClient()
    {
        return CmisClientApp.getInstance();
    }
    
    public Session getSession()
    {
        return (null != getClient()) ? getClient().getConfig() : null;
    }
}
