/*
 * Starts synchronizing a folder. isAvailable offers it for unsynced CmisFolder entries that can
 * list children. onExecute chooses, by encryption state, whether to sync at once, show an error,
 * or first ask through EncryptedSyncDialog. runSync asks the folder for its children with the
 * message browser.sync.summarize and a DropPolicy built from the two include flags, inside a
 * telemetry record pair; onEvent then reports failures of deep caching or URL data loading. The
 * dialog keeps its owner action so that its positive button can call the private runSync later.
 */
package com.evnetia.android.cmis.client.action;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.UrlDataLoadTask;
import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.talrania.android.utils.ui.dialog.DialogOptions;
import com.evnetia.android.binding.SecureDocumentHandler;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.dialogs.BaseDialog;
import com.evnetia.android.cmis.client.dialogs.OptionsDialog;
import com.evnetia.android.cmis.client.fragments.BaseContextView;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.SettingsFragment;

import java.text.MessageFormat;

public class SynchronizeAction2 extends ListItemAction implements CmisEventListener
{
	/**
	 * Both flags are fixed at construction. onExecute hands them to runSync, or to the dialog,
	 * which keeps its own copies.
	 */
	private final boolean includeFiles;
	private final boolean includeSubfolders;

	/**
	 * The parameter order is subfolders then files, while runSync and the DropPolicy call take
	 * files first; swapped arguments would sync the wrong content without any error.
	 */
	public SynchronizeAction2(boolean includeSubfolders, boolean includeFiles)
	{
		super(ResourceIds.StringResources.StrSynchronize, ResourceIds.DrawableResources.action_synchronize, ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
		this.includeFiles = includeFiles;
		this.includeSubfolders = includeSubfolders;
	}

	/**
	 * The listener receives the requestChildren events. It is this action both when called from
	 * onExecute and when called from the dialog, which was given this action as its listener.
	 */
	private void runSync(CmisEventListener listener, CmisStorage storage, CmisEntry target, boolean includeFiles, boolean includeSubfolders)
	{
		Session controller = getController();
		
		EventLogger funts = getStorage().getFunction();
		long appTrackingId = Telemetry.logText(0, getStorage().appVersion);
		try
		{
			// The start and end records share appTrackingId, 1002L and 50, and differ only in the
			// last byte.
			funts.logWithArgs(appTrackingId, 1002L, (byte) 50, (byte) 1);
			// The CmisFolder cast sits inside the inner try, so a non-folder target also ends in
			// reportError. A failure there is reported without an event, which always surfaces a
			// toast or alert, and the outer finally still writes the end record.
			try
			{
				boolean includeEncrypted = target.isEncryptionSet();
				((CmisFolder) target).requestChildren(
						storage, "browser.sync.summarize",
						controller.getSyncRoot(), new DropPolicy(
								includeFiles, includeSubfolders),
						controller.getMediaScanQueue(), includeEncrypted,
						appTrackingId, listener);
			}
			catch (Exception cause)
			{
				reportError(Alert.ErrorKind.Directory_Caching, null, cause);
			}
		}
		finally
		{
			funts.log(appTrackingId, 1002L, (byte) 50, (byte) 2);
			Telemetry.end(appTrackingId);
		}
	}

	@Override
	public void onEvent(CmisEvent event)
	{
		// Only deep directory caching and URL data loading are considered here; successful events
		// and all other sources are ignored.
		if (event.getLoadingSource() == CacheJob.Operation.deepCacheDirectory || event.getLoadingSource() == CacheJob.Operation.loadUrlData)
		{
			if (event.isFailed())
			{
				// A failure whose message equals browser.sync.summarize, the message runSync
				// passes to requestChildren, is not reported; a null message counts as different.
				if (event.getMessage() == null || !event.getMessage().equals("browser.sync.summarize"))
				{
					if (event instanceof ObjectEvent && ((ObjectEvent) event).getSource2() instanceof UrlDataLoadTask)
					{
						// A toast appears only when extractMessage yields non-empty text;
						// otherwise a failed URL data load passes without any notice.
						String message = Alert.extractMessage(event.getCause());

						if (!StringUtils.isNullOrEmpty(message))
						{
							getMainActivity().showToast(message, 0, Toast.LENGTH_SHORT);
						}
					}
					else
					{
						// Passing the event lets reportError mark it handled, so a second delivery
						// of the same event stays silent.
						reportError(Alert.ErrorKind.Directory_Caching, event, event.getCause());
					}
				}
			}
		}
	}

	@Override
	public void onExecute(FragmentHost host, CmisStorage storage, CmisItem item, final CmisEntry entry, int index)
	{
		if (entry instanceof CmisFolder)
		{
			Session controller = getController();
			// An encrypted folder that SecureDocumentHandler does not support never syncs here; it
			// ends in one of two messages instead.
			if (entry.hasEncryption() && !SecureDocumentHandler.isCmsSupported(entry))
			{
				// With CMS available but no encryption certificate in the session, the options
				// dialog offers Settings, which opens the certificate preference. Otherwise a
				// not-authorized alert naming the folder is queued.
				if (SecureDocumentHandler.isCmsAvailable() && StringUtils.isNullOrEmpty(getMainActivity().getSession().getEncryptionCertificate()))
				{
					host.getMainActivity().showDialog(new OptionsDialog(new DialogOptions() {
						@Override
						public int getTitleResId() {
							return ResourceIds.StringResources.StrError;
						}
						@Override
						public String getSubtitle() {
							return null;
						}
						@Override
						public String getMessage() {
							String msg = getMainActivity().getString(ResourceIds.StringResources.StrErrSyncCouldSyncEncrypted);
							// {0} is the folder name and {1} the localized title of the
							// certificate setting.
							return MessageFormat.format(msg, entry.getName(), getMainActivity().getString(ResourceIds.StringResources.StrSettingsSecurityCert));
						}
						@Override
						public int getIconResId() {
							return 0;
						}
						@Override
						public boolean isCancelable() {
							return false;
						}
						public int getTheme() {
							return 0;
						}
						public void onShow() {}
						@Override
						public boolean isPositiveVisible() {
							return true;
						}
						@Override
						public int getPositiveResId() {
							return ResourceIds.StringResources.StrOK;
						}
						@Override
						public void onPositiveClick() {}
						public boolean isNeutralVisible()
						{
							return true;
						}
						@Override
						public int getNeutralResId()
						{
							return ResourceIds.StringResources.StrSettings;
						}
						@Override
						public void onNeutralClick()
						{
							// Nothing opens when the host or its activity is null.
							if (host != null)
							{
								MainActivity mainActivity = host.getMainActivity();
								if (mainActivity != null)
								{
									mainActivity.openFragment(SettingsFragment.class, SettingsFragment.newArguments("preference_btn_security_choose_cert_encryption"), true, false);
								}
							}
						}
					}));
				}
				else
				{
					getMainActivity().addPendingMessage(new Alert(Alert.ErrorKind.Directory_Caching, ResourceIds.StringResources.StrErrCryptCannotDecryptNotAuthorized, null, entry.getName()));
					getMainActivity().showErrorDialog(true);
				}
			}
			else if (!entry.hasEncryption())
			{
				// An unencrypted folder syncs at once without confirmation.
				runSync(this, storage, entry, this.includeFiles, this.includeSubfolders);
			}
			else if (controller.isOffline())
			{
				// While the session is offline, an encrypted folder also syncs without the
				// confirmation dialog.
				runSync(this, storage, entry, this.includeFiles, this.includeSubfolders);
			}
			else if (controller.isLoginRequired())
			{
				// The two dialogs differ only in autoDecrypt. true, used when login is required,
				// adds the auto-decrypt hint and a Settings button; false shows the must-encrypt
				// help instead.
				EncryptedSyncDialog dialog = new EncryptedSyncDialog(host, storage, entry, this.includeFiles, this.includeSubfolders, true, this, this);
				host.getMainActivity().showDialog(dialog);
			}
			else
			{
				EncryptedSyncDialog dialog = new EncryptedSyncDialog(host, storage, entry, this.includeFiles, this.includeSubfolders, false, this, this);
				host.getMainActivity().showDialog(dialog);
			}
		}
	}

	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem item, CmisEntry entry)
	{
		ActionFactory.ActionIds actions = ActionFactory.createActionFor(entry, getController());
		setPriority(actions.getFavoriteId());

		return !isReadOnlyContext(host) && entry != null && entry instanceof CmisFolder && entry.acceptVisitor(AllowableAction.canGetChildren) && !entry.hasDollarInId() && !entry.hasTypeId("COOSYSTEM@1.1:RootObject") && canSyncEntry(entry) && !getController().getSyncManager().isSynced(entry);
	}

