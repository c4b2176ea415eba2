/*
 * Tabbed picker that lets the user choose images, audio or videos through a MediaLoader and
 * returns the choice as an activity result. onCreate reads options from intent extras, creates the
 * loader and initialises the requested media types. Tabs are built only once read access to
 * external storage is held, either at once or in onRequestPermissionsResult. Each tab is a
 * ViewSwitcher holding a bucket list and a grid that share the loader. refreshSelection copies the
 * loader's selection into selectedItems and the count text, and confirmSelection returns it only
 * when online and not in offline mode.
 */
package com.talrania.android.utils.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.common.ActivityCallback;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.menu.ActionHandler;
import com.talrania.android.utils.ui.menu.DefaultActionHandler;
import com.talrania.android.utils.ui.view.media.BucketAdapter;
import com.talrania.android.utils.ui.view.media.MediaGridAdapter;
import com.talrania.android.utils.ui.view.media.MediaLoader;
import com.talrania.android.utils.ui.view.media.MediaLoader.MediaItem;

import java.text.MessageFormat;
import java.util.ArrayList;

public class MediaSelectorActivity extends TabActivity implements
        View.OnTouchListener, TabHost.OnTabChangeListener, TabHost.TabContentFactory,
        ActivityCallback, ActivityActions {
    private static final Log2 logger = Log2
            .getLogger(MediaSelectorActivity.class);

    /**
     * Passed unchanged to every BucketAdapter; it stays 0 unless the MediaSelectorActivityMore
     * extra sets it.
     */
    private int moreLimit = 0;

    /**
     * Passed to every MediaGridAdapter; it stays -1 unless the MediaSelectorActivitySelectDrawable
     * extra supplies a value.
     */
    private int selectDrawableId = -1;

    /**
     * Created in onCreate, shared by the adapters of all tabs and released in onDestroy.
     */
    private MediaLoader mediaStore;

    /**
     * Snapshot of the loader's selection, written only by refreshSelection. It stays null until
     * then, and confirmSelection treats null like an empty selection.
     */
    private ArrayList<MediaItem> selectedItems;

    /**
     * MessageFormat pattern whose {0} is the selection count. For example, the pattern "{0}
     * selected" with 3 items renders "3 selected". When it is null the count view is hidden.
     */
    private String messageFormat = null;

    // sets multi select mode (default true); does display ok button
    boolean multiSelect = true;

    // if true, don't allow confirmSelection
    private boolean offlineMode = false;

    /**
     * Set to null in onCreate when there is no pattern, which makes refreshSelection skip the text
     * update.
     */
    private TextView selectionCountView;

    private ActionHandler optionsMenuHandler = null;

    /**
     *
     * Container for media views
     *
     */
    public static class MediaTabViews {
        public final ViewSwitcher switcher;
        public final GridView gridView;
        protected final ListView listView;

        /**
         * Finds the list and the grid inside the inflated switcher by their ids.
         */
        public MediaTabViews(ViewSwitcher switcher) {
            this.switcher = switcher;
            this.listView = (ListView) switcher
                    .findViewById(ResourceIds.IdRes.lv_list);
            this.gridView = (GridView) switcher
                    .findViewById(ResourceIds.IdRes.gv_grid);
        }
    }

    /**
     * Resets up navigation and the title on every call. It then advances the switcher only when
     * the current tab shows its second child; showNext wraps past the last child, so a two-child
     * switcher returns to child 0. The return value says whether a switch happened, and
     * onBackPressed uses it to choose between going back a page and cancelling.
     */
    private boolean showNextPage(boolean maybeAnimated) {
        setHomeAsUpEnabled(false);
        setTitleResource(ResourceIds.StringRes.StrAppName);
        final ViewSwitcher sw = (ViewSwitcher) getTabHost().getCurrentView();
        if (null != sw && sw.getDisplayedChild() == 1) {
            // Back and tab taps pass true and slide. Tab changes pass false, and clearing the
            // animations stops ones set by an earlier animated call from running.
            if (maybeAnimated) {
                sw.setInAnimation(this,
                        getAppServices().loadAnimation(
                                ResourceIds.AnimRes.push_left_in));
                sw.setOutAnimation(this,
                        getAppServices().loadAnimation(
                                ResourceIds.AnimRes.push_right_out));
            } else {
                sw.setInAnimation(null);
                sw.setOutAnimation(null);
            }
            sw.showNext();
            return true;
        }
        return false;
    }

    /**
     *
     * Init all tabs
     *
     *
     */
    private void setupTabs() {
        final Resources res = getResources();
        final TabHost tabHost = getTabHost();
        final TabWidget tw = tabHost.getTabWidget();
        tabHost.setOnTabChangedListener(this);

        // Tabs are added in the fixed order image, audio, video, and only for types the loader
        // reports as present. Each type's items are loaded before its tab is added.
        if (mediaStore.hasImages()) {
            mediaStore.loadImages(this);
            tabHost.addTab(tabHost
                    .newTabSpec("image")
                    .setIndicator(getString(ResourceIds.StringRes.StrImages),
                            res.getDrawable(ResourceIds.DrawableRes.tab_image))
                    .setContent(this));

            // add listener to handle touch events
            final View v = tw.getChildAt(tw.getChildCount() - 1);
            // The newly added indicator is the widget's last child. Tagging it with the tab's tag
            // lets onTouch tell whether the tapped indicator belongs to the current tab.
            v.setTag("image");
            v.setOnTouchListener(this);
        }

        if (mediaStore.hasAudio()) {
            mediaStore.loadAudio(this);
            tabHost.addTab(tabHost
                    .newTabSpec("audio")
                    .setIndicator(getString(ResourceIds.StringRes.StrAudio),
                            res.getDrawable(ResourceIds.DrawableRes.tab_audio))
                    .setContent(this));

            // add listener to handle touch events
            final View v = tw.getChildAt(tw.getChildCount() - 1);
            v.setTag("audio");
            v.setOnTouchListener(this);
        }

        if (mediaStore.hasVideos()) {
            mediaStore.loadVideos(this);
            tabHost.addTab(tabHost
                    .newTabSpec("video")
                    .setIndicator(getString(ResourceIds.StringRes.StrVideos),
                            res.getDrawable(ResourceIds.DrawableRes.tab_video))
                    .setContent(this));

            // add listener to handle touch events
            final View v = tw.getChildAt(tw.getChildCount() - 1);
            v.setTag("video");
            v.setOnTouchListener(this);
        }
    }

    /**
     * Builds the tabs at once if the permission is already granted. Otherwise it requests the
     * permission with code 100, sometimes after a rationale dialog, and onRequestPermissionsResult
     * then builds the tabs or ends the activity.
     */
    private void checkStoragePermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(ResourceIds.StringRes.StrPermissionReadExternalStorageHint),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the same request code as the direct request, so both paths
                                // are answered by the code-100 case.
                                ActivityCompat.requestPermissions(com.talrania.android.utils.ui.activities.MediaSelectorActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
            }
        }
        else{
            setupTabs();
        }
    }



    /**
     * OK runs the given listener; Cancel finishes the activity, so declining the rationale closes
     * the picker.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk){
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(ResourceIds.StringRes.StrOK, onOk
                )
                .setNegativeButton(ResourceIds.StringRes.StrCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }


    private BaseApplication getAppServices(){
        return BaseApplication.getInstance();
    }

    /**
     * Both ActivityCallback methods forward to the application object together with this activity.
     */
    @Override
    public void onShake(int shakeType) {
        getAppServices().onActivityCount(this, shakeType);
    }

    @Override
    public void onFileChanged(Uri uri) {
        getAppServices().handleActivityUri(this, uri);
    }

    public ActionHandler getOptionsMenuHandler() {
        return optionsMenuHandler;
    }

    /**
     * A current handler is released before it is replaced, even by null; with none set, a null
     * argument is ignored.
     */
    protected void setOptionsMenuHandler(
            ActionHandler optionsMenuHandler) {
        if (null != getOptionsMenuHandler()) {
            getOptionsMenuHandler().release();
        } else if (null == optionsMenuHandler) {
            return;
        }
        this.optionsMenuHandler = optionsMenuHandler;
    }

    public void setHomeAsUpEnabled(boolean homeEnabled) {
        ActionBarUtils.setHomeAsUp(this, homeEnabled);
    }

    /**
     * Re-reads the whole selection from the loader. In single-select mode, the first non-empty
     * selection confirms immediately.
     */
    public void refreshSelection() {
        selectedItems = mediaStore.getSelected();
        if (null != selectionCountView) {
            selectionCountView.setText(MessageFormat.format(messageFormat,
                    String.valueOf(selectedItems.size())));
        }
        if (!mediaStore.isMultiSelect() && !selectedItems.isEmpty()) {
            confirmSelection();
        }
    }

    public void setTitleResource(int titleRessource) {
        ActionBarUtils.setTitleRes(this, titleRessource);
    }

    /**
     * Called by the TabHost for each tab added with this factory. It inflates a fresh switcher
     * with no parent, which is why the lint check is suppressed, and builds a grid adapter plus a
     * bucket adapter over that tab's items. Each adapter also serves as its view's click listener.
     */
    @SuppressLint("InflateParams")
    @Override
    public View createTabContent(String tabId) {
        final ViewSwitcher sw = (ViewSwitcher) LayoutInflater.from(this)
                .inflate(ResourceIds.LayoutRes.media_grid_view, null, false);
        final MediaTabViews views = new MediaTabViews(sw);
        final MediaGridAdapter gridAdapter = new MediaGridAdapter(this, mediaStore, selectDrawableId);
        BucketAdapter bucketAdapter;
        // Any tag other than image or audio, including video, gets the video items.
        if (tabId.equals("image")) {
            bucketAdapter = new BucketAdapter(this, mediaStore, views,
                    moreLimit, mediaStore.getImages());
        } else if (tabId.equals("audio")) {
            bucketAdapter = new BucketAdapter(this, mediaStore, views,
                    moreLimit, mediaStore.getAudio());
        } else {
            bucketAdapter = new BucketAdapter(this, mediaStore, views,
                    moreLimit, mediaStore.getVideos());
        }
        views.gridView.setAdapter(gridAdapter);
        views.gridView.setOnItemClickListener(gridAdapter);
        views.listView.setAdapter(bucketAdapter);
        views.listView.setOnItemClickListener(bucketAdapter);
        return sw;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // No menu is created in single-select mode, where refreshSelection confirms on its own;
        // with no handler, false suppresses the menu too.
        if (getOptionsMenuHandler() != null && multiSelect) {
            return getOptionsMenuHandler().onCreateOptionsMenu(menu);
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        // The loader is released before the handler and before the framework teardown.
        mediaStore.release();
        setOptionsMenuHandler(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // ensure new intent is here
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        if (getOptionsMenuHandler() != null) {
            isHandled = getOptionsMenuHandler().onOptionsItemSelected(item);
        }
        if (!isHandled) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    isHandled = true;
                    break;
            }
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Open application dialogs are dismissed whenever the activity leaves the foreground.
        getAppServices().dismissAllDialogs();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getOptionsMenuHandler() != null) {
            return getOptionsMenuHandler().onPrepareOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Tabs are built here only after the permission has been granted.
                    setupTabs();

                } else {
                    // Joins the failure text and the hint with a single space for a long toast,
                    // and then the activity ends.
                    String errMsg = MessageFormat.format("{0} {1}", getString(ResourceIds.StringRes.StrPermissionReadExternalStorageFailed), getString(ResourceIds.StringRes.StrPermissionReadExternalStorageHint));
                    getAppServices().showToastSafely(errMsg, 0, Toast.LENGTH_LONG);
                    finish();
                }
                break;
            }

            // other 'case' lines to check for other
            // permissions this app might request
            default: {
                // Other request codes are passed on to the framework.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // handle intent extras
        final Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra("MainActivityTestAutomaticOfflineMode")) {
                offlineMode = intent.getBooleanExtra(
                        "MainActivityTestAutomaticOfflineMode", false);
            }
        }
        // Hands this activity to the application as its ActivityCallback each time it resumes.
        getAppServices().attachCallback(this);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Each tab change snaps the newly shown tab back to its first page without animation.
        showNextPage(false);
        setHomeAsUpEnabled(false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent evt) {
        // Only a release on the indicator of the already-selected tab returns that tab to its
        // first page. Returning false leaves the event to the tab widget, so normal tab switching
        // still happens.
        if (evt.getAction() == MotionEvent.ACTION_UP) {
            if (getTabHost().getCurrentTabTag().equals(view.getTag())) {
                showNextPage(true);
            }
        }
        return false;
    }

    @Override
    public int getUploadLabel() {
        return ResourceIds.StringRes.StrUpload;
    }

    @Override
    public int getCancelLabel() {
        return ResourceIds.StringRes.StrCancel;
    }

    /**
     * Unlike the defaults in BaseActivity, these queries report a confirm action and visible
     * upload, cancel and home controls.
     */
    @Override
    public boolean hasConfirmAction() {
        return true;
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

    @Override
    public void confirmSelection() {
        // Connectivity is checked on each confirm, and having no active network counts as offline.
        final NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        boolean online = ni != null && ni.isConnected();
        if (online && !offlineMode) {
            // Checks the snapshot taken by refreshSelection, then re-reads the loader so the
            // result reflects the latest selection. If that re-read is empty, the activity ends
            // cancelled.
            if (selectedItems != null && !selectedItems.isEmpty()) {
                // uri for single get or uri for first of multiple
                final ArrayList<MediaItem> items = mediaStore.getSelected();
                if (items.isEmpty()) {
                    setResult(RESULT_CANCELED);
                } else {
                    final Intent data = new Intent();
                    // The data Uri is the first item's, and the full list goes in the
                    // MediaSelectorActivityResult extra.
                    data.setData(items.get(0).getUri());

                    data.putExtra("MediaSelectorActivityResult", items);

                    setResult(RESULT_OK, data);
                }
                finish();
            } else {
                // Nothing is selected yet, so a short toast asks for a file and the activity stays
                // open.
                getAppServices().showToastSafely(null,
                        ResourceIds.StringRes.StrChooseFile, Toast.LENGTH_SHORT);
            }
        } else {
            // When offline or in offline mode, the selection is kept and only a toast is shown.
            getAppServices().showToastSafely(null,
                    ResourceIds.StringRes.StrErrNoInternetConnection,
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void cancelSelection() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back on a tab's second page goes back a page; otherwise the picker ends cancelled.
        if (!showNextPage(true)) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application's theme is applied before super.onCreate runs.
        getAppServices().applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.media_grid);

        final Intent intent = getIntent();

        if (intent != null) {
            // Each extra falls back to the field's current default when it is absent.
            selectDrawableId = intent
                    .getIntExtra("MediaSelectorActivitySelectDrawable",
                            selectDrawableId);
            moreLimit = intent.getIntExtra("MediaSelectorActivityMore",
                    moreLimit);
            multiSelect = intent.getBooleanExtra(
                    "MediaSelectorActivityMultiSelect", multiSelect);

            messageFormat = intent
                    .getStringExtra("MediaSelectorActivityMessage");
            // EXTRA_TEXT supplies the pattern when the dedicated message extra is missing.
            if (null == messageFormat) {
                messageFormat = intent
                        .getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        // media selector
        mediaStore = new MediaLoader(multiSelect);

        selectionCountView = (TextView) findViewById(ResourceIds.IdRes.tv_text);
        // With a pattern the count starts at 0; without one the view is hidden and the reference
        // dropped.
        if (null != selectionCountView) {
            if (null != messageFormat) {
                selectionCountView.setText(MessageFormat.format(messageFormat, "0"));
            } else {
                ViewUtils.setVisibleOrGone(selectionCountView, false);
                selectionCountView = null;
            }
        }
        // Each media type is on by default and is skipped only when its extra is explicitly false;
        // a null intent enables all three.
        if (intent == null
                || intent.getBooleanExtra("MediaSelectorActivityImage", true)) {
            mediaStore.initImages();
        }
        if (intent == null
                || intent.getBooleanExtra("MediaSelectorActivityAudio", true)) {
            mediaStore.initAudio();
        }
        if (intent == null
                || intent.getBooleanExtra("MediaSelectorActivityVideo", true)) {
            mediaStore.initVideos();
        }

        checkStoragePermission();

        // The activity ends when none of the requested types has any media.
        if (false == (mediaStore.hasImages() || mediaStore.hasAudio() || mediaStore.hasVideos())) {
            finish();
        }

        setOptionsMenuHandler(new DefaultActionHandler(this));

    }


}
