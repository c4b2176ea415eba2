package com.evnetia.android.cmis.client.action;

import android.content.Context;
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
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.base.ScreenBase;
import com.evnetia.android.binding.SecureDocumentHandler;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.dialogs.NoAppForFileTypeDialog;
import com.evnetia.android.cmis.client.media.UrlUtils;

import java.text.MessageFormat;

/**
 * Opens a document from the list. It listens to the loads it starts itself, so onEvent
 * receives the results of the startLoad and releaseLock calls made here.
 */
public class FileOpenAction extends ListItemAction implements CmisEventListener {

	/**
	 * Decides what happens when isEnabledFor rejects a document: ask the storage to open it in a
	 * viewer, or show NoAppForFileTypeDialog.
	 */
	private final boolean fallbackEnabled;

	public FileOpenAction(boolean allowFallback) {
		super(ResourceIds.StringResources.StrOpenIn, ResourceIds.DrawableResources.action_open_in,
				ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
		fallbackEnabled = allowFallback;
	}

	/**
	 * A null intent is ignored. The current screen is used as the Context, and the main activity
	 * only when there is no screen.
	 */
	private void startIntent(Intent intent) {
		if (intent != null) {
			ScreenBase screen = getMainActivity().getTopActivity();
			if (screen != null) {
				((Context) screen).startActivity(intent);
			}
			else {
				getMainActivity().startActivity(intent);
			}
		}
	}

	/**
	 * The entry must be a DocumentItem that exists in the given storage. A null entry fails the
	 * instanceof test and yields false.
	 */
	public static boolean isOpenableIn(final CmisEntry entry, final CmisStorage storage, boolean cmsSupported) {
		return (entry != null)
				&& (entry instanceof DocumentItem)
				&& entry.existsIn(storage)
				&& isOpenable(entry, cmsSupported);
	}

	/**
	 * Unencrypted entries are always openable. Encrypted ones need a file lock, or CMS support
	 * when cmsSupported is set. Null yields false.
	 */
	public static boolean isOpenable(final CmisEntry entry, boolean cmsSupported) {
		if (entry != null) {
			if (cmsSupported) {
				return (!entry.hasEncryption())
						|| entry.isFileLocked()
						|| SecureDocumentHandler.isCmsSupported(entry);
			}
			return (!entry.hasEncryption())
					|| entry.isFileLocked();
		}
		else {
			return false;
		}
	}

	@Override
	public void onEvent(final CmisEvent event) {

		// Check, if error occurred
		if (event.isFailed()) {
			// Failures are only reported here. The success branch below is guarded separately by
			// isSuccessfulFlag.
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
			final CmisStorage storage = getController().getStorage();
			if ((document != null) && (storage != null)) {

				// Start logging ...
				long handle = 0;
				// The handle stays 0 when the event carries no task; it is still passed to end in
				// the finally block.
				if ((event instanceof ObjectEvent) && (((ObjectEvent) event).getSource2() != null)) {
					handle = Telemetry.getInstance().logBytes(0, ((ObjectEvent) event).getSource2().getHash());
				}

				try {
					// Only unlock and loadEntry fall through to the open step after the switch.
					// The other cases return, and the finally block still ends telemetry.
					switch (event.getLoadingSource()) {

						case unlock: {
							final String msg = MessageFormat.format(getMainActivity().getString(ResourceIds.StringResources.StrUnlockFinished), document.getName());
							getMainActivity().showToast(msg, -1, Toast.LENGTH_SHORT);
							document.isDirty();

							// Continue processing file
							document.startLoad(storage, event.getMessage(), handle, this);

							break;
						}

						case loadFile: {
							// Only loads tagged "browser.file.open" continue. A URL entry's local
							// file holds the address to view; other documents go to the
							// controller.
							if ((event.getMessage() != null) && (event.getMessage().equals("browser.file.open") == true)) {

								// Check, if we have a Url object
								if (UrlUtils.isUrlEntry(document) == true) {

									// Read Url
									final String url = FileUtils.readFileText(document.getLocalFile(event.getSession()));
									if (url != null) {
										final Intent intent = FileUtils.createViewIntent(url);
										startIntent(intent);
									}
								}

								// We have a regular document
								else {
									getController().loadDocument(document, false, true, handle);
								}
							}
							return;
						}

						case loadUrlData: {
							if ((event.getMessage() != null) && (event.getMessage().equals("browser.file.open") == true)) {
								// Requires an ObjectEvent carrying a UrlDataLoadTask. A failed
								// cast is caught below and reported as a file loading error.
								final UrlDataLoadTask job = (UrlDataLoadTask) ((ObjectEvent) event).getSource2();
								if (job.getResult() != null) {
									getController().openCacheFile((CacheFile) job.getResult().getContent(), document, true, true, handle);
								}
							}
							return;
						}

						case loadEntry: {
							break;
						}

						default:
							return;
					}

					// Open the loaded or unlocked document
					CryptoService crypto = null;
					// A crypto service is only created for encrypted documents; otherwise null is
					// passed to loadTask.
					if (document.hasEncryption()) {
						crypto = storage.getSession().createRequest(document, handle);
					}
					// URL entries open without a host. Other documents need isEnabledFor, and
					// otherwise follow fallbackEnabled.
					if (UrlUtils.isUrlEntry(document) == true) {
						document.loadTask(storage, "browser.file.open", null, crypto, handle, this);
					}
					else if (isEnabledFor(document) == true) {
						document.loadTask(storage, "browser.file.open", getController().getMediaScanQueue(), crypto, handle, this);
					}
					else {

						// Fall back to viewer
						if (fallbackEnabled == true) {
							storage.loadCacheFile(1, document, "browser.file.open", false, true, handle, this);
						}

						// Show warning to user
						else {
							getMainActivity().showDialog(new NoAppForFileTypeDialog());
						}
					}
				}
				catch (final Exception ex) {
					// Reported without the event, since the failure came from this handler.
					reportError(Alert.ErrorKind.File_Loading, null, ex);
				}
				finally {

					// Finalize logging
					Telemetry.getInstance().end(handle);
				}
			}
		}
	}

	/**
	 * Session-locked entries go through releaseLock with no telemetry. Other entries get start and
	 * end markers around startLoad, and the end marker is written even if loading throws.
	 */
	@Override
	public void onExecute(FragmentHost host, final CmisStorage storage, CmisItem parent, CmisEntry entry, int index) {
		if (entry != null) {

			// For session locked files a special handling is enabled
			if (entry.isSessionLocked() == true) {
				entry.releaseLock(storage, this, null);
			}
			else {

				// Log open event ...
				final EventLogger eventLogger = getStorage().getFunction();
				final long handle = Telemetry.logText(0, getStorage().getCurrentUser());

				try {

					// Log open event
					eventLogger.logWithArgs(handle, 1011L, (byte) 50, (byte) 1, entry.getId());

					// Open file
					entry.isDirty();
					entry.startLoad(storage, "browser.file.open", handle, this);

				}
				catch (final Exception ex) {
					reportError(Alert.ErrorKind.File_Loading, null, ex);
				}
				finally {

					// Log open event
					eventLogger.log(handle, 1011L, (byte) 50, (byte) 2);

					// End telemetry
					Telemetry.end(handle);
				}
			}
		}
	}

	@Override
	public boolean isApplicable(CmisStorage storage, CmisEntry entry) {
		// Passes false, so list applicability ignores CMS support for encrypted entries.
		return isOpenableIn(entry, storage, false);
	}

	/**
	 * Starts the overview intent on every call, before any check. Unlike isApplicable,
	 * CMS-supported encrypted entries pass, and a non-DocumentItem passes only as a URL entry.
	 */
	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem parent, CmisEntry entry) {

		// Active intents for actions overview
		final int intent = ActionFactory.createActionFor(entry, getController()).getViewId();
		setPriority(intent);

		// Pre-check, if action is available
		if ((isReadOnlyContext(host) == false) && (entry != null)) {

			// Check, if entry is readable
			if ((entry.hasEncryption() == false) || entry.isFileLocked() || SecureDocumentHandler.isCmsSupported(entry)) {

				// Check, if entry is Url file
				if (UrlUtils.isUrlEntry(entry) == true) {
					return true;
				}

				// Check, if document can be opened with caching support
				if (entry instanceof DocumentItem) {
					if (isEnabledFor((DocumentItem) entry) == true) {
						return true;
					}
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
