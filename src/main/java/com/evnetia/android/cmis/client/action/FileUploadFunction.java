/*
 * Provides the upload action for a CMIS folder. It shows a chooser of picking sources, starts the
 * matching picker activity with a request code built from this action and the chosen index, and on
 * the result turns the returned files, media paths or document URIs into FileInfo objects and
 * uploads each one into the target folder. Single uploads go through uploadItem, which builds a
 * DocumentItem, adds encryption when the parent folder carries an algorithm, logs telemetry and
 * starts the upload task with a listener. A picked directory tree is uploaded folder by folder:
 * each folder is created on the server, and when its success event reaches onEvent its children
 * are created inside it, with directoryUploads holding the folders still waiting for that event.
 * Failed uploads are first offered for deferral and otherwise reported, unless the failing job is
 * a TaskControl.
 */
package com.evnetia.android.cmis.client.action;

import android.support.v4.provider.DocumentFile;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.ReloadDirectoryJob;
import com.talrania.android.utils.cache.job.TaskControl;
import com.talrania.android.utils.cache.job.TransferTask;
import com.talrania.android.utils.task.PageLoader;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.common.FileInfo;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.activities.FileDialogActivity;
import com.talrania.android.utils.ui.activities.MediaSelectorActivity;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.talrania.android.utils.ui.view.media.MediaLoader;
import com.evnetia.android.binding.SecureDocumentHandler;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.dialogs.BaseDialog;
import com.evnetia.android.cmis.client.dialogs.ServerEntryChangedDialog;
import com.evnetia.android.cmis.client.dialogs.UploadDirectoryDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own CmisEventListener, so uploads and folder creations started through uploadFile
 * and uploadDirectoryTree send their results to onEvent.
 */
public class FileUploadFunction extends ListItemAction implements CmisEventListener
{
   /**
    * Folder nodes of a directory-tree upload whose creation event has not arrived yet; onEvent
    * matches incoming folders against these by name. Being transient, it is not kept when the
    * action is serialized.
    */
   private transient List<PageLoader.Node<DocumentFile>> directoryUploads;

   /**
    * Built once when the class loads. The order of the entries matters, because a clicked index
    * plus chooserOffset picks the case in the chooser's switch.
    */
   private static final List<String> chooserLabels = buildChooserItems();
   /**
    * On KitKat or later release builds the chooser holds only the documents entry, so index 0 must
    * become case 2. Otherwise the offset is 0 and indices map directly, e.g. a debuggable KitKat
    * build lists media, files and documents as 0, 1 and 2.
    */
   private static final int chooserOffset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !BaseApplication.getInstance().isDebuggableApp() ? 2 : 0;

   public FileUploadFunction()
   {
      super(
         ResourceIds.StringResources.StrUpload,
         ResourceIds.DrawableResources.action_upload,
         ResourceIds.DrawableResources.background_list_entry_action_edit_definition
      );
   }

   /**
    * Picks the destination folder, preferring target over item, and does nothing unless both a
    * folder and a tree are present. Exceptions are only logged.
    */
   private void startDirectoryTreeUpload(CmisStorage storage, PageLoader.Node<DocumentFile> folderStructure, int cacheRequestId, CmisEntry target, CmisItem item)
   {
      CmisFolder folder = null;
      if (target != null && target instanceof CmisFolder)
         folder = (CmisFolder) target;
      else if (item != null && item instanceof CmisFolder)
         folder = (CmisFolder) item;

      if (folder != null && folderStructure != null)
      {
         try
         {
            // Starts a fresh list holding just the root node, so onEvent can match the root
            // folder's creation event; nodes left from an earlier tree upload are dropped.
            directoryUploads = new ArrayList<PageLoader.Node<DocumentFile>>();
            directoryUploads.add(folderStructure);
            uploadDirectoryTree(storage, folder, folderStructure, cacheRequestId);
         }
         catch (Exception e)
         {
            LOG.error("FileUploadFunction::startDirectoryTreeUpload:: failed", e);
         }
      }
   }

