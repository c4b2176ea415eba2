/*
 * Shows a single-field input dialog that renames a CMIS entry, creates a folder, or creates a team
 * room in a directory. The mode is chosen by an int argument built by the static Bundle factories.
 * setupViews resolves the entry and directory from storage, builds or reuses the matching
 * InputMode, and lets it fill the texts and icon. Confirming the input calls the mode's submit,
 * which sets busy and starts an asynchronous operation. The operation's listener callbacks post
 * integer messages to getHandler3, and handleMessage applies them on the handler thread:
 * re-prepare, refresh the icon, reset the busy UI, show an error, or close the fragment.
 */
package com.evnetia.android.cmis.client.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.CacheJob.Operation;
import com.talrania.android.utils.common.ListStack;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.RequestEvent.RequestType;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.messages.TeamRoomPolicy;
import com.talrania.android.utils.webservice.messages.TeamRoomPolicy.TeamRoomPolicyGroup;
import com.talrania.android.utils.webservice.messages.TeamRoomResult;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.Alert.ErrorKind;
import com.talrania.android.utils.ui.activities.ActivityActions;
import com.talrania.android.utils.ui.menu.DefaultActionHandler;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.action.FileUploadFunction;
import com.evnetia.android.cmis.client.dialogs.TeamroomCreatedDialog;
import com.evnetia.android.cmis.client.cache.JobListener.ResultCallback;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.media.AbstractImageLoader;
import com.evnetia.android.cmis.client.media.AbstractImageLoader.ImageListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.List;

/**
 * Fragment hosting the dialog. The layout, telemetry and menu wiring live here, and the
 * mode-specific behaviour is delegated to the current InputMode. UI updates from listener
 * callbacks go through handleMessage using these codes: 0 re-prepare, 1 reload the icon, 2 reset
 * the busy UI, 3 show the error text in msg.obj, 2100 close.
 */
public class InputDialogFragment extends BaseFragment implements TextView.OnEditorActionListener, ActivityActions, ResultCallback, FragmentHost, ImageListener
{
    protected final static Log2 log = Log2.getLogger(InputDialogFragment.class);

    // argument keys
    protected static final String TYPE = "InputDialogFragmentType";
    /**
     * The entry id is needed only for rename; the directory id is optional for rename and is the
     * target directory for both create modes.
     */
    protected static final String ENTRYID = "InputDialogFragmentEntryId";
    protected static final String DIRID = "InputDialogFragmentDirId";

    /**
     * Values stored under TYPE. setupViews compares them against InputMode.getModeType to decide
     * whether the current mode object can be kept.
     */
    protected static final int RENAME_ENTRY = 1;
    protected static final int CREATE_FOLDER = 2;
    protected static final int CREATE_TEAMROOM = 3;

    /**
     * Stays the same object across setupViews calls as long as the type argument is unchanged, so
     * its prepared flag survives. It is set to null in onDestroyView.
     */
    protected InputMode mode = null;

    /**
     * The container passed to onCreateView. It is kept only so onDestroyView can get a window
     * token to hide the soft keyboard after the input view reference is dropped.
     */
    protected ViewGroup parentView = null;
    protected LinearLayout grayOverlay = null;
    protected TextView messageView = null;
    protected TextView errorView = null;
    protected EditText inputText;
    protected ImageView iconView;

    protected InputMethodManager inputMethodManager = null;

    /**
     * True from the moment a mode's submit starts its operation until the operation fails or the
     * view is destroyed. While it is true, resetUi shows the gray overlay and disables the input.
     */
    protected boolean busy = false;
    /**
     * Set when close message 2100 is handled. Any later setupViews call then posts another close
     * instead of rebuilding the dialog.
     */
    protected boolean finished = false;

    // associated objects
    private CmisEntry entry = null;
    /**
     * The target folder or workspace for the create modes, or the parent passed to the rename
     * call. It is only assigned when the resolved entry is a CmisItem.
     */
    private CmisItem directory = null;

    /**
     * Loads the entry's icon into iconView through the image loader, wrapped in a start/end
     * telemetry pair for the same ticket. It does nothing when there is no loader or no entry, for
     * example in the create modes, which set static icons instead.
     */
    private void executeAction()
    {
        AbstractImageLoader imageLoader = getServiceHandle().getImageLoader();
        if (imageLoader != null && entry != null)
        {
            // The fragment registers before displayImage is called. It unregisters at once when
            // displayImage returns true; otherwise it stays registered until the view is destroyed.
            imageLoader.removeListener(this);
            // Removing before adding means each call starts from an unregistered state, so
            // repeated prepare calls do not stack registrations. Staying registered lets onLoaded
            // trigger a reload with message 1.
            imageLoader.addListener(this);
            EventLogger elog = getSettings().getInputDialogFragment();
            // The ticket ties the start record (byte 1) and the end record (byte 2) together. The
            // end record and Telemetry.end are in finally, so they run even if displayImage
            // throws.
            long ticket = Telemetry.logText(0, getSettings().getCurrentUser());
            try
            {
                elog.logWithArgs(ticket, 1003L, (byte) 50, (byte) 1, new Object[] {});
                if (imageLoader.displayImage(getMainActivity(), iconView, entry, true, ticket))
                    imageLoader.removeListener(this);
            }
            finally
            {
                elog.log(ticket, 1003L, (byte) 50, (byte) 2);
                Telemetry.end(ticket);
            }
        }
    }

