/*
 * Offers a "view as PDF" action for documents and drives the loading chain by listening to the
 * loads it starts. onExecute either releases a session lock or starts a load tagged
 * "browser.file.open.overview", and each completed step comes back through onEvent. A finished
 * unlock starts a load. A loaded entry goes to loadTask when its type matches the configured MIME
 * type, and to the slot-1 cache file load otherwise. A finished file or URL-data load is then
 * handed to the controller. The mimeType and mimeTypeName fields set up in the constructor decide
 * which branch applies, and they also drive isApplicable and isAvailable.
 */
package com.evnetia.android.cmis.client.action;

import android.content.Intent;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cache.job.UrlDataLoadTask;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.binding.SecureDocumentHandler;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.media.UrlUtils;

import java.text.MessageFormat;

public class PdfViewAction extends ListItemAction implements CmisEventListener {

	/**
	 * Raw MIME type string from the constructor, which may be null. It is compared with the
	 * document's content type only when no parsed type exists.
	 */
	private final String mimeTypeName;
	/**
	 * Parsed form of mimeTypeName. It stays null when the constructor got a null name, and then
	 * matchesMimeType falls back to string comparison.
	 */
	private MimeType mimeType;

	/**
	 * A null mimetype leaves both fields null, so matchesMimeType returns false for every
	 * document.
	 */
	public PdfViewAction(String mimetype) {
		super(ResourceIds.StringResources.StrViewAsPDF, ResourceIds.DrawableResources.action_pdf_view,
				ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
		mimeTypeName = mimetype;
		if (mimeTypeName != null) {
			mimeType = MimeType.parse(mimeTypeName);
		}
	}

	/**
	 * The parsed type takes precedence and is compared with the document's type info; the raw
	 * string is used only when no parsed type exists. A null document, or no type at all, gives
	 * false.
	 */
	private boolean matchesMimeType(DocumentItem document) {
		if (document != null) {
			if (mimeType != null) {
				return mimeType.equals(document.getTypeInfo());
			}
			else if (mimeTypeName != null) {
				return mimeTypeName.equals(document.getContentType());
			}
		}
		return false;
	}

	/**
	 * Only the Audio, Video and Image categories count as media. A null document or missing type
	 * info is treated as non-media, so it yields true.
	 */
	private boolean isNonMedia(DocumentItem document) {
		if (document != null) {
			MimeType type = document.getTypeInfo();
			if (type != null) {
				switch (type.getCategory()) {
					case Audio:
					case Video:
					case Image:
						return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onEvent(final CmisEvent event) {

		// Check, if error occurred
		if (event.isFailed()) {
			// Failed events are reported by source: file and URL-data loads as loading errors,
			// unlocks as file errors. Other sources fail silently.
			switch (event.getLoadingSource()) {
				case loadFile:
				case loadUrlData:
					reportError(Alert.ErrorKind.File_Loading, event, event.getCause());
					break;
				case unlock:
					reportError(Alert.ErrorKind.File, event, event.getCause());
					break;
				default:
					break;
			}
		}

		// Analyse event depending on message
		if (event.isSuccessfulFlag() == true) {

			// Extract entry
			DocumentItem document = null;
			CmisEntry entry = event.getObject();
			if (entry instanceof DocumentItem) {
				document = (DocumentItem) entry;
			}
			// Success handling needs both a DocumentItem and a controller storage; if either is
			// missing the event is ignored.
			final CmisStorage storage = getController().getStorage();
			if ((document != null) && (storage != null)) {

				// Start logging ...
				long handle = 0;
				// The telemetry handle stays 0 unless the event carries a second source, whose
				// hash is then logged. The finally block ends this handle in every branch.
				if ((event instanceof ObjectEvent) && (((ObjectEvent) event).getSource2() != null)) {
					handle = Telemetry.getInstance().logBytes(0, ((ObjectEvent) event).getSource2().getHash());
				}

				try {
					switch (event.getLoadingSource()) {

						// An unlock completes the lock path started by onExecute. The load is
						// restarted with the event's own message, so the chain continues into
						// loadEntry.
						case unlock: {
							final String msg = MessageFormat.format(getMainActivity().getString(ResourceIds.StringResources.StrUnlockFinished), event.getObject().getName());
							getMainActivity().showToast(msg, -1, Toast.LENGTH_SHORT);
							event.getObject().isDirty();
							try {
								// Pauses the event thread for three seconds before restarting the
								// load. An interrupt only cuts the wait short.
								Thread.sleep(3000);
							}
							catch (final InterruptedException ex) {}

							// Continue processing file
							event.getObject().startLoad(storage, event.getMessage(), handle, this);

							break;
						}

						// URL entries are skipped here, so only regular documents reach
						// loadDocument.
						case loadFile: {
							if ((event.getMessage() != null) && (event.getMessage().equals("browser.file.open.overview") == true)) {

								// Check, if we have a Url object
								if (UrlUtils.isUrlEntry(event.getObject()) == false) {
									getController().loadDocument((DocumentItem) event.getObject(), false, true, handle);
								}
							}
							break;
						}

						case loadUrlData: {
							if ((event.getMessage() != null) && (event.getMessage().equals("browser.file.open.overview") == true)) {
								// Assumes a loadUrlData event is an ObjectEvent whose second
								// source is the URL-data task; its result content is opened as a
								// cache file.
								final UrlDataLoadTask job = (UrlDataLoadTask) ((ObjectEvent) event).getSource2();
								if (job.getResult() != null) {
									getController().openCacheFile((CacheFile) job.getResult().getContent(),
											(DocumentItem) event.getObject(), true, true, handle);
								}
							}
							break;
						}

						// Unlike the other cases, this case does not check the event's message. A
						// matching type loads the document directly, with a crypto request only
						// when it is encrypted; any other type asks storage for cache slot 1.
						case loadEntry: {
							if (matchesMimeType(document)) {
								CryptoService crypto = null;
								if (event.getObject().hasEncryption()) {
									crypto = storage.getSession().createRequest(document, handle);
								}
								document.loadTask(storage, "browser.file.open.overview", getController().getMediaScanQueue(), crypto, handle, this);
							}
							else {
								storage.loadCacheFile(1, event.getObject(), "browser.file.open.overview", false, true, handle, this);
							}
							break;
						}

						default:
							break;
					}
				}
				catch (final Exception ex) {
					// Exceptions from any branch are reported as loading errors without an event,
					// after which the handle is still ended.
					reportError(Alert.ErrorKind.File_Loading, null, ex);
				}
				finally {

					// Finalize logging
					Telemetry.getInstance().end(handle);
				}
			}
		}
	}

	@Override
	public void onExecute(FragmentHost host, final CmisStorage storage, CmisItem parent, CmisEntry entry, int index) {

		if (entry != null) {
			// For session locked files a special handling is enabled
			if (entry.isSessionLocked() == true) {
				// Session-locked entries are only unlocked here; onEvent's unlock case starts the
				// load, and no telemetry is written on this path.
				entry.releaseLock(storage, this, null);
			}
			else {

				// Log open event ...
				final EventLogger eventLogger = getStorage().getFunction();
				// Event 1012 is written with a start marker (1) before startLoad and an end marker
				// (2) in finally, so both markers appear even if loading throws.
				final long handle = Telemetry.logText(0, getStorage().getCurrentUser());

				try {

					// Log open event
					eventLogger.logWithArgs(handle, 1012L, (byte) 50, (byte) 1, entry.getId());

					// Open file
					entry.isDirty();
					entry.startLoad(storage, "browser.file.open.overview", handle, this);
				}
				catch (final Exception ex) {
					reportError(Alert.ErrorKind.File_Loading, null, ex);
				}
				finally {

					// Log open event
					eventLogger.log(handle, 1012L, (byte) 50, (byte) 2);

					// End telemetry
					Telemetry.end(handle);
				}
			}
		}
	}

	@Override
	public boolean isApplicable(CmisStorage storage, CmisEntry entry) {
		// Non-documents are never applicable.
		if (entry instanceof DocumentItem) {
			// A matching type needs only to exist in storage.
			if (matchesMimeType((DocumentItem) entry)) {
				return entry.existsIn(storage);
			}
			else {
				// Check, if a cached file is available
				final EventLogger logger = getStorage().getFunction();
				// The cache lookup for non-matching types is wrapped in the same 1012 start and
				// end markers as onExecute.
				final long handle = Telemetry.logText(0, getStorage().getCurrentUser());
				try {
					logger.logWithArgs(handle, 1012L, (byte) 50, (byte) 1, entry.getId());

					if (storage != null) {
						// A cached slot-1 file qualifies when the entry is unencrypted or that
						// cached file is ready. With a null storage or no cached file the result
						// is false.
						CacheFile file = storage.findCacheFile(1, entry);
						if (file != null) {
							return (entry.hasEncryption() == false) || entry.isCacheReady(file);
						}
					}
					return false;
				}
				finally {

					// Log open event
					logger.log(handle, 1012L, (byte) 50, (byte) 2);

					// End telemetry
					Telemetry.end(handle);
				}
			}
		}
		return false;
	}

	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem parent, CmisEntry entry) {

		//Active intents for actions overview 
		final int intent = ActionFactory.createActionFor(entry, getController()).getViewId();
		// The priority is set from the factory's view id on every call, even when the method
		// returns false.
		setPriority(intent);

		// Pre-check, if action is available
		if ((isReadOnlyContext(host) == false) && (entry != null) && (entry instanceof DocumentItem) && (storage != null)) {

			// Check, if file is cached
			final CacheFile file = storage.findCacheFile(1, entry);
			// Readable means unencrypted, a ready cached file, or CMS support for the entry.
			if ((entry.hasEncryption() == false) || entry.isCacheReady(file) || SecureDocumentHandler.isCmsSupported(entry)) {
				final DocumentItem document = (DocumentItem) entry;
				// Documents that match the configured type always return false here, even when
				// isApplicable accepts them.
				if (matchesMimeType(document) == false) {

					// For non multi-media files PDF view is possible
					return isNonMedia(document);
				}
			}
		}

		return false;
	}

	@Override
	public boolean runsInBackground() {
		return true;
	}

	@Override
	public boolean closesMenu() {
		return true;
	}
}
