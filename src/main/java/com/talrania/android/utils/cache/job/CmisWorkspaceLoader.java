package com.talrania.android.utils.cache.job;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.CmisConnection.CachedStreamResult;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.atom.WorkspaceParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.xml.DefaultXmlParserFactory;

/**
 * Sequence loading of a workspace (CMIS folder).
 */
public class CmisWorkspaceLoader extends DirectoryLoader
{
	/**
	 * @param storage Current storage.
	 * @param entry Workspace to load.
	 * @param label Label of the task.
	 * @param pageSize Page size.
	 * @param forced Flag passed to the superclass.
	 * @param timeOutMillis Timeout interval for execution.
	 * @param listener Acceptor of events.
	 */
	public CmisWorkspaceLoader (final CmisStorage storage, final CmisFolder entry, String label, int pageSize, boolean forced, long timeOutMillis, CmisEventListener listener)
	{
		super(storage, entry, label, pageSize, forced, timeOutMillis, listener);
	}

	/**
	 * For a storage without items, loads the workspaces from the alternate URL
	 * and links the one on the same host.
	 * @return true if a matching workspace was linked.
	 */
	@Override
	protected boolean skipLoad(long now)
			throws RepositoryException, HttpException, IOException, ParserConfigurationException {
		CmisWorkspace loadTask = getLoadTask();
		// Applies only to the exact label "LoadWorkpacesForStorage" and a storage with no items.
		boolean storageNotInitialized = "LoadWorkpacesForStorage".equals(this.getLabel()) &&
				(loadTask.storageName() == null || loadTask.storageName().getProperties() == null || loadTask.storageName().getProperties().size() == 0) && loadTask != null;
		if(storageNotInitialized){
			try {
				// The lookup runs only when the entry's alternate URL does not contain the
				// manager's alternate URL and a root path is set.
				if(loadTask.getAlternateUrl() != null && !loadTask.getAlternateUrl().toString().contains(this.manager.getAlternateUrl().toString())
						&& !StringUtils.isNullOrEmpty(this.manager.getRootPath())){
					UrlTemplate authTemplate = new UrlTemplate(0, this.manager.getPath(),
							this.manager.getRootPath(), false);
					Object authDwitTokenDelete = new Object();
					Object[] args = { authDwitTokenDelete };
					String urlString = (authTemplate.renderEntry(0, this.manager, loadTask, args)).toString();
					URL url = new URL(urlString);
					CmisConnection connection = this.manager.getConfig();
					
					// Without a connection nothing is loaded and the method returns false.
					if(null != connection){
						// The transport must be a TelemetryHttpClient, or the cast throws. The new
						// connection copies the extra headers and content-type strictness of the
						// current one.
						TelemetryHttpClient transport = (TelemetryHttpClient) connection.getTransport();
						CmisConnection newConnection = new CmisConnection(transport, new URL(urlString), true, transport.isDiscardPartial());
						newConnection.setExtraHeaders(connection.getExtraHeaders());
						newConnection.setStrictContentType(connection.isStrictContentType());
						newConnection.setUrl(url);
						CmisStorage ws = new CmisStorage(newConnection, urlString, new DefaultXmlParserFactory(), null);
						ws.copyFrom(this.manager);
						CachedStreamResult stream = newConnection.getByUrl(ws, new URL(urlString), now, this);
						// A missing stream or input stream surfaces as FileNotFoundException,
						// which is an IOException.
						if( stream == null)
							throw new FileNotFoundException("Cache file not found"); 
						InputStream is = null;
						try {
							is = stream.openStream();
							if (is == null)
								throw new FileNotFoundException("Cache file not found"); 
							ws.getTaskRunner().createParser().parse(is, new WorkspaceParser(ws, true));
							// An empty workspace list is reported as an HttpException with status
							// 302.
							if (ws.size() <= 0)
								throw new HttpException(302, url);
							for (Iterator<CmisEntry> it = ws.iterator(); it.hasNext(); ) {
								CmisEntry res = it.next();
								// Only the first CmisWorkspace on the same host as the entry's
								// alternate URL is linked; the rest are ignored.
								if (res instanceof CmisWorkspace && loadTask.getAlternateUrl().getHost().equals(res.getAlternateUrl().getHost())) {
									loadTask.copyFrom((CmisWorkspace) res);
									// A failure to update the URL is logged and the link still
									// counts as done.
									try {
										loadTask.setUrl(this.manager.getAlternateUrl());
									} catch (Throwable t) {
										logger.warn(t);
									}
									
									return true;
								}
							}
						} catch (SAXException ex) {
							// Parse failures carry the response content type in the message.
							HttpException cause = new HttpException(302, url, ex);
							throw new RepositoryException(this, cause.getMessage() + " [" + stream.getContentType() + "]",
									cause);
						} finally {
							// The stream is closed on every path, and errors while closing are
							// ignored.
							if (is != null) {
								try {
									is.close();
								} catch (Exception e) {}
							}
						}
					}
				}
			} catch (MalformedURLException e) {
				// A malformed URL is logged and the load is not skipped.
				logger.warn("CmisWorkspaceLoader::interceptLoadingNonInitializedStorage:: failed with MalformedURLException: ", e);
			}
		}
		return false;
	}
	
	@Override
	protected CmisFolder getDirectory ()
	{
		return getLoadTask();
	}

	protected CmisWorkspace getLoadTask ()
	{
		// The entry must be a CmisWorkspace, or the cast throws, even though the constructor accepts
		// any CmisFolder.
		return (CmisWorkspace) getEntry();
	}
}