   private void uploadDirectoryTree(CmisStorage storage, CmisFolder folder, PageLoader.Node<DocumentFile> folderStructure, int cacheRequestId)
   {
      // If isFile() is true the node is uploaded as a single file. Otherwise a folder is created, and
      // its success event in onFunctionEvent continues with the node's children.
      if (folderStructure.getValue().isFile())
      {
         // A file node is turned into a FileInfo from its document URI and uploaded into the
         // current folder with this action as listener.
         FileInfo fileInfo = FileUtils.fromUri(folderStructure.getValue().getUri(), null, null);
         uploadFile(storage, fileInfo, folder);
      }
      else
      {
         try
         {
            CmisFolder newFolder = new CmisFolder(folder.getWorkspaceId(), folderStructure.getValue().getName(), storage.getRepositoryId());
            // onEvent looks for "directoryUpload" in the event message and parses the number after
            // the dash, e.g. cache id 42 gives "directoryUpload-42" and then 42.
            folder.createChild(storage, newFolder, "directoryUpload-" + cacheRequestId, null, 0L, this);
         }
         catch (Exception e)
         {
            LOG.error("FileUploadFunction::uploadDirectoryTree:: failed", e);
            reportError(Alert.ErrorKind.File_Upload, null, e);
            // The pending cache task is removed when folder creation throws, because no success
            // event will arrive to finish it.
            storage.getDocumentCache().removePendingTaskById(cacheRequestId);
         }
      }
   }

   /**
    * Applies only to a failed ObjectEvent with a cause, whose second source is cast to
    * TransferTask. The dialog is offered only when that task is cached and the cause chain holds
    * an HTTP precondition failure. It returns true only if the dialog actually opened; on false
    * the caller reports the error itself.
    */
   public static boolean tryDeferredUpload(CmisClientApp app, CmisEvent event)
   {
      if (event.getCause() != null && event instanceof ObjectEvent)
      {
         TransferTask transferTask = (TransferTask) ((ObjectEvent) event).getSource2();
         boolean canDeferUpload = transferTask.isCached();
         HttpException httpEx = HttpException.findHttpException(event.getCause());
         if (canDeferUpload && httpEx != null && httpEx.isPreconditionFailed())
            if (app.openDialog(new ServerEntryChangedDialog(((ObjectEvent) event).getSource2(), event.getSession()), true))
               return true;
      }
      return false;
   }

   /**
    * Sets up the media selector for multi-select with a prompt and a detail button drawable;
    * onActivityResult case 0 reads its result list from "MediaSelectorActivityResult".
    */
   private static Intent createMediaSelectorIntent(Context context)
   {
      Intent intent = new Intent(context, MediaSelectorActivity.class);
      intent.putExtra("MediaSelectorActivityMessage", context.getString(ResourceIds.StringResources.StrSelectForUpload));
      intent.putExtra("MediaSelectorActivityMultiSelect", true);
      intent.putExtra("MediaSelectorActivityMore", ResourceIds.DrawableResources.list_button_detailinfo);

      return intent;
   }

   /**
    * Upload needs a CmisFolder with canCreateDocument. A protected folder must also be
    * CMS-eligible, and the root object needs the server's root-upload capability. Any other
    * CmisFolder that is a workspace root (isRoot()) is refused.
    */
   public static boolean canUploadTo(CmisEntry parent)
   {
      boolean canUpload = false;

      if (parent != null && parent instanceof CmisFolder)
      {
         canUpload = parent.acceptVisitor(AllowableAction.canCreateDocument);

         if (canUpload)
         {
            if (parent.hasEncryption() && !SecureDocumentHandler.isCmsEligible(parent))
               canUpload = false;
         }

         if (canUpload)
         {
            // The root-object type check runs before isRoot(), so such an entry is decided by
            // isOnlineUploadAllowed alone, while any other root is refused.
            if (parent.hasTypeId("COOSYSTEM@1.1:RootObject"))
               canUpload = isOnlineUploadAllowed();
            else if (((CmisItem) parent).isRoot())
               canUpload = false;
         }
      }

      return canUpload;
   }