    /**
     * Builds arguments for rename mode. dirId may be null, in which case setupViews takes the
     * directory from the entry lookup instead.
     */
    public static Bundle renameArgs(String entryId, String dirId)
    {
        Bundle args = new Bundle();
        args.putInt(TYPE, RENAME_ENTRY);
        args.putString(ENTRYID, entryId);
        if (dirId != null)
            args.putString(DIRID, dirId);
        return args;
    }

    /**
     * Builds arguments for folder creation. The directory id is required here, because
     * CreateFolderMode.prepare returns false without a directory and the fragment then closes.
     */
    public static Bundle createFolderArgs(String dirId)
    {
        Bundle args = new Bundle();
        args.putInt(TYPE, CREATE_FOLDER);
        args.putString(DIRID, dirId);
        return args;
    }

    /**
     * Same as createFolderArgs but for team room creation, which also closes itself when the
     * directory cannot be resolved.
     */
    public static Bundle createTeamRoomArgs(String dirId)
    {
        Bundle args = new Bundle();
        args.putInt(TYPE, CREATE_TEAMROOM);
        args.putString(DIRID, dirId);
        return args;
    }

    /**
     * Rebuilds the dialog state from the arguments every time the host sets up views. The dialog
     * closes, by posting 2100, when it was already finished, when the arguments, type or session
     * are missing, when the type is unknown, or when the mode's prepare fails. Otherwise it
     * installs a DefaultActionHandler so the host's accept and cancel actions reach
     * confirmSelection and cancelSelection.
     */
    @Override
    public void setupViews()
    {
        if (!finished)
        {
            // Runs first so the overlay and enabled state match busy even when the dialog is
            // re-shown in the middle of an operation.
            resetUi();

            // retrieve arguments
            Bundle args = getArguments();
            // Without a session there is no storage to resolve ids against, so mode stays as it
            // was. If it is null the dialog closes below.
            if (args != null && args.containsKey(TYPE) && hasSession())
            {
                // resolve entry and directory from the storage
                entry = null;
                CmisStorage storage = getServiceHandle().getStorage();

                // Kept outside the entry branch because the stack can also supply the directory
                // when no DIRID argument is given.
                ListStack<CmisEntry> entries = null;
                String entryId = args.getString(ENTRYID);
                if (!StringUtils.isNullOrEmpty(entryId))
                {
                    // The first pop gives the entry itself. If the stack is null or empty, the
                    // direct findById lookup below is used instead.
                    entries = storage.findEntriesById(entryId);
                    if (entries != null && !entries.isEmpty())
                    {
                        entry = entries.pop();
                    }
                    else
                    {
                        // try to load the entry directly in case that we did not find any entry that match this criteria
                        entry = storage.findById(entryId);
                    }
                }

                CmisEntry dir = null;
                String dirId = args.getString(DIRID);
                // An explicit directory id wins. Without one, the next element popped from the
                // same stack becomes the directory, which only happens if the entry was found
                // through findEntriesById.
                if (!StringUtils.isNullOrEmpty(dirId))
                {
                    dir = storage.findById(dirId);
                }
                else if (entries != null)
                {
                    dir = entries.pop();
                }

                // A resolved entry that is not a CmisItem is ignored, and directory keeps its
                // previous value.
                if (dir != null && dir instanceof CmisItem)
                    directory = (CmisItem) dir;

                // setup mode
                int type = args.getInt(TYPE, 0);
                // Reusing the existing mode when the type is unchanged preserves its prepared
                // flag. Because of that, a second setupViews does not overwrite text the user has
                // already typed.
                if (mode == null || mode.getModeType() != type)
                {
                    switch (type)
                    {
                    case RENAME_ENTRY:
                        mode = new RenameMode();
                        break;
                    case CREATE_FOLDER:
                        mode = new CreateFolderMode();
                        break;
                    case CREATE_TEAMROOM:
                        mode = new CreateTeamRoomMode();
                        break;
                    default:
                        mode = null;
                    }
                }

                if (mode != null)
                {
                    // Clears any error left from an earlier attempt before the mode refills the
                    // texts.
                    ViewUtils.setVisibleOrGone(errorView, false);
                    // Prepare returns false when the mode's required object (the entry for rename,
                    // the directory for the create modes) is null.
                    if (!mode.prepare())
                    {
                        // close fragment
                        getHandler3().sendEmptyMessage(2100);
                        return;
                    }

                    // simulate tap on text view
                    ViewUtils.simulateTap(inputText);
                }
            }

            if (mode == null)
            {
                getHandler3().sendEmptyMessage(2100);
            }
            else
            {
                // onPause removes this helper again, so it is only active while the fragment is
                // resumed.
                getMainActivity().setMenuHelper(new DefaultActionHandler(this));
            }
        }
        else
        {
            // close fragment
            getHandler3().sendEmptyMessage(2100);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate layout
        View l = inflater.inflate(R.layout.fragment_input_dialog, container, false);

        parentView = container;
        // Stored for the keyboard hiding in onEditorAction and onDestroyView. It is released again
        // in onDestroyView.
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // find views
        grayOverlay = ((LinearLayout) l.findViewById(R.id.ll_gray_overlay));
        messageView = ((TextView) l.findViewById(R.id.tv_message));
        errorView = ((TextView) l.findViewById(R.id.tv_error));
        inputText = ((EditText) l.findViewById(R.id.et_input_text));
        iconView = ((ImageView) l.findViewById(R.id.iv_icon));
        if (inputText != null)
        {
            // Plain single-line text with a Done IME action. Pressing Done calls onEditorAction on
            // this fragment, the same path confirmSelection uses.
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            inputText.setOnEditorActionListener(this);
        }

        // gone by default
        ViewUtils.setVisibleOrGone(errorView, false);
        return l;
    }

    /**
     * Called with a changed CMIS entry. The check only reacts when the changed item is this
     * dialog's entry or directory. It then posts message 0 so the mode's prepare runs on the
     * handler thread and refreshes the texts, or closes the dialog if prepare now fails.
     */
    @Override
    public void onResult(CmisEntry item)
    {
        if (mode != null)
        {
            // is the entry or the directory involved
            if ((entry != null && entry.equals(item)) || (directory != null && directory.equals(item)))
            {
                getHandler3().sendEmptyMessage(0);
            }
        }
    }

    /**
     * When the session closes because the user chose to exit the application, the dialog just
     * closes itself. Every other close is handled by the base fragment.
     */
    @Override
    public void onClosed(Session handle, CmisStorage storage, boolean applicationExit, boolean clicked, long ticket)
    {
        if (applicationExit && clicked)
        {
            getHandler3().sendEmptyMessage(2100);
        }
        else
        {
            super.onClosed(handle, storage, applicationExit, clicked, ticket);
        }
    }

    /**
     * Image loader callback. It matches the loaded image against the entry's comment value and
     * workspace id, and only then posts message 1 to redisplay the icon.
     */
    @Override
    public void onLoaded(String workspaceId, String uuid)
    {
        // keep display up to date
        if (entry != null && entry.getComment() != null && entry.getComment().equals(uuid) && entry.getWorkspaceId().equals(workspaceId))
        {
            getHandler3().sendEmptyMessage(1);
        }
    }

    /**
     * Shared completion handler for all three modes. Success closes the dialog. Failure clears
     * busy and resets the UI so the user can edit the name and try again.
     */
    protected void onOperationDone(boolean success)
    {
        if (success)
        {
            // close fragment
            getHandler3().sendEmptyMessage(2100);
        }
        else
        {
            // operation failed so hide overlay and allow input again
            if (busy)
            {
                // Cleared only if it was set, so a failure that arrives when nothing is pending
                // does not post a redundant UI reset.
                busy = false;
                getHandler3().sendEmptyMessage(2);
            }
        }
    }

    /**
     * Applies busy to the overlay and the input's enabled state. A disabled input also makes
     * onEditorAction ignore the action. The calls after that put the action bar into a plain state
     * without home navigation or list navigation.
     */
    protected void resetUi()
    {
        // update ui and allow input if not busy
        ViewUtils.setVisibleOrGone(grayOverlay, busy);
        ViewUtils.setEnabledIfChanged(inputText, !busy);

        // manipulate action bar
        setReady(false);
        setHomeEnabled(false);
        setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
        invalidateMenu();
    }

    /**
     * Posts a UI reset through the handler, but only while an operation is pending. The mode
     * listeners use it for events that are neither failed nor successful.
     */
    protected void scheduleReset()
    {
        if (busy)
        {
            busy = true;
            getHandler3().sendEmptyMessage(2);
        }
    }

    /**
     * While an operation is running the fragment is not removed here. The method still returns
     * true in every case.
     */
    @Override
    public boolean isCancelable()
    {
        if (!busy)
        {
            getMainActivity().removeFragment((android.support.v4.app.Fragment) this);
        }
        return true;
    }

    /**
     * Both labels come from the current mode. Without a mode they return -1.
     */
    @Override
    public int getUploadLabel()
    {
        return mode != null ? mode.getPositiveTextId() : -1;
    }

    @Override
    public int getCancelLabel()
    {
        return mode != null ? mode.getNegativeTextId() : -1;
    }

    /**
     * This dialog always shows an accept action, and in the same way it reports itself as stale
     * and shows the accept, cancel and home actions unconditionally.
     */
    @Override
    public boolean hasConfirmAction()
    {
        return true;
    }

    /**
     * Runs on the handler thread and applies the UI changes posted by listener callbacks and by
     * reportError. Codes it does not handle are passed to the base fragment.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean handled = false;
        switch (msg.what)
        {
        // If the entry or directory has gone away so that prepare fails, the fragment is removed
        // directly, without setting finished.
        case 0:
            // entry or directory changed
            if (mode != null && !mode.prepare())
            {
                // close fragment
                getMainActivity().removeFragment((android.support.v4.app.Fragment) this);
            }
            handled = true;
            break;
        case 1:
            // icon changed
            try
            {
                // The same icon load as executeAction, including the unregister when displayImage
                // returns true. Any Throwable is swallowed so that a failed icon refresh cannot
                // break message handling.
                AbstractImageLoader imageLoader = getServiceHandle().getImageLoader();
                if (imageLoader != null && entry != null)
                {
                    EventLogger elog = getSettings().getInputDialogFragment();
                    long ticket = Telemetry.logText(0, getSettings().getCurrentUser());
                    try
                    {
                        elog.logWithArgs(ticket, 1003L, (byte) 50, (byte) 1, new Object[] {});
                        if (imageLoader.displayImage(getMainActivity(), iconView, entry, true, ticket))
                            imageLoader.removeListener(this);
                    }
                    finally
                    {
                        elog.log(ticket, 1003L, (byte) 50, (byte) 2);
                        Telemetry.end(ticket);
                    }
                }
            }
            catch (Throwable e)
            {
                // ignore
            }
            handled = true;
            break;
        case 2:
            // busy state changed
            resetUi();
            handled = true;
            break;
        // finished makes any later setupViews close again immediately instead of rebuilding the
        // dialog.
        case 2100:
        {
            // close fragment
            finished = true;
            getMainActivity().removeFragment((android.support.v4.app.Fragment) this);
            handled = true;
            break;
        }
        // When the service is offline, the error text is replaced by an offline or no-connection
        // toast, depending on the configured offline mode. Otherwise the text from msg.obj is
        // shown in errorView, and a null obj hides it.
        case 3:
            // show error
            if (getServiceHandle().isOfflineMode())
            {
                getClientApp().showToast(null, (getClientApp().getConfig().isOfflineMode() ? R.string.StrErrNotPossibleInOfflineMode : R.string.StrErrNoInternetConnection), Toast.LENGTH_LONG);
            }
            else if (errorView != null)
            {
                if (msg.obj != null)
                {
                    errorView.setText(msg.obj.toString());
                    ViewUtils.setVisibleOrGone(errorView, true);
                }
                else
                {
                    ViewUtils.setVisibleOrGone(errorView, false);
                }
            }
            handled = true;
            break;
        }
        // handled stays false only for codes not listed above, which then go to the base
        // fragment's handler.
        return (!handled ? super.handleMessage(msg) : handled);
    }

    /**
     * The accept action goes through the same validation and submit path as the keyboard's Done
     * key. The action id 0 and the null event are not inspected.
     */
    @Override
    public void confirmSelection()
    {
        onEditorAction(inputText, 0, null);
    }

    @Override
    public void cancelSelection()
    {
        // close fragment
        getHandler3().sendEmptyMessage(2100);
    }

    /**
     * Validates and submits the current text. The trimmed text only decides whether the input
     * counts as empty, and the untrimmed text is what gets passed to submit. A disabled input,
     * which is the case while busy, is ignored. Returning false leaves the editor action
     * unconsumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (v.isEnabled())
        {
            CharSequence text = v.getText();
            // With "   " as input, trimmed becomes "" and the error branch is taken.
            String trimmed = (text != null ? text.toString().trim() : "");
            // Every shown mode's validate writes the "enter a name" text into errorView and
            // returns false. So empty input always shows the error, moves focus to it and hides
            // the keyboard.
            if (StringUtils.isNullOrEmpty(trimmed) && !mode.validate())
            {
                ViewUtils.setVisibleOrGone(errorView, true);
                errorView.setFocusableInTouchMode(true);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                errorView.requestFocus();
            }
            else if (!busy)
            {
                // submit data if no error occurred
                if (mode.submit(text))
                {
                    // Only a successful start hides the error and the keyboard. On failure,
                    // reportError has already queued its own error text through message 3.
                    ViewUtils.setVisibleOrGone(errorView, false);
                    inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                }

                // update the current ui regardless of the result
                resetUi();
            }
        }
        // false tells the platform the action was not consumed.
        return false;
    }

    @Override
    public boolean isStale()
    {
        return true;
    }

    @Override
    public boolean isUploadVisible()
    {
        return true;
    }

    @Override
    public boolean isCancelVisible()
    {
        return true;
    }

    @Override
    public boolean isHomeVisible()
    {
        return true;
    }

    /**
     * Releases everything tied to the view. Setting mode to null means the next setupViews creates
     * a fresh mode whose first prepare refills the initial text.
     */
    @Override
    public void onDestroyView()
    {
        if (mode != null)
        {
            // attach is empty in InputMode and none of the shown modes overrides it, so this call
            // has no effect here.
            mode.attach(this);
            mode = null;
        }
        // Unregistering here ends a registration that executeAction left in place because
        // displayImage returned false.
        AbstractImageLoader imageLoader = getServiceHandle() != null ? getServiceHandle().getImageLoader() : null;
        if (imageLoader != null)
            imageLoader.removeListener(this);
        grayOverlay = null;
        messageView = null;
        errorView = null;
        inputText = null;
        iconView = null;
        if (inputMethodManager != null)
        {
            // The parent's token is used because inputText has already been cleared above.
            if (parentView != null)
                inputMethodManager.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
            inputMethodManager = null;
        }
        parentView = null;
        // Reset so a rebuilt view does not start with the overlay shown and the input disabled.
        busy = false;
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        setReady(false);
        // Drops the menu helper installed in setupViews so the host's accept and cancel actions no
        // longer reach this fragment.
        getMainActivity().setMenuHelper(null);
        super.onPause();
    }

    /**
     * Strategy for one kind of input. prepare fills the texts and icon and reports whether the
     * required entry or directory is present. submit starts the operation asynchronously and
     * returns false only if starting it threw. validate is called only for empty input. The inner
     * class uses the outer fragment's entry, directory, busy flag and handler.
     */
    protected abstract class InputMode
    {
        /**
         * Set by the first successful prepare. After that, later prepare calls leave the input
         * text alone so user edits survive refreshes.
         */
        protected boolean prepared = false;

        public abstract boolean prepare();

        protected abstract boolean submit(CharSequence text);

        public abstract boolean validate();

        public abstract int getModeType();

        public int getPositiveTextId()
        {
            return R.string.StrAccept;
        }

        public int getNegativeTextId()
        {
            return R.string.StrCancel;
        }

        /**
         * Hook called from onDestroyView just before the mode is dropped. It is empty here and in
         * every shown mode.
         */
        protected void attach(InputDialogFragment hostFragment)
        {
            // do not attach
        }

        /**
         * Turns a failure into a message-3 error display, unless the event was already handled.
         * Marking the event handled makes a second report for the same event a no-op. When no
         * throwable is given, a generic internal-error text of the given kind is shown.
         */
        protected void reportError(ErrorKind kind, CmisEvent e, Throwable t)
        {
            if (e == null || !e.isHandled())
            {
                if (t != null)
                {
                    // Searches t for an HttpException. Its status code and header decide the
                    // message shown below.
                    HttpException httpException = HttpException.findHttpException(t);
                    // Status 2001 gets a short toast instead of the error text, chosen between the
                    // offline-mode and no-connection strings.
                    if (httpException != null && httpException.getStatusCode() == 2001)
                    {
                        getClientApp().showToast(null, (getClientApp().getConfig().isOfflineMode() ? R.string.StrErrNotPossibleInOfflineMode : R.string.StrErrNoInternetConnection), Toast.LENGTH_SHORT);
                    }
                    else
                    {
                        // An offline error whose event was already consumed elsewhere shows
                        // nothing, and the event is not marked handled.
                        if (httpException != null && httpException.isOfflineError() && e != null && e.isConsumed())
                        {
                            // consumed the event, no network
                        }
                        else
                        {
                            if (e != null)
                                e.setHandled(true);

                            String detail = null;
                            Alert alert = new Alert(kind, t);
                            // A server-supplied detail in the X-FSC-ERRORDETAIL header is
                            // preferred over the generic Alert text. It is URL-decoded as UTF-8,
                            // so a header value such as "Name%20exists" would be shown as "Name
                            // exists".
                            if (httpException != null)
                                detail = httpException.getHeader("X-FSC-ERRORDETAIL");

                            if (StringUtils.isNullOrEmpty(detail))
                            {
                                getHandler3().sendMessage(Message.obtain(getHandler3(), 3, alert.getMessage(getClientApp())));
                            }
                            else
                            {
                                try
                                {
                                    getHandler3().sendMessage(Message.obtain(getHandler3(), 3, URLDecoder.decode(detail, "UTF-8")));
                                }
                                catch (UnsupportedEncodingException e1)
                                {
                                    // UTF-8 is always supported on Java platforms, so this
                                    // fallback to the generic Alert text is only defensive.
                                    getHandler3().sendMessage(Message.obtain(getHandler3(), 3, alert.getMessage(getClientApp())));
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (e != null)
                        e.setHandled(true);

                    Alert alert = new Alert(kind, R.string.StrInternalError);
                    getHandler3().sendMessage(Message.obtain(getHandler3(), 3, alert.getMessage(getClientApp())));
                }
            }
        }
    }

    /**
     * Renames the entry. Submit passes the new name together with the directory, and the outcome
     * arrives as CMIS events in onEvent.
     */
    private class RenameMode extends InputMode implements CmisEventListener
    {
        protected RenameMode()
        {
            super();
        }

        /**
         * Only events whose loading source is the rename operation are handled. A failure is first
         * offered to FileUploadFunction.tryDeferredUpload, and only if that does not take it is
         * the error reported, the failing cache job cancelled and input enabled again.
         */
        @Override
        public void onEvent(CmisEvent e)
        {
            if (e.getLoadingSource() == Operation.rename)
            {
                if (e.isFailed())
                {
                    // handles a deferred upload
                    if (!FileUploadFunction.tryDeferredUpload(getClientApp(), e))
                    {
                        Throwable t = e.getCause();
                        reportError(ErrorKind.File_Upload, e, t);
                        if (t instanceof RepositoryException)
                        {
                            // Cancelling the job attached to the RepositoryException stops the
                            // cache from keeping the failed rename.
                            CacheJob job = ((RepositoryException) t).getJob();
                            if (job != null)
                                job.cancel();
                        }
                        onOperationDone(false);
                    }
                }
                else if (e.isSuccessfulFlag())
                {
                    // closes the dialog
                    onOperationDone(true);
                }
                else
                {
                    // refresh the ui state
                    scheduleReset();
                }
            }
        }

        @Override
        public boolean prepare()
        {
            // Without an entry there is nothing to rename, and returning false makes setupViews or
            // handleMessage close the dialog.
            if (entry != null)
            {
                setTitleRes(R.string.StrRename);
                // MessageFormat inserts the entry name as argument 0 of the localized description.
                // The same description is also used as the input's content description.
                String description = MessageFormat.format(getString(R.string.StrRenameEntryDescription), entry.getName());
                ViewUtils.setTextSafe(messageView, description);

                // update input ui
                inputText.setHint(R.string.StrName);
                // The current name is pre-filled only on the first prepare. Later refreshes from
                // message 0 keep what the user typed.
                if (!prepared)
                    ViewUtils.setTextSafe(inputText, entry.getName());
                inputText.setContentDescription(description);

                // Rename is the only mode that loads the entry's own icon. The create modes set
                // fixed drawables.
                executeAction();

                prepared = true;
                return true;
            }
            return false;
        }

        /**
         * Starts the rename. busy is set before the call so the overlay shows as soon as
         * onEditorAction calls resetUi. If the call throws, busy is cleared again, the error is
         * reported and false is returned. The telemetry end record is written in both cases.
         */
        @Override
        protected boolean submit(CharSequence text)
        {
            long ticket = 0;
            EventLogger elog = getSettings().getInputDialogFragment();
            ticket = Telemetry.logText(ticket, getSettings().getCurrentUser());
            try
            {
                // The logged arguments are the directory's id (or null when there is no directory)
                // and the raw input text.
                elog.logWithArgs(ticket, 1000L, (byte) 50, (byte) 1, new Object[] { (directory != null ? directory.getId2() : null), text });
                busy = true;
                // The new name goes in as text.toString(), and this mode is passed as the listener
                // that receives the rename events.
                entry.runSearch(getServiceHandle().getStorage(), directory, null, text.toString(), false, null, ticket, this);
            }
            catch (Exception t)
            {
                busy = false;
                reportError(ErrorKind.File_Upload, null, t);
                return false;
            }
            finally
            {
                elog.log(ticket, 1000L, (byte) 50, (byte) 2);
                Telemetry.end(ticket);
            }
            return true;
        }

        /**
         * Called only for empty input. It loads the "enter a name" text into errorView and always
         * returns false, so the empty name is rejected.
         */
        @Override
        public boolean validate()
        {
            ViewUtils.setTextSafe(errorView, getString(R.string.StrEnterAName));
            return false;
        }

        @Override
        public int getModeType()
        {
            return RENAME_ENTRY;
        }

        @Override
        public int getPositiveTextId()
        {
            return R.string.StrRename;
        }
    }

    /**
     * Creates a subfolder of directory named by the input. It follows the same event handling as
     * RenameMode, but reacts to upload operations.
     */
    private class CreateFolderMode extends InputMode implements CmisEventListener
    {
        private CreateFolderMode()
        {
            super();
        }

        @Override
        public void onEvent(CmisEvent e)
        {
            // Folder creation reports its progress as an upload operation, so rename events are
            // ignored here.
            if (e.getLoadingSource() == Operation.upload)
            {
                if (e.isFailed())
                {
                    // handles a deferred upload
                    if (!FileUploadFunction.tryDeferredUpload(getClientApp(), e))
                    {
                        Throwable t = e.getCause();
                        reportError(ErrorKind.File_Upload, e, t);
                        if (t instanceof RepositoryException)
                        {
                            CacheJob job = ((RepositoryException) t).getJob();
                            if (job != null)
                                job.cancel();
                        }
                        onOperationDone(false);
                    }
                }
                else if (e.isSuccessfulFlag())
                {
                    // closes the dialog
                    onOperationDone(true);
                }
                else
                {
                    // refresh the ui state
                    scheduleReset();
                }
            }
        }

        /**
         * Requires a directory. The folder drawable replaces the icon, and the input starts empty
         * on the first prepare only.
         */
        @Override
        public boolean prepare()
        {
            if (directory != null)
            {
                setTitleRes(R.string.StrCreateFolder);
                // The code picks the workspace wording when the directory is a CmisWorkspace and
                // the client has exactly one repository. In every other case the directory's name
                // is inserted into the generic description.
                String description = null;
                // The workspace wording is used when the directory is a CmisWorkspace and exactly
                // one item is selected; otherwise the directory name goes into the message.
                if (directory instanceof CmisWorkspace && getClientApp().getRepositories().size() == 1)
                    // use description for workspace
                    description = getString(R.string.StrCreateFolderDescriptionOnWorkspace);
                else
                    description = MessageFormat.format(getString(R.string.StrCreateFolderDescription), directory.getName());

                ViewUtils.setTextSafe(messageView, description);

                // update input ui
                inputText.setHint(R.string.StrName);
                if (!prepared)
                    inputText.setText("");
                inputText.setContentDescription(description);
                if (iconView != null)
                    iconView.setImageResource(R.drawable.ic_file_folder);

                prepared = true;
                return true;
            }
            return false;
        }

        /**
         * Builds a new CmisFolder in the directory's workspace and repository and asks the
         * directory to create it as a child. The result arrives in onEvent.
         */
        @Override
        protected boolean submit(CharSequence text)
        {
            long ticket = 0;
            EventLogger elog = getSettings().getInputDialogFragment();
            ticket = Telemetry.logText(ticket, getSettings().getCurrentUser());
            try
            {
                elog.logWithArgs(ticket, 1001L, (byte) 50, (byte) 1, new Object[] { text });
                busy = true;
                CmisStorage storage = getServiceHandle().getStorage();
                // A directory that is not a CmisFolder makes the cast on the next line throw
                // ClassCastException. That lands in the catch below and is reported like any other
                // failure.
                CmisFolder folder = new CmisFolder(directory.getWorkspaceId(), text.toString(), storage.getRepositoryId());
                ((CmisFolder) directory).createChild(storage, folder, null, null, ticket, this);
            }
            catch (Exception t)
            {
                busy = false;
                reportError(ErrorKind.File_Upload, null, t);
                return false;
            }
            finally
            {
                elog.log(ticket, 1001L, (byte) 50, (byte) 2);
                Telemetry.end(ticket);
            }
            return true;
        }

        @Override
        public boolean validate()
        {
            ViewUtils.setTextSafe(errorView, getString(R.string.StrEnterAName));
            return false;
        }

        @Override
        public int getModeType()
        {
            return CREATE_FOLDER;
        }

        @Override
        public int getPositiveTextId()
        {
            return R.string.StrCreate;
        }
    }

    /**
     * Creates a team room in directory through the web service. Results for both the creation
     * request and the base-info request arrive in onResult.
     */
    private class CreateTeamRoomMode extends InputMode implements ResultListener
    {
        /**
         * The policy group sent with the creation request. It is taken from the policy after base
         * info arrives, and it stays null until then.
         */
        private TeamRoomPolicyGroup teamRoomEntry;
        /**
         * Holds the policy's enforce-primary-group flag from the last successful base-info result.
         */
        private boolean hasTeamRoomInfo;

        private CreateTeamRoomMode()
        {
            super();
        }

        /**
         * Only events whose request kind is exactly of class RequestType are handled. An error in
         * either handled request is reported, and input is enabled again if an operation was
         * pending. A successful creation always ends with onOperationDone(true), which closes the
         * dialog.
         */
        @Override
        public void onResult(RequestEvent e)
        {
            if (e != null && e.getRequestKind() != null && e.getRequestKind().getClass() == RequestType.class)
            {
                if (e.hasError())
                {
                    switch ((RequestType) e.getRequestKind())
                    {
                    case CreateTeamRoom:
                        // report error and allow input again
                        reportError(ErrorKind.File_Upload, null, e.getError());
                        onOperationDone(false);
                        break;
                    case RequestTeamRoomBaseInfo:
                        // report error and allow input again
                        reportError(ErrorKind.File_Upload, null, e.getError());
                        onOperationDone(false);
                        break;
                    default:
                        break;
                    }
                }
                else
                {
                    switch ((RequestType) e.getRequestKind())
                    {
                    // The created-room dialog appears only when the session's team room service
                    // reports itself available and the event carries a TeamRoomResult payload.
                    case CreateTeamRoom:
                        // teamroom created successfully show result
                        if (getListener().getServiceHandle().getTeamRoom().isAvailable())
                        {
                            // The created-room dialog, which offers to send invitations, appears
                            // only when sending invitations is configured and a payload is
                            // present. The fragment closes in either case.
                            TeamRoomResult tr = (TeamRoomResult) e.getPayload();
                            if (tr != null)
                                getClientApp().showDialog(new TeamroomCreatedDialog(getListener(), tr));
                        }
                        onOperationDone(true);
                        break;
                    // Fetches the team room policy through startRequest, which returns it
                    // directly. Failures here are only logged, so the dialog stays usable and the
                    // group stays unset.
                    case RequestTeamRoomBaseInfo:
                        // base info available, load the team room policy
                        long ticket = 0;
                        EventLogger elog = getSettings().getInputDialogFragment();
                        ticket = Telemetry.logText(ticket, getSettings().getCurrentUser());
                        try
                        {
                            elog.logWithArgs(ticket, 1002L, (byte) 50, (byte) 1, new Object[] { e.getRequestKindName() });
                            Session session = getServiceHandle();
                            TeamRoomPolicy policy = session.getWebService().startRequest(session, null, ticket, this);
                            if (policy != null)
                            {
                                // copy information from policy
                                hasTeamRoomInfo = policy.getEnforcePrimaryGroup();
                                // When the policy enforces a primary group, the first listed group
                                // is used. An empty or null group list leaves teamRoomEntry
                                // unchanged.
                                if (hasTeamRoomInfo)
                                {
                                    List<TeamRoomPolicyGroup> groups = policy.getGroups();
                                    if (groups != null && groups.size() > 0)
                                        teamRoomEntry = groups.get(0);
                                }
                            }
                        }
                        catch (Exception t)
                        {
                            log.warn(t, t);
                        }
                        finally
                        {
                            elog.log(ticket, 1002L, (byte) 50, (byte) 2);
                            Telemetry.end(ticket);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        /**
         * Same layout as CreateFolderMode.prepare, but with team room strings and icon. The
         * workspace-specific wording is used under the same condition of a CmisWorkspace directory
         * with exactly one repository.
         */
        @Override
        public boolean prepare()
        {
            if (directory != null)
            {
                setTitleRes(R.string.StrCreateTeamroom);
                String description = null;
                if (directory instanceof CmisWorkspace && getClientApp().getRepositories().size() == 1)
                    // use description for workspace
                    description = getString(R.string.StrCreateTeamroomDescriptionOnWorkspace);
                else
                    description = MessageFormat.format(getString(R.string.StrCreateTeamroomDescription), directory.getName());

                ViewUtils.setTextSafe(messageView, description);

                // update input ui
                inputText.setHint(R.string.StrName);
                if (!prepared)
                    inputText.setText("");
                inputText.setContentDescription(description);
                if (iconView != null)
                    iconView.setImageResource(R.drawable.ic_file_teamroom);

                prepared = true;
                return true;
            }
            return false;
        }

        /**
         * Sends the create request with the room name and the selected policy group, which may
         * still be null. Unlike the other modes, a failure to start is reported with
         * ErrorKind.Teamroom.
         */
        @Override
        protected boolean submit(CharSequence text)
        {
            long ticket = 0;
            EventLogger elog = getSettings().getInputDialogFragment();
            ticket = Telemetry.logText(ticket, getSettings().getCurrentUser());
            try
            {
                elog.logWithArgs(ticket, 1002L, (byte) 50, (byte) 1, new Object[] { text });
                busy = true;
                Session session = getServiceHandle();
                // directory is cast to CmisFolder. A non-folder directory throws here and is
                // reported through the catch below.
                session.getWebService().createTeamRoom(session, (CmisFolder) directory, text.toString(), null, teamRoomEntry, null, ticket, this);
            }
            catch (Exception t)
            {
                busy = false;
                reportError(ErrorKind.Teamroom, null, t);
                return false;
            }
            finally
            {
                elog.log(ticket, 1002L, (byte) 50, (byte) 2);
                Telemetry.end(ticket);
            }
            return true;
        }

        @Override
        public boolean validate()
        {
            ViewUtils.setTextSafe(errorView, getString(R.string.StrEnterAName));
            return false;
        }

        @Override
        public int getModeType()
        {
            return CREATE_TEAMROOM;
        }

        /**
         * Both create modes label the accept action "Create", while rename uses "Rename". Cancel
         * keeps the default label from InputMode.
         */
        @Override
        public int getPositiveTextId()
        {
            return R.string.StrCreate;
        }
    }
}