	protected boolean canSyncEntry(CmisEntry entry)
	{
		// Unencrypted entries always pass; encrypted ones pass only when SecureDocumentHandler
		// supports them.
		return !entry.isEncryptionSet() || SecureDocumentHandler.isCmsSupported(entry);
	}

	private static class EncryptedSyncDialog extends BaseDialog
	{
		/**
		 * host and container are transient, and reattach refills them from hostId and the current
		 * session storage.
		 */
		private transient FragmentHost host;
		private final int hostId;
		private transient CmisStorage container;
		private final CmisEntry entry;
		private final boolean includeFiles;
		private final boolean includeSubfolders;
		private final boolean autoDecrypt;
		private final CmisEventListener listener;
		/**
		 * owner is what lets the positive button call runSync; if it is null, confirming only
		 * closes the dialog.
		 */
		private SynchronizeAction2 owner;

		public EncryptedSyncDialog(FragmentHost host, CmisStorage storage, CmisEntry entry, boolean includeFiles, boolean includeSubfolders, boolean autoDecrypt, CmisEventListener listener, SynchronizeAction2 owner)
		{
			this.host = host;
			this.hostId = host.getFragmentId();
			this.container = storage;
			this.entry = entry;
			this.includeFiles = includeFiles;
			this.includeSubfolders = includeSubfolders;
			this.autoDecrypt = autoDecrypt;
			this.listener = listener;
			this.owner = owner;
		}