   /**
    * Sets up the file dialog for multi-select of files with a prompt and header button background;
    * onActivityResult case 1 reads a List of File from "FileDialogActivityResult".
    */
   private static Intent createFileDialogIntent(Context context)
   {
      Intent intent = new Intent(context, FileDialogActivity.class);
      intent.putExtra("FileDialogActivityMessage", context.getString(ResourceIds.StringResources.StrSelectForUpload));
      intent.putExtra("FileDialogActivityMultiSelect", true);
      intent.putExtra("FileDialogActivityFiles", true);
      intent.putExtra("FileDialogActivityHeaderButtonBg", ResourceIds.DrawableResources.title_button_definition);

      return intent;
   }

   /**
    * Yields two entries before KitKat, three on KitKat or later debuggable builds, and one on
    * KitKat or later release builds. The order media, files, documents must match switch cases 0,
    * 1 and 2.
    */
   private static List<String> buildChooserItems()
   {
      BaseApplication app = BaseApplication.getInstance();
      boolean isDebuggableApp = app.isDebuggableApp();
      List<String> chooserItems = new ArrayList<String>();

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || isDebuggableApp)
      {
         chooserItems.add(app.getString(ResourceIds.StringResources.StrUploadChooserMedia));
         chooserItems.add(app.getString(ResourceIds.StringResources.StrUploadChooserFiles));
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
         chooserItems.add(app.getString(ResourceIds.StringResources.StrUploadChooserDocuments));
      }
      return chooserItems;
   }

   /**
    * Returns null below KitKat, and callers skip a null intent. Multiple selection means the
    * result may arrive as ClipData instead of a single URI; any MIME type is accepted, limited to
    * openable documents.
    */
   private static Intent openDocumentIntent()
   {
      Intent intent = null;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
         intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
         intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
         intent.addCategory(Intent.CATEGORY_OPENABLE);
         intent.setType("*/*");
      }

      return intent;
   }

   /**
    * Returns null below Lollipop, where no tree picker intent exists.
    */
   private static Intent openDocumentTreeIntent()
   {
      Intent intent = null;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      }

      return intent;
   }

   /**
    * List dialog that starts the chosen picker from the host page; the resolved index 0 to 3 goes
    * into the request code, and onActivityResult switches on those same values.
    */
   private static class UploadChooserDialog extends BaseDialog
   {
      /**
       * These two fields are transient, so pageId is kept to find the host page again in
       * reattach.
       */
      private transient FileUploadFunction uploadFunction;
      private transient FragmentHost page;
      private final int pageId;

      public UploadChooserDialog(FileUploadFunction uploadFunction, FragmentHost page)
      {
         this.uploadFunction = uploadFunction;
         this.page = page;
         this.pageId = page.getFragmentId();
      }

      @Override
      protected Dialog buildDialog(final Context context)
      {
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setTitle(ResourceIds.StringResources.StrUpload);
         builder.setAdapter(new ArrayAdapter<String>(
            context,
            ResourceIds.LayoutResources.simple_list_item_1,
            chooserLabels
         ), new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
               // The chooser is cancelled first, so it does not stay on screen behind the picker.
               dialog.cancel();

               Activity activity = getManager().getActivity();
               Intent intent = null;
               // For example, on a KitKat release build tapping item 0 gives 0 + 2 = 2 and opens
               // the document picker.
               int selected = item + chooserOffset;
               switch (selected)
               {
                  case 0:
                     intent = createMediaSelectorIntent(activity);
                     break;
                  case 1:
                     intent = createFileDialogIntent(activity);
                     break;
                  case 2:
                     intent = openDocumentIntent();
                     break;
                  case 3:
                     intent = openDocumentTreeIntent();
                     break;
               }

               // A null intent means no picker for that choice on this SDK, so nothing is started.
               if (intent != null)
                  page.startActivityForResult(intent, ActionRegistry.encodeRequestCode(uploadFunction, selected));
            }
         });

         return builder.create();
      }

      @Override
      public void reattach(DialogManager manager)
      {
         super.reattach(manager);

         // After recreation the host fragment is looked up by the saved id in the new activity. If
         // it is not found, page becomes null and uploadFunction is left untouched; otherwise the
         // action is taken from the page preferences by class.
         page = (FragmentHost) ((android.support.v4.app.FragmentActivity) manager.getActivity()).getSupportFragmentManager().findFragmentById(pageId);
         if (page != null && page.getPreferences() != null)
         {
            uploadFunction = (FileUploadFunction) page.getPreferences().findActionByClass(FileUploadFunction.class);
         }
      }
   }

   /**
    * Passes this action as the listener, so results reach onEvent.
    */
   public Task uploadFile(CmisStorage storage, FileInfo fi, CmisFolder parent)
   {
      return uploadItem(storage, fi, parent, this);
   }

   /**
    * Returns null when parent or fi is null, when a File content is missing, when the content is a
    * directory or has the directory MIME type, or when an error is caught. The title comes from
    * the file name for File content, from objectName for String or null content when empty, and
    * otherwise from content.toString(); e.g. a File named a.jpg gets the title "a.jpg".
    */
   public Task uploadItem(CmisStorage storage, FileInfo fi, CmisFolder parent, CmisEventListener listener)
   {
      Task task = null;

      if (parent != null && fi != null)
      {
         String folderId = parent.getId2();
         String encryptionData = parent.getEncryptionAlgorithm();
         String contentType = fi.getContentType();
         String objectName = fi.getObjectName();
         String title = fi.getTitle();
         Object content = fi.getContent();
         File file = null;

         try
         {
            boolean isFolder = false;
            boolean fileExists = true;

            if (content instanceof File)
            {
               file = (File) content;
               title = file.getName();
               fileExists = file.exists();
               if (file.isDirectory())
               {
                  isFolder = true;
                  if (StringUtils.isNullOrEmpty(objectName))
                     objectName = title;
               }
            }
            else if (content instanceof String)
            {
               if (StringUtils.isNullOrEmpty(title))
                  title = objectName;
            }
            else if (content != null)
            {
               if (StringUtils.isNullOrEmpty(title))
                  title = content.toString();
            }
            else if (StringUtils.isNullOrEmpty(title))
            {
               title = objectName;
            }

            // A missing file is queued as a pending alert with the error dialog shown, and the
            // method returns before any telemetry starts.
            if (!fileExists)
            {
               Alert alert = new Alert(Alert.ErrorKind.File_Upload, ResourceIds.StringResources.StrErrFileNotFound, new FileNotFoundException(title));
               getMainActivity().addPendingMessage(alert);
               getMainActivity().showErrorDialog(true);

               return null;
            }

            EventLogger logger = getStorage().getFunction();

            // A telemetry context is opened here, and the finally block always logs the closing
            // marker and ends it, whether or not an upload task was created.
            long parentCtx = Telemetry.logText(0L, getStorage().getCurrentUser());

            try
            {
               // Directories produce no task here; folder creation happens only through
               // uploadDirectoryTree.
               if (!isFolder && !"vnd.android.document/directory".equals(contentType))
               {
                  DocumentItem obj = new DocumentItem(parent.getWorkspaceId(), storage.getRepositoryId(), contentType, objectName, title, content);
                  // For File content the log entry also carries the absolute path and the total
                  // and usable space of its volume.
                  if (file == null)
                     logger.log(parentCtx, 1010L, (byte) 50, (byte) 1, obj.getId2(), folderId);
                  else
                     logger.log(parentCtx, 1010L, (byte) 50, (byte) 1, obj.getId2(), folderId, file.getAbsolutePath(), file.getTotalSpace(), file.getUsableSpace());

                  CryptoService cryptoService = null;

                  // When the parent has an encryption algorithm, the new object copies it, is
                  // flagged encrypted, and gets a crypto request from the session for that parent;
                  // without one, cryptoService stays null.
                  if (!StringUtils.isNullOrEmpty(encryptionData))
                  {
                     obj.setEncryptionAlgorithm(encryptionData);
                     obj.setEncrypted(Boolean.toString(true));

                     cryptoService = storage.getSession().createRequest(parent, parentCtx);
                  }

                  // The given listener receives the upload's events, so uploadFromUri can use a
                  // LoadFuture while uploadFile uses this action.
                  task = obj.upload(storage, parent, null, content, 0, true, cryptoService, parentCtx, listener);
               }
            }
            finally
            {
               logger.log(parentCtx, 1010L, (byte) 50, (byte) 2);
               Telemetry.end(parentCtx);
            }
         }
         catch (Throwable e)
         {
            // Any Throwable, including a telemetry failure, is reported as a file upload error and
            // task stays null.
            reportError(Alert.ErrorKind.File_Upload, null, e);
         }
      }

      return task;
   }

   /**
    * Uploads with a LoadFuture as listener, then waits on that future and returns its result. The
    * cancellation signal and content URI are handed to the future.
    */
   public CmisEntry uploadFromUri(CmisStorage storage, FileInfo fi, CmisFolder parent, Uri contentUri, CancellationSignal signal) throws Throwable
   {
      LoadFuture contentFuture = new LoadFuture(CacheJob.Operation.upload, contentUri, signal);
      Task task = uploadItem(storage, fi, parent, contentFuture);
      // When no task was created, the future is awaited without a job.
      contentFuture.awaitFinished(task != null ? task.getSource() : null);
      return contentFuture.getResult();
   }

   @Override
   public DialogBundle createDialog(FragmentHost page, CmisStorage storage, CmisItem item, CmisEntry parent)
   {
      // Always returns a new chooser bound to this action and page, regardless of item and parent.
      return new UploadChooserDialog(this, page);
   }

   @Override
   public void onEvent(CmisEvent event)
   {
      // Failed upload events first try deferral; if none opens, they are reported unless a
      // ProgressEvent's job is a TaskControl.
      if (event.isFailed())
      {
         switch (event.getLoadingSource())
         {
            case upload:
            {
               if (!tryDeferredUpload(getMainActivity(), event))
               {
                  boolean forbidden = false;

                  if (event instanceof ProgressEvent)
                  {
                     CacheJob job = ((ProgressEvent) event).getSource2();
                     forbidden = job instanceof TaskControl;
                  }

                  if (!forbidden)
                     reportError(Alert.ErrorKind.File_Upload, event, event.getCause());
               }
               break;
            }
         }
      }
      else if (!event.isSuccessfulFlag())
      {
         switch (event.getLoadingSource())
         {
            default:
               break;
         }
      }

      if (event.isSuccessfulFlag())
      {
         switch (event.getLoadingSource())
         {
            case upload:
            {
               final CmisStorage source = event.getSession();
               final CmisEntry entry = event.getObject();
               if (entry != null)
               {
                  if (source != null)
                  {
                     String contextId = event.getMessage();
                     // Only events whose message carries the directory-upload context continue a
                     // tree walk, and only while folders are still waiting.
                     if (contextId != null && contextId.contains("directoryUpload") && directoryUploads != null && !directoryUploads.isEmpty())
                     {
                        synchronized (directoryUploads)
                        {
                           for (PageLoader.Node<DocumentFile> folderStructrue : directoryUploads)
                           {
                              // Matching is by folder name, so with two waiting folders of the
                              // same name the first in list order takes the event.
                              if (folderStructrue.getValue().getName().equals(entry.getName()) && entry instanceof CmisFolder)
                              {
                                 // The node is removed and the outer loop ends right after with
                                 // break, since going on iterating an ArrayList after removing
                                 // from it would throw ConcurrentModificationException.
                                 directoryUploads.remove(folderStructrue);
                                 // Each child is created inside the new folder. Children whose isDirectory()
                                 // is true are queued, so their own children follow once their
                                 // folder-created event arrives.
                                 for (PageLoader.Node<DocumentFile> folder : folderStructrue.getChildren())
                                 {
                                    // The cache id is parsed back from the message, e.g.
                                    // "directoryUpload-42" gives 42.
                                    uploadDirectoryTree(source, (CmisFolder) entry, folder, Integer.parseInt(contextId.split("-")[1]));
                                    if (folder.getValue().isDirectory())
                                       directoryUploads.add(folder);
                                 }
                                 break;
                              }
                           }
                        }
                        // Once no folder is waiting for its event, the pending cache task of the
                        // tree upload is removed.
                        if (directoryUploads.isEmpty())
                           source.getDocumentCache().removePendingTaskById(Integer.parseInt(contextId.split("-")[1]));
                     }

                     if (event instanceof ProgressEvent)
                     {
                        CacheJob job = ((ProgressEvent) event).getSource2();

                        if (entry instanceof CmisFolder)
                        {
                           boolean refresh = job instanceof ReloadDirectoryJob;
                        }
                     }
                  }
               }
               break;
            }
         }
      }
   }

   /**
    * Skips the chooser and starts the document picker directly with index 2; nothing happens when
    * page is null or the SDK has no such picker.
    */
   @Override
   public void onExecute(FragmentHost page, CmisStorage storage, CmisItem item, CmisEntry parent, int requestCode)
   {
      if (page != null)
      {
         Intent intent = openDocumentIntent();
         if (intent != null)
         {
            page.startActivityForResult(intent, ActionRegistry.encodeRequestCode(this, 2));
         }
      }
   }

   @Override
   public boolean onActivityResult(FragmentHost page, CmisStorage storage, CmisItem item, CmisEntry parent, int requestCode, int resultCode, Intent data)
   {
      // Always returns true. A list of files is built only for RESULT_OK with non-null data, and
      // every entry is then uploaded into the target folder.
      List<FileInfo> fileInfos = null;
      CmisFolder folder = null;

      if (resultCode == Activity.RESULT_OK)
      {
         if (data != null)
         {
            switch (requestCode)
            {
               case 0: // media
               {
                  List<MediaLoader.MediaItem> mediaItems = (List<MediaLoader.MediaItem>) data.getSerializableExtra("MediaSelectorActivityResult");
                  if (mediaItems != null && !mediaItems.isEmpty())
                  {
                     fileInfos = new ArrayList<FileInfo>(mediaItems.size());
                     for (MediaLoader.MediaItem mi : mediaItems)
                     {
                        String path = mi.getPath();
                        // Media items without a path are skipped.
                        if (path != null)
                           fileInfos.add(new FileInfo(new File(path), null, null, null));
                     }
                  }
                  break;
               }
               case 1: // files
               {
                  List<File> fileArray = (List<File>) data.getSerializableExtra("FileDialogActivityResult");

                  fileInfos = new ArrayList<FileInfo>(fileArray.size());
                  for (File file : fileArray)
                     fileInfos.add(new FileInfo(file, null, null, null));
                  break;
               }
               case 2: // Intent.ACTION_OPEN_DOCUMENT
               {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                  {
                     // A single pick arrives in getData; several picks arrive in getClipData, each
                     // item converted from its URI.
                     final Uri oneItem = data.getData();
                     if (oneItem != null)
                     {
                        fileInfos = new ArrayList<FileInfo>(1);
                        fileInfos.add(FileUtils.fromUri(oneItem, null, null));
                     }
                     else
                     {
                        final ClipData moreItems = data.getClipData();
                        if (moreItems != null)
                        {
                           int numItems = moreItems.getItemCount();
                           if (numItems > 0)
                           {
                              fileInfos = new ArrayList<FileInfo>(numItems);
                              for (int i = 0; i < numItems; i++)
                              {
                                 ClipData.Item clipItem = moreItems.getItemAt(i);
                                 Uri uri = clipItem.getUri();
                                 fileInfos.add(FileUtils.fromUri(uri, null, null));
                              }
                           }
                        }
                     }
                  }
                  break;
               }
               case 3: // Intent.ACTION_OPEN_DOCUMENT_TREE
               {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                  {
                     // A picked tree is not uploaded here; fileInfos stays null and the upload
                     // starts only when the user confirms in the dialog.
                     final Uri uri = data.getData();

                     // this dialog uploads directories instead of files.
                     final UploadDirectoryDialog dialog = new UploadDirectoryDialog(uri);
                     // start the directory upload when the user confirms
                     dialog.setPositiveClickListener(new View.OnClickListener()
                     {
                        @Override
                        public void onClick(View view)
                        {
                           // not possible without a connection
                           if ((getController() == null || getController().isDisconnected()))
                           {
                              int id = -1;
                              if (getMainActivity().getConfig().isOffline())
                                 id = ResourceIds.StringResources.StrErrNotPossibleInOfflineMode;
                              else
                                 id = ResourceIds.StringResources.StrErrNoInternetConnection;
                              // show toast
                              getMainActivity().showToast(null, id, Toast.LENGTH_LONG);
                              return;
                           }

                           TransferManager transferManager = getController().getStorage().getDocumentCache();
                           if (transferManager != null)
                           {
                              // The dialog's cache id finds the pending page loader, whose result
                              // is used as the root node of the tree to upload.
                              PageLoader pendingTask = transferManager.findPendingTaskById(dialog.getCacheId());
                              if (pendingTask != null)
                                 startDirectoryTreeUpload(storage, pendingTask.getResult(), dialog.getCacheId(), parent, item);
                           }
                           dialog.close();
                        }
                     });

                     // show the dialog
                     DialogManager.addDialog(dialog);
                     // The dialog is registered with DialogManager and then opened on the main
                     // activity.
                     getMainActivity().openDialog(dialog, true);
                  }
               }
            }
         }
         // The target folder prefers parent over item, as in startDirectoryTreeUpload.
         if (parent != null && parent instanceof CmisFolder)
            folder = (CmisFolder) parent;
         else if (item != null && item instanceof CmisFolder)
            folder = (CmisFolder) item;

         if (folder != null && fileInfos != null && !fileInfos.isEmpty())
         {
            // Each file is uploaded separately, so one failure does not stop the others.
            for (FileInfo fileInfo : fileInfos)
               uploadFile(storage, fileInfo, folder);
         }
      }
      return true;
   }

   @Override
   public boolean isAvailable(FragmentHost page, CmisStorage storage, CmisItem item, CmisEntry parent)
   {
      // Sets the priority as a side effect, from the create id of the action created for parent.
      setPriority(ActionFactory.createActionFor(parent, getController()).getCreateId());
      // Unavailable in a read-only page context or when canUploadTo refuses parent.
      return !isReadOnlyContext(page) && canUploadTo(parent);
   }

   @Override
   public boolean requiresConfirmation()
   {
      // showing a dialog is needed when there is more than one item in the chooser.
      return chooserLabels.size() > 1;
   }

   /**
    * Used only for the root object in canUploadTo; the answer comes from allowsDocuments on the
    * dispatcher's config.
    */
   private static boolean isOnlineUploadAllowed()
   {
      CmisClientApp app = CmisClientApp.getInstance();

      // Any missing link in the session, config provider or app config chain means no root upload.
      return app != null && app.getConfig() != null && app.getConfig().getDispatcher() != null && app.getConfig().getDispatcher().getConfig() != null
         ? app.getConfig().getDispatcher().getConfig().allowsDocuments()
         : false;
   }
}
