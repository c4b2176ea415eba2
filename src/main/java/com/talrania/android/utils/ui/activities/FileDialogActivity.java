/*
 * Runs a list-based file browser that walks the device's storage and returns the files or the
 * directory the user chose to the calling activity. The inner adapter keeps a stack of opened
 * directories, lists the top one with directories sorted first, and tracks the selected files. The
 * activity turns that stack into the action bar title and a drop-down of parent directories, and
 * routes list clicks, back presses and navigation picks to the adapter. Confirmation packs the
 * result into an Intent, but only while a network connection is active and test offline mode is
 * off.
 */
package com.talrania.android.utils.ui.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.R;
import com.talrania.android.utils.common.ActivityCallback;
import com.talrania.android.utils.common.DateFormats;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.menu.ActionHandler;
import com.talrania.android.utils.ui.menu.DefaultActionHandler;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class FileDialogActivity extends ListActivity implements ActionBar.OnNavigationListener, ActivityCallback,ActivityActions {
    private static final Log2 logger = Log2.getLogger(FileDialogActivity.class);
    /**
     * Points at the adapter's own selection list, so it sees later changes to it; it is refreshed
     * in onSelectionChanged and stays null until the first click on a file.
     */
    private ArrayList<File> selectedFiles;
    private ArrayAdapter<String> spinnerAdapter = null;
    private FileListAdapter fileAdapter;
    private TextView textView;
    private String message;
    /**
     * Both defaults can be replaced by intent extras in onCreate, and multiSelect can only stay
     * true while filesOnly is true.
     */
    private boolean multiSelect = true;
    private boolean filesOnly = true;
    /**
     * Set only from the test extra read in onResume; while true, confirmSelection refuses just as
     * if there were no network.
     */
    private boolean offlineMode = false;

    /**
     * Cancel finishes the activity outright, so declining the permission explanation closes the
     * browser with no result set.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.StrOK, positiveButtonListener);
        alertDialogBuilder.setNegativeButton(R.string.StrCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dlg = alertDialogBuilder.create();
        dlg.show();
    }

    // opens every directory from the file system root down to the external storage directory
    private void pushStorageRoots() {
        // For example, an external storage directory of /storage/emulated/0 gives the list
        // /storage/emulated/0, /storage/emulated, /storage, /, which is reversed so that / is
        // pushed first. Each navigateTo relists and retitles, and the user ends in the storage
        // directory with every ancestor left on the stack.
        File f = Environment.getExternalStorageDirectory();
        ArrayList<File> roots = new ArrayList<File>();
        while (f != null) {
            roots.add(f);
            f = f.getParentFile();
        }
        Collections.reverse(roots);
        for(File ff: roots) {
            fileAdapter.navigateTo(ff);
        }
    }

    private static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 100;

    /**
     * Starts browsing at once when the permission is already held; otherwise browsing waits until
     * onRequestPermissionsResult reports a grant, showing the explanation dialog first if the
     * system asks for one.
     */
    private void requestStoragePermission() {
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.StrPermissionReadExternalStorageHint), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(
                            FileDialogActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            }
        } else {
            pushStorageRoots();
        }
    }

    /**
     * Works as the list adapter, as the FileFilter for directory listings and as the sort order,
     * so one object holds the directory stack, the current entries and the selection. The last
     * element of pathStack is the directory being shown.
     */
    private static class FileListAdapter extends BaseAdapter implements FileFilter, Comparator<File> {
        private static class ViewHolder {
            protected final TextView titleView;
            protected final TextView detailView;
            protected final ImageView iconView;
            protected CheckBox checkBox;
            /**
             * The file this row was last bound to, so that getView can skip rebinding title,
             * detail and icon when a recycled row shows the same file again.
             */
            protected File cachedFile = null;

            public ViewHolder(View rowView) {
                titleView = (TextView) rowView.findViewById(R.id.tv_title);
                detailView = (TextView) rowView.findViewById(R.id.tv_text);
                iconView = (ImageView) rowView.findViewById(R.id.iv_image);
                checkBox = (CheckBox) rowView.findViewById(R.id.cb_selected);
            }
        }

        private final Stack<File> pathStack = new Stack<File>();
        private final FileDialogActivity owner;
        /**
         * When true, accept drops every plain file and only directories are listed; the activity
         * passes the inverse of its own filesOnly flag here.
         */
        private final boolean filesOnly;
        private final boolean multiSelect;
        private final ViewUtils.ResourceIdCache iconResolver;
        private final LayoutInflater inflater;
        private List<File> entries = null;
        private final ArrayList<File> selectedFiles = new ArrayList<File>(20);
        private String filterPattern;

        public FileListAdapter(FileDialogActivity owner, boolean filesOnly, boolean multiSelect, String filterPattern) {
            this.owner = owner;
            this.inflater = LayoutInflater.from(owner);
            this.filesOnly = filesOnly;
            this.multiSelect = multiSelect;
            this.iconResolver = new ViewUtils.ResourceIdCache(this.owner);
            setFilterPattern(filterPattern);
        }

        /**
         * Lists the top directory through accept and sorts the result with compare, then retitles
         * the owner and refreshes the list. A missing or empty listing leaves entries null, which
         * getCount reports as 0 rows. With an empty stack, as during construction, the owner is
         * not touched at all, so the call does not reach the owner before its fileAdapter field is
         * set.
         */
        private void reloadEntries() {
            File cur = pathStack.isEmpty() ? null : pathStack.peek();
            if (cur != null) {
                File[] files = cur.listFiles(this);
                if (files != null && files.length > 0) {
                    // Arrays.asList gives a fixed-size list backed by the array; sorting it in
                    // place is allowed, but adding to it is not.
                    entries = Arrays.asList(files);
                    Collections.sort(entries, this);
                } else {
                    entries = null;
                }
                owner.updateNavigationTitle();
                notifyDataSetChanged();
            } else {
                entries = null;
            }
        }

        @Override
        public int compare(File object1, File object2) {
            return compareFiles(object1, object2);
        }

        /**
         * Directories come before files whatever their names; within the same kind, File.compareTo
         * orders by path name.
         */
        public int compareFiles(File one, File two) {
            if (one.isDirectory() != two.isDirectory()) {
                return one.isDirectory() ? -1 : 1;
            }
            return one.compareTo(two);
        }

        /**
         * A directory row opens that directory. A file row toggles the file's selection and
         * updates the row's checkbox directly, so there is no need to redraw the list.
         */
        protected void handleItemClick(ListView l, View v, int position, long id) {
            File f = getEntry(position);
            if (f.isDirectory()) {
                navigateTo(f);
            } else {
                ViewHolder cachedHolder = (ViewHolder) v.getTag();
                if (selectedFiles.contains(f)) {
                    selectedFiles.remove(f);
                    if (cachedHolder != null && cachedHolder.checkBox != null) {
                        cachedHolder.checkBox.setChecked(false);
                    }
                } else {
                    // without multi-select a new selection replaces the previous one
                    if (!multiSelect) {
                        selectedFiles.clear();
                    }
                    selectedFiles.add(f);
                    if (cachedHolder != null && cachedHolder.checkBox != null) {
                        cachedHolder.checkBox.setChecked(true);
                    }
                }
                owner.onSelectionChanged();
            }
        }

        /**
         * Reloads only when the pattern changes, ignoring case, so setting the same suffix again
         * does not relist the directory.
         */
        public void setFilterPattern(String filterPattern) {
            if (!StringUtils.equalsIgnoreCaseNullSafe(filterPattern, this.filterPattern)) {
                this.filterPattern = filterPattern;
                reloadEntries();
            }
        }

        public boolean isFilesOnly() {
            return filesOnly;
        }

        /**
         * Pops the given number of levels in one step and relists once. For example, with the
         * stack /, storage, emulated, 0, passing 2 leaves /, storage. The only guard is that more
         * than the root must be open.
         */
        public boolean navigateUpLevels(int levels) {
            if (pathStack.size() > 1) {
                for(int i=0; i<levels; i++) {
                    pathStack.pop();
                }
                reloadEntries();
                return true;
            }
            return false;
        }

        /**
         * A null file means go up one level, but the root is never popped. The return value tells
         * whether the user is below the root afterwards.
         */
        public boolean navigateTo(File file) {
            if (file == null) {
                if (pathStack.size() > 1) {
                    pathStack.pop();
                }
            } else {
                pathStack.push(file);
            }
            reloadEntries();
            return (pathStack.size()>1);
        }

        /**
         * Directories always pass so that they can be opened. Files pass only when files are
         * listed, and then only if their name ends with the filter pattern, ignoring case, or when
         * no pattern is set.
         */
        @Override
        public boolean accept(File pathname) {
            if (pathname.isDirectory())
                return true;
            if (this.filesOnly)
                return false;
            if (this.filterPattern!=null)
                return StringUtils.endsWithIgnoreCase(pathname.getName(), this.filterPattern);
            return true;
        }

        public File getEntry(int index) {
            if (index >= 0 && entries != null && index < entries.size()) {
                return entries.get(index);
            }
            return null;
        }

        public boolean isMultiSelect() {
            return multiSelect;
        }

        public ArrayList<File> getSelectedFiles() {
            return selectedFiles;
        }

        public boolean isAtRoot() {
            return (pathStack.size()==1);
        }

        public File getCurrentDirectory() {
            return pathStack.peek();
        }

        public boolean goUp() {
            if (pathStack.size()>1) {
                pathStack.pop();
                reloadEntries();
                return true;
            }
            return false;
        }

        /**
         * Builds names from the current directory back to the root, so index 0 is the current
         * directory and the last entry is the root, shown as "/". For example, the stack /,
         * storage, emulated gives emulated, storage, /. An empty stack gives an empty list.
         */
        public ArrayList<String> getPathNames() {
            ArrayList<String> pathNames = new ArrayList<String>();
            if (pathStack==null || isAtRoot()) {
                pathNames.add("/");
            } else {
                for(int i=pathStack.size()-1; i>=0; i--) {
                    File f = pathStack.get(i);
                    if (i==0) {
                        pathNames.add("/");
                    } else {
                        pathNames.add(f.getName());
                    }
                }
            }
            return pathNames;
        }

        @Override
        public int getCount() {
            return entries == null ? 0 : entries.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are inflated once and recycled through the ViewHolder in the tag. Without
         * multi-select the checkbox is hidden and its reference dropped, and later code checks
         * that reference for null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView;
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.file_browser_item, parent, false);
                holder = new ViewHolder(rowView);
                if (!multiSelect) {
                    ViewUtils.setVisibleOrGone(holder.checkBox, false);
                    holder.checkBox = null;
                }
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }
            File f = getEntry(position);
            // Title, detail text and icon are redrawn only when the row now shows a different
            // file. The checkbox below is set every time, because the selection can change while
            // the row shows the same file.
            if (holder.cachedFile == null || !holder.cachedFile.equals(f)) {
                String filename = f.getName();
                if (StringUtils.isNullOrEmpty(filename)) {
                    filename = "/";
                }
                holder.titleView.setText(filename);
                if (f.isDirectory()) {
                    ViewUtils.setVisibleOrGone(holder.checkBox, false);
                    holder.iconView.setImageResource(R.drawable.ic_file_folder);
                    ViewUtils.setVisibleOrGone(holder.detailView, false);
                } else {
                    ViewUtils.setVisibleOrGone(holder.checkBox, true);
                    String fileInfo = DateFormats.formatMillis(owner, f.lastModified()) + " - " + FileUtils.formatSize(f.length(), 2);
                    holder.detailView.setText(fileInfo);
                    ViewUtils.setVisibleOrGone(holder.detailView, true);
                    String ext = FileUtils.getFileExtension(f);
                    if (ext != null) {
                        // The icon name comes from the lowercased extension, so "PDF" looks up
                        // ic_file_pdf. A result of 0 falls back to the generic file icon.
                        int drawableId = iconResolver.getDrawableId("ic_file_" + StringUtils.toLower(ext, false));
                        if (drawableId != 0) {
                            holder.iconView.setImageResource(drawableId);
                        } else {
                            holder.iconView.setImageResource(R.drawable.ic_file);
                        }
                    } else {
                        holder.iconView.setImageResource(R.drawable.ic_file);
                    }
                }
                holder.cachedFile = f;
            }

            if (holder.checkBox != null) {
                holder.checkBox.setChecked(selectedFiles.contains(f));
            }
            return rowView;
        }
    }

    private BaseApplication getAppHelper() {
        return BaseApplication.getInstance();
    }

    private ActionHandler actionHandler = null;

    public ActionHandler getActionHandler() {
        return actionHandler;
    }

    @Override
    public void onShake(int screenId) {
        getAppHelper().onActivityCount(this, screenId);
    }

    public void setNavigationList(int mode, SpinnerAdapter list, ActionBar.OnNavigationListener nav) {
        ActionBarUtils.setNavigationMode(this, mode, list, nav);
    }

    @Override
    public void onFileChanged(Uri fileUri) {
        getAppHelper().handleActivityUri(this, fileUri);
    }

    /**
     * Releases any previous handler before replacing it. Passing null with no handler set does
     * nothing, and passing null from onDestroy releases the current handler and clears the field.
     */
    protected void setActionHandler(ActionHandler actionHandler) {
        final ActionHandler tmpHandler = getActionHandler();
        if (tmpHandler != null) {
            tmpHandler.release();
        } else if (actionHandler==null) {
            return;
        }
        this.actionHandler = actionHandler;
    }

    public void setActionBarTitle(CharSequence title) {
        ActionBarUtils.setTitle(this, title);
    }

    public void setHomeButtonVisible(boolean visible) {
        ActionBarUtils.setHomeAsUp(this, visible);
    }

    /**
     * Called by the adapter after every relisting, so the menu state, home button and path
     * drop-down always follow the directory stack. At the root there is no drop-down and no home
     * button. Below it, the drop-down lists the current directory and its parents, and the title
     * is the current directory's name.
     */
    protected void updateNavigationTitle() {
        invalidateOptionsMenu();
        ArrayList<String> pathNames = fileAdapter.getPathNames();
        int pathSegments = pathNames.size();
        if (pathSegments > 0) {
            if (pathSegments == 1) {
                setHomeButtonVisible(false);
                setNavigationList(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
            } else {
                setHomeButtonVisible(true);
                // Requires spinnerAdapter to exist already; onCreate creates it before any
                // directory can be pushed.
                spinnerAdapter.clear();
                spinnerAdapter.addAll(pathNames);
                setNavigationList(ActionBar.NAVIGATION_MODE_LIST, spinnerAdapter, this);
            }
            setActionBarTitle(pathNames.get(0));
        } else {
            setHomeButtonVisible(false);
            setNavigationList(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
            setActionBarTitle("/");
        }
    }

    /**
     * The message is a MessageFormat pattern whose {0} receives the selection count, for example
     * "{0} selected" becomes "3 selected".
     */
    protected void onSelectionChanged() {
        selectedFiles = fileAdapter.getSelectedFiles();
        if (textView!=null) {
            textView.setText(MessageFormat.format(message, String.valueOf(selectedFiles.size())));
        }
        // When files are listed with single selection, the first click on a file finishes the
        // dialog straight away, without waiting for a confirm action.
        if (!fileAdapter.isFilesOnly() && !fileAdapter.isMultiSelect() && !selectedFiles.isEmpty()) {
            confirmSelection();
        }
    }

    public Context getContext() {
        return ActionBarUtils.getThemedContext(this);
    }

    @Override
    public int getUploadLabel() {
        return R.string.StrUpload;
    }

    @Override
    public int getCancelLabel() {
        return R.string.StrCancel;
    }

    @Override
    public boolean hasConfirmAction() {
        return true;
    }

    /**
     * Fails with a toast when there is no active, connected network or offline mode is set. When
     * files are listed, an empty selection is also refused with a toast.
     */
    @Override
    public void confirmSelection() {
        ConnectivityManager connMgr;
        connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo==null ||!networkInfo.isConnected() || offlineMode) {
            getAppHelper().showToast(null, R.string.StrErrNoInternetConnection, Toast.LENGTH_SHORT);
        } else {
            if (!fileAdapter.isFilesOnly() && (selectedFiles==null || selectedFiles.isEmpty())) {
                getAppHelper().showToast(null, R.string.StrChooseFile, Toast.LENGTH_SHORT);
                return;
            }
            ArrayList<File> result = fileAdapter.getSelectedFiles();
            // In directory-only mode the current directory is appended to the adapter's selection
            // list itself, and that list becomes the result.
            if (fileAdapter.isFilesOnly()) {
                result.add(fileAdapter.getCurrentDirectory());
            }
            if (result.isEmpty()) {
                setResult(RESULT_CANCELED);
            } else {
                Intent data = new Intent();
                // The whole list goes under this extra key, while the Intent's data URI carries
                // only the first entry.
                data.putExtra("FileDialogActivityResult", result);
                data.setData(Uri.fromFile(result.get(0)));
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    @Override
    public void cancelSelection() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Each back press goes up one directory. Only at the root, where goUp returns false, does back
     * cancel and close the dialog.
     */
    @Override
    public void onBackPressed() {
        if (!fileAdapter.goUp()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application's theme is applied before super.onCreate runs.
        getAppHelper().applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_list);
        String fileFilter = null;
        // The extra FileDialogActivityFiles keeps its default of true when absent, and
        // multi-select can be switched on only in that mode. The message comes from
        // FileDialogActivityMessage, or from EXTRA_TEXT as a fallback.
        Intent i = getIntent();
        if (i != null) {
            // filter directories only
            filesOnly = i.getBooleanExtra("FileDialogActivityFiles", filesOnly);
            // multiselect
            multiSelect = filesOnly && i.getBooleanExtra("FileDialogActivityMultiSelect", multiSelect);
            // filter file extension
            fileFilter = i.getStringExtra("FileDialogActivityFileFilter");
            message = i.getStringExtra("FileDialogActivityMessage");
            if (message==null) {
                message = i.getStringExtra(Intent.EXTRA_TEXT);
            }
            i.getIntExtra("FileDialogActivityHeaderButtonBg", -1);

        }
        textView = (TextView) findViewById(R.id.tv_text);
        if (textView!=null) {
            // The count starts at "0". Without a message the view is hidden and the field cleared,
            // so onSelectionChanged skips the text update.
            if (message!=null) {
                textView.setText(MessageFormat.format(message, "0"));
            } else {
                ViewUtils.setVisibleOrGone(textView, false);
                textView = null;
            }
        }

        // file browser
        fileAdapter = new FileListAdapter(this, filesOnly?false:true, multiSelect, fileFilter);
        // The adapter receives the inverse of filesOnly. So true here lists files, and false lists
        // only directories, with the current directory returned on confirm.
        getListView().setAdapter(fileAdapter);
        // Must exist before requestStoragePermission, because pushing the storage roots retitles
        // the action bar, which fills this adapter.
        spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_dropdown_item);
        // request permission to read external storage
        requestStoragePermission();
        setActionHandler(new DefaultActionHandler(this));
    }

    @Override
    public boolean isUploadVisible() {
        return true;
    }

    @Override
    public boolean isCancelVisible() {
        return true;
    }

    @Override
    public boolean isHomeVisible() {
        return true;
    }

    /**
     * The handler's menu is offered when only directories are listed or when multi-select is on.
     * Single-select file browsing has no menu, because a click already confirms.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return (getActionHandler()!=null && (!filesOnly || multiSelect)) ? getActionHandler().onCreateOptionsMenu(menu) : false;
    }

    @Override
    protected void onDestroy() {
        setActionHandler(null);
        if (spinnerAdapter != null) {
            spinnerAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        fileAdapter.handleItemClick(l, v, position, id);
    }

    /**
     * Position 0 is the current directory, so picking it does nothing. Position n means n levels
     * up, matching the order from getPathNames.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        boolean result = true;
        if (itemPosition!=0) {
            fileAdapter.navigateUpLevels(itemPosition);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Storing the new intent makes onResume read its offline-mode extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled=false;
        if (getActionHandler()!=null) {
            handled = getActionHandler().onOptionsItemSelected(item);
        }
        if (!handled) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    if (fileAdapter != null) {
                        handled = fileAdapter.goUp();
                    }
                    break;
                default:
                    break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        getAppHelper().dismissAllDialogs();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return getActionHandler()!=null ? getActionHandler().onPrepareOptionsMenu(menu) : false;
    }

    /**
     * A grant starts browsing at the storage directory. A denial shows a toast with the failure
     * and the hint text and closes the activity without setting a result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pushStorageRoots();
                } else {
                    // This app can't work without that permission
                    String message = MessageFormat.format("{0} {1}",
                        getString(R.string.StrPermissionReadExternalStorageFailed),
                        getString(R.string.StrPermissionReadExternalStorageHint));
                    getAppHelper().showToast(message, 0, Toast.LENGTH_LONG);
                    finish();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = getIntent();
        if (i != null) {
            // The offline flag changes only when the extra is present, so an intent without it
            // keeps the previous value.
            if (i.hasExtra("MainActivityTestAutomaticOfflineMode")) {
                offlineMode = i.getBooleanExtra("MainActivityTestAutomaticOfflineMode", false);
            }
        }
        getAppHelper().attachCallback(this);
    }
}
