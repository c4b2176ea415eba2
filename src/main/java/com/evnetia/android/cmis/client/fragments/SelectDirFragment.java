/*
 * Lets the user choose documents in a CMIS folder, fetches them with the registered DownloadAction
 * and finishes the activity. The fragment arguments carry intent extras saying whether several
 * files may be chosen and which MIME types are accepted. Those types become a name filter on the
 * navigation stack. restoreFromArgs reads them lazily and stops with a message when no type is
 * known. confirmSelection checks the connection and the adapter state before fetching each
 * selected file, and both confirm and cancel end the activity.
 */
package com.evnetia.android.cmis.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.filter.CompositeFilter;
import com.talrania.android.utils.filter.NameFilter;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.activities.ActivityActions;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.MessageDialog;
import com.talrania.android.utils.ui.menu.DefaultActionHandler;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.action.DownloadAction;
import com.evnetia.android.cmis.client.action.FileUploadFunction;
import com.evnetia.android.cmis.client.activities.MainActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectDirFragment extends FileFragment implements ActivityActions, FragmentHost {
    private TextView messageView = null;
	/**
	 * Holds the files fetched by confirmSelection; their count appears in the message when
	 * multiple selection is on.
	 */
	private final List<DocumentItem> selectedFiles = new ArrayList<DocumentItem>();
    private boolean allowMultiple = false;
    /**
     * Stays null until resolveClickFunction runs with arguments present; restoreFromArgs treats
     * null or empty as unsupported.
     */
    private List<String> mimeTypes = null;

    private void resolveClickFunction() {
        Bundle extras = getArguments();
        if (extras != null) {
            allowMultiple = extras.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE);
            String[] types = extras.getStringArray(Intent.EXTRA_MIME_TYPES);
            if (types == null) {
                types = new String[] { "*/*" };
            }

            CompositeFilter filter = new CompositeFilter(new NameFilter(types));
            getNavigationStack().setFilter(filter);
            mimeTypes = Arrays.asList(types);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        rootView = view.findViewById(ResourceIds.ViewIdResources.frag_select_dir);
        messageView = (TextView) view.findViewById(ResourceIds.ViewIdResources.tv_message);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean restoreFromArgs(long traceId) {
        boolean result = true;
        // Resolves the arguments only while no types are known, so later calls reuse the stored
        // list.
        if (mimeTypes == null || mimeTypes.isEmpty()) {
            resolveClickFunction();
        }

        if (mimeTypes == null || mimeTypes.isEmpty()) {
            final MainActivity main = getMainActivity();
            main.showDialog(new MessageDialog(ResourceIds.StringResources.StrUnsupportedType, ResourceIds.StringResources.StrAppName,
                    ResourceIds.MipmapResources.icon, true));
            // False tells the caller that restoring from arguments failed, after the
            // unsupported-type message has been shown.
            result = false;
        }

        return result;
    }

    @Override
	public void loadContent() {
		super.loadContent();
        getMainActivity().setMenuHelper(new DefaultActionHandler(this));
	}

    @Override
    protected int getLayoutId() {
        return ResourceIds.LayoutResources.fragment_select_dir;
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // The menu is rebuilt after the base update, so the upload and cancel items follow the
        // current entry.
        invalidateMenu();
    }

    @Override
    public int getUploadLabel() {
        return ResourceIds.StringResources.StrOK;
    }

    @Override
    public int getCancelLabel() {
        return ResourceIds.StringResources.StrCancel;
    }

    @Override
    public boolean hasConfirmAction() {
        // The confirm action is offered only when EXTRA_ALLOW_MULTIPLE was set.
        return allowMultiple;
    }

    @Override
    public void confirmSelection() {
        boolean done = false;
        // A missing session or an unavailable connection only shows a toast, naming offline mode
        // when it is enabled, and keeps the activity open.
        if (getServiceHandle() == null || getServiceHandle().isConnectionUnavailable()) {
            int messageId = getClientApp().getConfig().isOfflineMode() ?
                    ResourceIds.StringResources.StrErrNotPossibleInOfflineMode :
                    ResourceIds.StringResources.StrErrNoInternetConnection;
            getClientApp().showToast(null, messageId, Toast.LENGTH_LONG);
        } else if (getAdapter() != null && getAdapter().isBusy() == false) {
            // done becomes true for any CMIS folder, even when nothing is selected, document
            // creation is not allowed or no DownloadAction is registered. A busy adapter or a
            // non-folder entry leaves done false.
            if (getNavigationStack().getCurrentEntry() instanceof CmisFolder) {
                if (selectedFiles != null && selectedFiles.isEmpty() == false &&
                        getNavigationStack().getCurrentEntry().isAllowed(AllowableAction.canCreateDocument) &&
                        getPreferences() != null) {
                    DownloadAction downloadAction = (DownloadAction) getPreferences()
                            .findActionByClass(DownloadAction.class);
                    if (downloadAction != null) {
                        // The adapter is marked busy before fetching, so the busy check above
                        // blocks a second confirm. A failing fetch is swallowed and the loop goes
                        // on with the next file.
                        getAdapter().setBusy(true);
                        for (DocumentItem dataItem : selectedFiles) {
                            try {
                                downloadAction.fetchFile(getNavigationStack().getStorage(), dataItem, null, null);
                            } catch (Throwable e) {
                                // do nothing
                            }
                        }
                    }
                }
                done = true;
            }
        }
        if (done) {
            getActivity().finish();
        }
    }

    @Override
    public void cancelSelection() {
        getActivity().finish();
    }

    @Override
    protected void refreshUi(boolean force) {
        super.refreshUi(force);

        // Example: with multiple selection and three selected files, the count 3 is formatted into
        // the plural message; single selection uses fixed text.
        final String message = allowMultiple ?
                MessageFormat.format(getString(ResourceIds.StringResources.StrChooseFiles), selectedFiles.size()) :
                getString(ResourceIds.StringResources.StrChooseFile);
        ViewUtils.setTextSafe(messageView, message);
    }

    @Override
    public boolean isUploadVisible() {
        // The upload button shows only where FileUploadFunction allows uploading into the current
        // entry.
        return FileUploadFunction.canUploadTo(getNavigationStack().getCurrentEntry());
    }

    @Override
    public boolean isCancelVisible() {
        return true;
    }

    @Override
    public boolean isHomeVisible() {
        return true;
    }
}
