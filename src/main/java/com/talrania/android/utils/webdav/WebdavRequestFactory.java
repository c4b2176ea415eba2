/*
 * Task factory that builds a PropfindRequest upload whenever the document has a usage value, so
 * the upload is followed by a PROPFIND on the entry's rendered URL; other documents get the
 * superclass's default upload. The constructor decides whether a LockManager is built for the
 * superclass, and the URL template it keeps serves both that lock manager and the upload URLs.
 */
package com.talrania.android.utils.webdav;

import com.talrania.android.utils.cache.job.DigestCalculator;
import com.talrania.android.utils.cache.job.DefaultTaskFactory;
import com.talrania.android.utils.cache.job.UploadJob2;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.webdav.lock.LockManager;
import com.talrania.android.utils.webdav.propfind.PropfindRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class WebdavRequestFactory extends DefaultTaskFactory {
	
	private final UrlTemplate urlBuilder;

	public WebdavRequestFactory(DigestCalculator digestProvider, CmisStorage storage, JobManager manager, UrlTemplate urlBuilder, boolean createLoadTask, boolean lockDisabled, boolean concurrentLocking) {
		// A LockManager exists only when createLoadTask is true and receives the inverse of
		// lockDisabled; otherwise the superclass gets null.
		super(digestProvider, (createLoadTask ? new LockManager(storage, manager, urlBuilder, !lockDisabled) : null), concurrentLocking);
		
		this.urlBuilder = urlBuilder;
	}

	@Override
	public UploadJob2 createUpload(CmisStorage storage, CmisItem manager, DocumentItem crypto, String path, Object streamResolver, int action, boolean encrypted, CryptoService binding, long timeout, CmisEventListener listener) {
		UploadJob2 ret;
		if(crypto.getUsage() != null) {
			try {
				// If URL building fails after this, the fallback below receives the already
				// adjusted action.
				action = adjustHash(streamResolver, action);
				// The entry URL is rendered from template 0 with no extra arguments; a string
				// java.net.URL rejects throws MalformedURLException and leads to the default job.
				ret = new PropfindRequest(storage, manager, crypto, path, streamResolver, action, encrypted, binding, timeout, listener, new URL(urlBuilder.renderEntry(0, storage, crypto, new Object[0]).toString()));
			} catch(MalformedURLException ex) {
				// Fall back to the default job
				ret = super.createUpload(storage, manager, crypto, path, streamResolver, action, encrypted, binding, timeout, listener);
			}
		} else {
			// Documents without a usage value never touch the template.
			ret = super.createUpload(storage, manager, crypto, path, streamResolver, action, encrypted, binding, timeout, listener);
		}
		return ret;
	}
	
	public UrlTemplate getUrlBuilder() {
		return urlBuilder;
	}
}