		@Override
		protected Dialog buildDialog(Context context)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(ResourceIds.StringResources.StrEncrypted));

			String message = context.getString(ResourceIds.StringResources.StrSynchronizationContainsEncryptedTeamroom);
			String messageAutoDecryption = context.getString(ResourceIds.StringResources.StrSynchronizationActivateAutoDecrypt);
			String autoDecryptionNoteText = context.getString(ResourceIds.StringResources.StrSynchronizationContinueSyncCrypted);

			// {0} in the encrypted-teamroom text is the folder name.
			message = MessageFormat.format(message, entry.getName());

			if (autoDecrypt)
			{
				String header = context.getString(ResourceIds.StringResources.StrSettingsSecurityAutoDecryptTitle);
				messageAutoDecryption = MessageFormat.format(messageAutoDecryption, header);
				// The parts are joined with single spaces: the main text, the continue-sync note,
				// then either this auto-decrypt hint with the settings title or the must-encrypt
				// help.
				builder.setMessage(message + " " + autoDecryptionNoteText + " " + messageAutoDecryption);
				builder.setNeutralButton(ResourceIds.StringResources.StrSettings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (host != null)
						{
							MainActivity mainActivity = host.getMainActivity();
							if (mainActivity != null)
							{
								mainActivity.openFragment(SettingsFragment.class, SettingsFragment.newArguments("preference_cb_autodecrypt"), true, false);
							}
						}
						close();
					}
				});
			}
			else
			{
				messageAutoDecryption = context.getString(ResourceIds.StringResources.StrSettingsSecurityAutoDecryptHelpMustEncrypt);
				builder.setMessage(message + " " + autoDecryptionNoteText + " " + messageAutoDecryption);
			}

			builder.setNegativeButton(ResourceIds.StringResources.StrCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					close();
				}
			});

			builder.setPositiveButton(ResourceIds.StringResources.StrSynchronize, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (owner != null)
					{
						// Uses the stored container, which reattach may have replaced with the
						// session's storage.
						owner.runSync(listener, container, entry, includeFiles, includeSubfolders);
					}
					close();
				}
			});

			return builder.create();
		}

		@Override
		public boolean isCancelable()
		{
			return false;
		}

		@Override
		public void reattach(DialogManager manager)
		{
			super.reattach(manager);
			// The cast expects a support FragmentActivity. The host fragment is looked up again by
			// id, and if no fragment has that id, host becomes null, which the Settings click
			// checks before use.
			android.support.v4.app.FragmentActivity activity = (android.support.v4.app.FragmentActivity) manager.getActivity();
			host = (BaseContextView) activity.getSupportFragmentManager().findFragmentById(hostId);
			// Without a config, the previous container is kept; after the transient field has been
			// restored from serialization, that is null.
			if (getApp().getConfig() != null)
			{
				container = getApp().getConfig().getStorage();
			}
		}
	}
}
