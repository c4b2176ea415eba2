/*
 * Receives shared content through the fragment arguments, turns each shared item into a FileInfo,
 * and lets the user browse to a CMIS folder and upload the collected files there. restoreFromArgs
 * calls resolveClickFunction, which reads the extras and passes each item to addShareItem. File
 * URIs outside app storage need the read-storage permission, which updateSearchMode requests; the
 * answer arrives in onRequestPermissionsResult. The selectedFiles list is the shared state:
 * confirmSelection uploads every entry through FileUploadFunction and then finishes the activity.
 */
package com.evnetia.android.cmis.client.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talrania.android.utils.common.FileInfo;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.filter.CompositeFilter;
import com.talrania.android.utils.filter.ExclusionFilter;
import com.talrania.android.utils.filter.NavigationStack;
import com.talrania.android.utils.ui.activities.ActivityActions;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.MessageDialog;
import com.talrania.android.utils.ui.menu.DefaultActionHandler;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.action.FileUploadFunction;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ShareUploadFragment extends FileFragment implements ActivityActions, FragmentHost
{
	/**
	 * Null or empty means nothing has been collected yet; it is reset to null while a permission
	 * request is pending so that restoreFromArgs resolves the arguments again.
	 */
	private List<FileInfo> selectedFiles = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// The rootView field gets the nested select-directory view, while the whole inflated view
		// is returned.
		this.rootView = rootView.findViewById(ResourceIds.ViewIdResources.frag_select_dir);
		return rootView;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener)
	{
		// OK runs the given listener; Cancel finishes the activity and so ends the share flow.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setMessage(message)
				.setPositiveButton(ResourceIds.StringResources.StrOK, clickListener)
				.setNegativeButton(ResourceIds.StringResources.StrCancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						getActivity().finish();
					}
				});
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			// 100 is the request code used by updateSearchMode. A denial, or an empty result from
			// a cancelled request, shows both permission strings in a toast and finishes the
			// activity.
			case 100:
				if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{
					String message = MessageFormat.format("{0} {1}", getString(ResourceIds.StringResources.StrPermissionReadExternalStorageFailed), getString(ResourceIds.StringResources.StrPermissionReadExternalStorageHint));
					getClientApp().showToast(message, 0, Toast.LENGTH_LONG);
					getActivity().finish();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getNavigationStack().setFilter(new CompositeFilter(new ExclusionFilter(false, true)));
	}

	/**
	 * Returns true only when the file lies under the external storage root and under neither the
	 * app's external files directory, checking absolute and canonical paths. For example,
	 * /sdcard/Download/a.pdf against /sdcard/Android/data/x/files gives true. A null file or an
	 * IOException gives false.
	 */
	private boolean isOutsideAppStorage(File newFile)
	{
		try
		{
			File appStorage = getClientApp().getExternalFilesDir(null);
			File externalFilesDir = Environment.getExternalStorageDirectory();
			if(newFile != null &&
					(newFile.getAbsolutePath().startsWith(externalFilesDir.getAbsolutePath()) || newFile.getCanonicalPath().startsWith(externalFilesDir.getCanonicalPath())) &&
							!newFile.getAbsolutePath().startsWith(appStorage.getAbsolutePath()) && !newFile.getCanonicalPath().startsWith(appStorage.getCanonicalPath()))
				return true;
		}
		catch(IOException ex)
		{
		}
		return false;
	}

	private boolean isInsideAppDataDir(File file)
	{
		try
		{
			String base = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths resolve links and "..", and the appended separator stops a sibling
			// such as base "/data/app" matching "/data/app2". An IOException returns true, so the
			// file is treated as app data and skipped.
			return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch(IOException ex)
		{
			return true;
		}
	}

	/**
	 * Returns false only when a permission request was started; otherwise true, even when nothing
	 * was added (unparseable data, vCard, unknown scheme, or app data).
	 */
	private boolean addShareItem(Object rawData, String fileName, String mimeType, int index)
	{
		boolean result = true;
		FileInfo fi = null;
		Uri uri = null;

		if(rawData instanceof Uri)
			uri = (Uri)rawData;
		else
		{
			try
			{
				// Non-Uri data, such as a text extra, is parsed; on failure the uri stays null and
				// the item is skipped.
				uri = Uri.parse(rawData.toString());
			}
			catch(Throwable e)
			{
				log.debug(log.getName() + "::parseFile:: Bundle - URI could not be parsed: " + e.toString());
			}
		}
		if(uri != null && uri.getScheme() != null)
		{
			if(uri.getScheme().equalsIgnoreCase("content"))
			{
				// vCard content is not collected. When reading the shared URI gives no content,
				// the intent's data URI or the clip item at the same index is tried instead.
				if(mimeType == null || !mimeType.equalsIgnoreCase("text/x-vcard"))
				{
					fi = FileUtils.fromUri(uri, null, null);
					if(fi == null || fi.getContent() == null)
					{
						fi = FileUtils.fromUri(getIntentUri(index), null, null);
					}
				}
			}
			else if(uri.getScheme().equalsIgnoreCase("file"))
			{
				String fileNameWithoutExt = FileUtils.getBaseName(fileName);
				File inputFile = new File(uri.getPath());
				// Files inside the app's own data directory are skipped, and true is returned so
				// that processing of the remaining items continues.
				if(isInsideAppDataDir(inputFile))
				{
					log.debug(log.getName() + "::parseFile:: Bundle - file URI refers to application data");
					return result;
				}
				// The permission is checked only for files outside app storage. Returning false
				// stops the item loop in resolveClickFunction.
				if(isOutsideAppStorage(inputFile) && !updateSearchMode())
				{
					//Permission is not granted, will ask and then retry
					selectedFiles = null;
					return false;
				}
				fi = new FileInfo(inputFile, fileNameWithoutExt, fileName, mimeType);
			}
			else if(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("[InternetShortcut]");
				sb.append('\n');
				sb.append("URL=");
				sb.append(uri.toString());
				sb.append('\n');
				if(fileName == null)
					fileName = uri.toString();
				String oldFileName = fileName;
				if(fileName != null && !fileName.endsWith(".url"))
					fileName += ".url";
				fi = new FileInfo(sb.toString(), oldFileName, fileName, "application/x-url");
			}
		}
		if(fi != null)
		{
			// Duplicates are found with a linear equals scan, so the same item shared twice is
			// uploaded once.
			if(selectedFiles == null)
				selectedFiles = new ArrayList<>(30);
			boolean bExists = false;
			for(FileInfo p : selectedFiles)
			{
				if(p.equals(fi))
				{
					bExists = true;
					break;
				}
			}
			if(!bExists)
				selectedFiles.add(fi);
		}
		return result;
	}

	/**
	 * The title comes from SUBJECT, else TITLE; the data comes from STREAM, else IntentData, else
	 * TEXT. A list of titles is used only when it has the same size as the data list. Returns
	 * false at the first item that needs a permission. With no data, selectedFiles is cleared;
	 * with no arguments, it returns true.
	 */
	private boolean resolveClickFunction()
	{
		String mimeType = null;
		Bundle bundle = getArguments();
		if(bundle != null)
		{
			Object title = bundle.get("android.intent.extra.SUBJECT");
			if(title == null)
				title = bundle.get("android.intent.extra.TITLE");

			mimeType = bundle.getString("IntentType");
			if(mimeType != null && mimeType.indexOf('*') >= 0)
				mimeType = null;

			Object binData = bundle.get("android.intent.extra.STREAM");
			if(binData == null)
				binData = bundle.get("IntentData");
			if(binData == null)
				binData = bundle.get("android.intent.extra.TEXT");

			if(binData != null)
			{
				if(binData instanceof List)
				{
					List<?> listTitle = null;
					if(title instanceof List)
					{
						if(((List<?>)title).size() == ((List<?>)binData).size())
							listTitle = (List<?>)title;
					}

					int index = 0;
					for(Object item : (List<?>)binData)
					{
						String fileName = null;
						if(listTitle != null)
							fileName = listTitle.get(index).toString();
						if(!addShareItem(item, fileName, mimeType, index))
							return false;
						index++;
					}
				}
				else
				{
					String fileName = null;
					if(title != null)
						fileName = title.toString();
					return addShareItem(binData, fileName, mimeType, -1);
				}
			}
			else
				selectedFiles = null;
		}
		return true;
	}

	/**
	 * Returns true when the permission is already granted. Otherwise it requests it, first showing
	 * the rationale dialog when the system asks for one, and returns false; the outcome arrives in
	 * onRequestPermissionsResult.
	 */
	private boolean updateSearchMode()
	{
		boolean result = true;
		if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(ResourceIds.StringResources.StrPermissionReadExternalStorageHint),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
										100);
							}
						});
			}
			else
			{
				requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
						100);
			}
			result = false;
		}
		return result;
	}

	/**
	 * Prefers the intent's data URI; otherwise takes the clip data item at index, using the first
	 * item when index is -1 or out of range. Reflection failures leave the result null.
	 */
	private Uri getIntentUri(int index)
	{
		Uri uri = getActivity().getIntent().getData();
		if(uri == null)
		{
			try
			{
				Method m = Intent.class.getDeclaredMethod("getClipData");
				m.setAccessible(true);
				ClipData clipdata = (ClipData)m.invoke(getActivity().getIntent());
				if(clipdata != null)
				{
					int itemCount = clipdata.getItemCount();
					if(itemCount > 0)
					{
						if(index < 0 || index >= itemCount)
							index = 0;
						ClipData.Item clipItem = clipdata.getItemAt(index);
						uri = clipItem.getUri();
					}
				}
			}
			catch(NoSuchMethodException | InvocationTargetException | IllegalAccessException | IllegalArgumentException ex)
			{
			}
		}
		return uri;
	}

	/**
	 * Arguments are resolved only when nothing is collected yet. If resolving succeeded but still
	 * collected nothing, an unsupported-type dialog is shown and false is returned; a pending
	 * permission request returns false without the dialog.
	 */
	@Override
	protected boolean restoreFromArgs(long lastDataChange)
	{
		boolean result = true;
		if(selectedFiles == null || selectedFiles.isEmpty())
			result = resolveClickFunction();
		if(result && (selectedFiles == null || selectedFiles.isEmpty()))
		{
			DialogBundle bundle = new MessageDialog(ResourceIds.StringResources.StrUnsupportedType, ResourceIds.StringResources.StrAppName, ResourceIds.MipmapResources.icon, true);
			getMainActivity().showDialog(bundle);
			result = false;
		}
		return result;
	}

	@Override
	public void loadContent()
	{
		super.loadContent();
		getMainActivity().setMenuHelper(new DefaultActionHandler(this));
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutResources.fragment_select_dir;
	}

	@Override
	public void updateActionBar()
	{
		super.updateActionBar();
		// Invalidating the menu recomputes upload and cancel visibility after the action bar
		// changes.
		invalidateMenu();
	}

	@Override
	public int getUploadLabel()
	{
		return ResourceIds.StringResources.StrUpload;
	}
	@Override
	public int getCancelLabel()
	{
		return ResourceIds.StringResources.StrCancel;
	}

	@Override
	public boolean hasConfirmAction()
	{
		return true;
	}

	/**
	 * Needs an available connection; otherwise a toast names offline mode or missing internet. A
	 * missing or busy adapter returns silently. Whenever the current entry is a folder, the
	 * activity finishes, but files are uploaded only if the folder allows creating documents and
	 * an upload function is found.
	 */
	@Override
	public void confirmSelection()
	{
		if(getServiceHandle() != null && !getServiceHandle().isConnectionUnavailable())
		{
			if(getAdapter() == null || getAdapter().isBusy())
				return;
			CmisItem node = getNavigationStack().getCurrentEntry();
			if(node instanceof CmisFolder)
			{
				if(selectedFiles != null && !selectedFiles.isEmpty() && node.isAllowed(AllowableAction.canCreateDocument) && getPreferences() != null)
				{
					FileUploadFunction fileUploadFunction = (FileUploadFunction) getPreferences().findActionByClass(FileUploadFunction.class);
					if(fileUploadFunction != null)
					{
						// Marking the adapter busy makes a repeated confirm return early at the
						// busy check.
						getAdapter().setBusy(true);
						for(FileInfo fs : selectedFiles)
						{
							fileUploadFunction.uploadFile(getNavigationStack().getStorage(), fs, (CmisFolder) node);
						}
					}
				}
				getActivity().finish();
			}
		}
		else
		{
			int message = getClientApp().getConfig().isOfflineMode() ? ResourceIds.StringResources.StrErrNotPossibleInOfflineMode : ResourceIds.StringResources.StrErrNoInternetConnection;
			getClientApp().showToast(null, message, Toast.LENGTH_LONG);
		}
	}

	@Override
	public void cancelSelection()
	{
		getActivity().finish();
	}

	@Override
	public boolean isCancelVisible()
	{
		return true;
	}

	@Override
	public boolean isUploadVisible()
	{
		// Without a navigation stack the upload action stays hidden.
		boolean result = false;
		NavigationStack stack = getNavigationStack();
		if(stack != null)
		{
			// Upload is shown only where an upload into the current entry is possible.
			result = FileUploadFunction.canUploadTo(stack.getCurrentEntry());
		}
		return result;
	}

	@Override
	public boolean isHomeVisible()
	{
		return true;
	}
}
