/*
 * Email invitations to a team room folder are composed and sent from this screen. The static
 * factories pack the workspace id, folder id, folder name and preselected contacts into an
 * arguments bundle. setupViews reads that bundle, restores the contacts and calls joinRoom. Its
 * InvitationResultListener turns a team room info reply into message 4, which prefills the subject
 * and message. confirmSelection sends the invitations through the same listener, which posts 2100
 * on success, or reports the error as message 2 and clears the sending flag with message 1. The
 * sending flag is shared by the fragment and its listener and drives updateSendState.
 * onDestroyView writes the chosen recipients back into the arguments so the next setupViews can
 * restore them.
 */
package com.evnetia.android.cmis.client.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.contacts.ContactItem.ItemType;
import com.talrania.android.utils.contacts.ContactSelectorView.ContactItem;
import com.talrania.android.utils.contacts.ContactSelectorView.EmailValidator;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.Alert.ErrorKind;
import com.talrania.android.utils.ui.menu.ActionHandler;
import com.talrania.android.utils.ui.menu.DefaultActionHandler;
import com.talrania.android.utils.ui.activities.ActivityActions;
import com.talrania.android.utils.ui.activities.PageLayoutHelper;
import com.talrania.android.utils.ui.view.ObservableScrollView;
import com.talrania.android.utils.ui.view.v4.ExtendedContactTextListView;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.RequestEvent.RequestType;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.messages.MessageDetails;
import com.talrania.android.utils.webservice.messages.MessageDetails.Recipient;
import com.talrania.android.utils.webservice.messages.TeamRoomResult;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.teamroom.TeamRoom;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ActivityActions supplies the Send and Cancel labels and their visibility, and confirmSelection
 * and cancelSelection handle those actions; the scroll listener callback does nothing.
 */
public class SendInvitationFragment extends BaseFragment implements ActivityActions,
		ObservableScrollView.ScrollViewListener, FragmentHost {

	private static final Log2 LOG = Log2.getLogger(SendInvitationFragment.class);

	private LinearLayout pageLayout;
	private LinearLayout grayOverlay;
	private ObservableScrollView scrollContainer;

	private ExtendedContactTextListView recipientsView;
	private EditText subjectField;
	private EditText messageField;
	private TextView errorText;

	private ViewGroup containerView;
	private InputMethodManager inputMethodManager = null;

	/**
	 * Set by confirmSelection when a send starts and cleared only by the listener's
	 * finishOrRetry(false); while true the gray overlay is shown and all three inputs are
	 * disabled.
	 */
	private boolean sending = false;

	/**
	 * Restored from the arguments in setupViews; workspaceId falls back to the current entry's
	 * workspace when the arguments lack one.
	 */
	private String workspaceId = null;
	private String dirId = null;
	private String dirName = null;



	/**
	 * Uses the entry's getId2 value as the folder id and its name as the title.
	 */
	public static Bundle argumentsFromItem(CmisEntry item) {
		return createArguments(item.getWorkspaceId(), item.getId2(), item.getName());
	}

	/**
	 * The new team room (its address and name) in the workspace of the folder it was created in;
	 * the workspace id is null when the result carries no folder. setupViews then takes it from
	 * the current entry.
	 */
	public static Bundle argumentsFromRequest(TeamRoomResult teamRoom) {
		return createArguments(teamRoom.getRoom() != null ? teamRoom.getRoom().getWorkspaceId()
				: null, teamRoom.getAddress(), teamRoom.getName());
	}

	public static Bundle createArguments(String workspaceId, String dirId, String dirName) {
		return createArguments(workspaceId, dirId, dirName, null);
	}

	/**
	 * Only non-null values and a non-empty contacts array are stored, so an absent key lets
	 * setupViews keep an earlier workspaceId or dirName; dirId is the exception, since it is reset
	 * to null.
	 */
	public static Bundle createArguments(String workspaceId, String dirId, String dirName, String[] contacts) {
		Bundle args = new Bundle();
		if (dirId != null)
			args.putString("SendInvitationFragmentDirId", dirId);
		if (workspaceId != null)
			args.putString("SendInvitationFragmentWorkspace", workspaceId);
		if (dirName != null)
			args.putString("SendInvitationFragmentDirName", dirName);
		if (contacts != null && contacts.length > 0)
			args.putStringArray("SendInvitationFragmentContacts", contacts);
		return args;
	}



	/**
	 * OK runs okListener; Cancel only dismisses, so the permission request is then not made.
	 */
	private void showMessageDialog(final String msg, final DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(msg)
				.setPositiveButton(ResourceIds.StringResources.StrOK, okListener)
				.setNegativeButton(ResourceIds.StringResources.StrCancel, null).create().show();
	}

	/**
	 * When READ_CONTACTS is already granted, the recipient picker opens at once through onClick;
	 * otherwise the permission is requested, after a rationale dialog if the system asks for one,
	 * and onRequestPermissionsResult continues the flow.
	 */
	private void requestContactsPermission() {
		int permCheck =
				ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
		if (permCheck != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
				String msg = getString(ResourceIds.StringResources.StrPermissionReadContactsHint);
				showMessageDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Request code 10 must match the case in onRequestPermissionsResult, or
						// the grant would go to the superclass.
						requestPermissions(new String[] { Manifest.permission.READ_CONTACTS },
								10);
					}
				});
			} else {
				requestPermissions(new String[] { Manifest.permission.READ_CONTACTS },
						10);
			}
		} else {
			// Any exception from opening the picker is swallowed, so the screen still opens
			// without it.
			try {
				recipientsView.onClick(recipientsView);
			} catch (Exception e) {
			}
		}
	}



	/**
	 * Re-applies the whole action bar each time, since message 1 and confirmSelection call it
	 * after setupViews; nothing happens once the fragment is detached.
	 */
	private void updateSendState() {
		if (isAdded()) {
			setHomeEnabled(false);
			setDrawerIndicator(false);
			setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, (SpinnerAdapter) null,
					(ActionBar.OnNavigationListener) null);

			setTitleRes(ResourceIds.StringResources.StrSendInvitation);

			boolean sendVisible = !sending;

			ViewUtils.setVisibleOrGone(grayOverlay, sending);
			// Rebuilds the menu so the Send and Cancel actions reflect the new state.
			invalidateMenu();

			recipientsView.setEnabled(sendVisible);
			subjectField.setEnabled(sendVisible);
			messageField.setEnabled(sendVisible);
		}
	}

	/**
	 * Storing null keeps the key, but setupViews then reads a null array and skips it, so restored
	 * contacts are added only once.
	 */
	private static Bundle clearContactArguments(Bundle args) {
		args.putStringArray("SendInvitationFragmentContacts", null);
		return args;
	}

	@Override
	public void setupViews() {
		// With no session the screen closes through message 2100 before any field is read or the
		// menu helper is installed.
		if (!hasSession()) {
			getHandler3().sendEmptyMessage(2100);
			return;
		}

		Bundle args = getArguments();
		if (args != null) {
			// dirId is cleared on every pass so a bundle without a folder id ends in 2100, while
			// workspaceId and dirName keep their previous values.
			dirId = null;

			if (args.containsKey("SendInvitationFragmentDirId"))
				dirId = args.getString("SendInvitationFragmentDirId");

			if (args.containsKey("SendInvitationFragmentWorkspace"))
				workspaceId = args.getString("SendInvitationFragmentWorkspace");

			if (args.containsKey("SendInvitationFragmentDirName"))
				dirName = args.getString("SendInvitationFragmentDirName");

			if (args.containsKey("SendInvitationFragmentContacts")) {
				String[] contacts = args.getStringArray("SendInvitationFragmentContacts");
				if (contacts != null) {
					for (String contact : contacts) {
						recipientsView.addFromText(contact);
					}
					// Contacts are cleared from the arguments right after being added, so calling
					// setupViews again does not add duplicates.
					setArguments(clearContactArguments(args));
				}
			}

			if (dirId == null) {
				getHandler3().sendEmptyMessage(2100);
			} else {
				// The trace is opened with an event-1 record and closed in finally with an event-2
				// record and Telemetry.end, so it ends even if joinRoom throws.
				EventLogger logger = getSettings().getInvitation();
				long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
				try {
					logger.logWithArgs(traceId, 1000L, (byte) 50, (byte) 1, new Object[0]);
					// For example, argumentsFromRequest with a result that has no room stores no
					// workspace, so the current entry's workspace is used here.
					if (workspaceId == null)
						workspaceId = getServiceHandle().getCurrentEntry(traceId).getWorkspaceId();

					ViewUtils.simulateTap(recipientsView);
					// The listener holds this fragment weakly; a successful team room info reply
					// comes back as message 4 to prefill the subject and message.
					getServiceHandle().getTeamRoomService()
						.joinRoom(getServiceHandle(), workspaceId, dirId, null,
							traceId, new InvitationResultListener(this));
				} finally {
					logger.log(traceId, 1000L, (byte) 50, (byte) 2);
					Telemetry.end(traceId);
				}
			}
		}

		// Installed after the argument handling, so the menu helper is also set when dirId is
		// missing and 2100 was just posted.
		getMainActivity().setMenuHelper(new DefaultActionHandler(this));
		updateSendState();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutResources.fragment_send_invitation, container, false);
		// The container is kept so onDestroyView can use its window token to hide the keyboard.
		containerView = container;
		inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		scrollContainer = (ObservableScrollView) view.findViewById(ViewIdResources.scroll_container);
		pageLayout = (LinearLayout) view.findViewById(ViewIdResources.ll_page);
		grayOverlay = (LinearLayout) view.findViewById(ViewIdResources.ll_gray_overlay);
		errorText = (TextView) view.findViewById(ViewIdResources.tv_error);
		recipientsView = (ExtendedContactTextListView) view.findViewById(ViewIdResources.ctlv_to);
		subjectField = (EditText) view.findViewById(ViewIdResources.et_subject);
		messageField = (EditText) view.findViewById(ViewIdResources.et_message);

		if (scrollContainer != null)
			scrollContainer.setScrollViewListener(this);

		// Without an available team room service the fragment removes itself and skips recipient
		// setup, but still returns the inflated view.
		if (!(getServiceHandle().getTeamRoomService() != null
			&& getServiceHandle().getTeamRoomService().isAvailable())) {
			getMainActivity().removeFragment((android.support.v4.app.Fragment) this);
		} else {
			if (recipientsView != null) {
				recipientsView.setFragment(this);
				// Entries are checked as email addresses, and a failing entry uses the
				// invalid-address string.
				recipientsView.setFilter(
						new EmailValidator(recipientsView, StringResources.StrInvalidEmailAddress));
				recipientsView.setSummaryText(getString(StringResources.StrCountRecipients));
				recipientsView.setType(ItemType.Email);
				recipientsView.setSelectorTexts(StringResources.StrRecipient, StringResources.StrChooseRecipient);

				// This may open the contact picker straight away when the permission is already
				// granted.
				requestContactsPermission();
			}

			inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			ViewUtils.setVisibleOrGone(errorText, false);
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the recipient view reports it handled the picker result but holds no contacts, the
		// picker is reopened, but only if READ_CONTACTS is granted.
		if (recipientsView.handleActivityResult(requestCode, resultCode, data)
				&& !recipientsView.hasContacts()) {
			int permCheck =
					ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
			if (permCheck == PackageManager.PERMISSION_GRANTED)
				try {
					recipientsView.onClick(recipientsView);
				} catch (Exception e) {
				}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 10: {
			String prompt;
			// An empty grantResults array, as after a cancelled request, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				try {
					recipientsView.onClick(recipientsView);
				} catch (Exception e) {
				}
			} else {
				// The failure text and the hint are joined with one space into a single long
				// toast.
				prompt = MessageFormat.format("{0} {1}",
						getString(StringResources.StrPermissionReadContactsFailed),
						getString(StringResources.StrPermissionReadContactsHint));
				getClientApp().showToast(prompt, 0, Toast.LENGTH_LONG);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		// no op
	}

	@Override
	public void onClosed(Session session,
			CmisStorage cmisStorage,
			boolean refreshed,
			boolean requestFailed,
			long refreshTime) {
		// Only a refresh that failed closes the screen; every other close notice goes to the
		// superclass.
		if (refreshed && requestFailed) {
			getHandler3().sendEmptyMessage(2100);
		} else {
			super.onClosed(session, cmisStorage, refreshed, requestFailed, refreshTime);
		}
	}

	@Override
	public boolean isCancelable() {
		// Cancelling always removes this fragment and reports the cancel as allowed.
		getMainActivity().removeFragment((android.support.v4.app.Fragment) this);
		return true;
	}

	@Override
	public int getUploadLabel() {
		return StringResources.StrSend;
	}

	@Override
	public int getCancelLabel() {
		return StringResources.StrCancel;
	}

	@Override
	public boolean hasConfirmAction() {
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;

		// Message 1 refreshes the sending state, 2 shows or hides the error text, and 4 prefills
		// the subject and message; any other code goes to the superclass.
		switch (msg.what) {
		case 1:
			updateSendState();
			handled = true;
			break;
		case 2:
			// A MessageDetails is shown only when its sender equals the current folder id, and a
			// String is shown as it is; any other or null object hides the error line.
			if (msg.obj != null && msg.obj instanceof MessageDetails
					&& dirId != null && ((MessageDetails) msg.obj).getSender().equals(dirId)) {
				errorText.setText(msg.obj.toString());
				ViewUtils.setVisibleOrGone(errorText, true);
			} else if (msg.obj instanceof String) {
				errorText.setText((String) msg.obj);
				ViewUtils.setVisibleOrGone(errorText, true);
			} else
				ViewUtils.setVisibleOrGone(errorText, false);
			handled = true;
			break;
		case 4:
			// The object is cast to MessageDetails without a type check, and the reply is applied
			// only when its sender matches dirId.
			if (msg.obj != null && dirId != null && ((MessageDetails) msg.obj).getSender().equals(dirId)) {
				MessageDetails details = (MessageDetails) msg.obj;
				// Only empty fields are filled, so text the user has already typed is not
				// overwritten by the room's defaults.
				if (subjectField != null && subjectField.getText().length() == 0 && details.getSubject() != null) {
					subjectField.setText(details.getSubject());
				}

				if (messageField != null && messageField.getText().length() == 0 && details.getMessage() != null) {
					messageField.setText(details.getMessage());
				}
			}
			handled = true;
			break;
		default:
			break;
		}
		return !handled ? super.handleMessage(msg) : handled;
	}

	@Override
	public void confirmSelection() {
		List<ContactItem> contacts = recipientsView.getContacts();
		final TextView listEditText = recipientsView.getTextView();
		// Non-empty typed text is committed by sending an Enter key press to the recipient view
		// once it takes focus.
		if (!listEditText.getText().toString().equals("")) {
			if (recipientsView.requestFocus())
				recipientsView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
		}

		if (!contacts.isEmpty()) {
			ViewUtils.setVisibleOrGone(errorText, false);
			sending = true;

			// Each picked contact becomes one Recipient, in picker order.
			List<Recipient> recipients = new ArrayList<Recipient>(contacts.size());
			for (ContactItem contact : contacts) {
				recipients.add(TeamRoom.createContact(contact));
			}

			EventLogger logger = getSettings().getInvitation();
			long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
			try {
				String message = messageField.getText().toString();
				// Line breaks are removed from the subject, so "Q3\nplan" is sent as "Q3plan"; the
				// message keeps its line breaks.
				String subject = subjectField.getText().toString().replace("\n", "");

				logger.logWithArgs(traceId, 1000L, (byte) 50, (byte) 1, dirId, workspaceId, subject, message);

				getServiceHandle().getTeamRoomService()
					.sendTeamInvitations(getServiceHandle(), workspaceId, dirId, message, subject, recipients, null,
							traceId, new InvitationResultListener((SendInvitationFragment) getMainActivity().getTopFragment()));
			} finally {
				logger.log(traceId, 1000L, (byte) 50, (byte) 2);
				Telemetry.end(traceId);
			}

			// Called after sending is set, so the overlay appears and the inputs lock until the
			// listener reports back.
			updateSendState();
		} else {
			// With no recipients no request is made and sending stays false.
			errorText.setText(StringResources.StrErrNoRecipient);

			ViewUtils.setVisibleOrGone(errorText, true);
		}
	}

	@Override
	public void cancelSelection() {
		getHandler3().sendEmptyMessage(2100);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Page padding is recomputed from the new orientation, portrait or landscape.
		boolean startInPortraitMode = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
		PageLayoutHelper.applyPageWrapperPadding(getMainActivity(), pageLayout, startInPortraitMode);
	}

	@Override
	public boolean isStale() {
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
	public void onDestroyView() {
		// Only each contact's label is kept, and setupViews turns the labels back into contacts
		// through addFromText.
		String[] contacts = new String[recipientsView.getContacts().size()];
		Iterator<ContactItem> iterator = recipientsView.getContacts().iterator();
		int index = 0;
		while (iterator.hasNext()) {
			contacts[index] = iterator.next().getLabel();
			index++;
		}
		// Keep the chosen recipients so they can be restored in setupViews()
		setArguments(createArguments(workspaceId, dirId, dirName, contacts));
		if (recipientsView != null) {
			recipientsView.clearAll();
			recipientsView = null;
		}
		scrollContainer = null;
		pageLayout = null;
		grayOverlay = null;
		errorText = null;
		subjectField = null;
		messageField = null;
		// Hides the keyboard with the container's window token before both references are dropped.
		inputMethodManager.hideSoftInputFromWindow(containerView.getWindowToken(), 0);
		inputMethodManager = null;
		containerView = null;
		super.onDestroyView();
	}

	@Override
	public void w() {
		// Removes this screen's options menu and menu helper before the superclass runs.
		setHasOptionsMenu(false);
		getMainActivity().setMenuHelper((ActionHandler) null);
		super.w();
	}



	/**
	 * The weak reference lets the fragment be collected while a request is pending; every path
	 * checks for a null fragment, and reportError then falls back to the application singleton.
	 */
	private static class InvitationResultListener implements ResultListener {

		protected final WeakReference<SendInvitationFragment> fragmentRef;

		protected InvitationResultListener(SendInvitationFragment fragment) {
			fragmentRef = new WeakReference<SendInvitationFragment>(fragment);
		}

		@SuppressWarnings("incomplete-switch")
		@Override
		public void onResult(RequestEvent ev) {
			// Events with no kind, or a kind whose class is not exactly RequestType, are ignored.
			if (ev == null || ev.getRequestKind() == null
					|| ev.getRequestKind().getClass() != RequestType.class)
				return;

			// Errors from an invitation or from the team room info lookup are handled the same
			// way, and other request kinds fall through the switch untouched.
			if (ev.hasError()) {
				switch ((RequestType) ev.getRequestKind()) {
				case Invite:
					reportError(fragmentRef.get(), ErrorKind.Teamroom, ev.getError());
					finishOrRetry(false);
					break;
				case RequestTeamRoomInfo:
					reportError(fragmentRef.get(), ErrorKind.Teamroom, ev.getError());
					finishOrRetry(false);
					break;
				}
			} else {
				switch ((RequestType) ev.getRequestKind()) {
				case Invite:
					finishOrRetry(true);
					break;
				case RequestTeamRoomInfo:
					SendInvitationFragment f = fragmentRef.get();
					if (f != null) {
						f.getHandler3()
							.sendMessage(Message.obtain(f.getHandler3(), 4,
									ev.getPayload()));
					}
					break;
				}
			}
		}

		protected void reportError(SendInvitationFragment f, ErrorKind kind, Throwable error) {
			CmisClientApp app = (f != null ? f.getClientApp() : CmisClientApp.getInstance());
			if (error != null) {
				HttpException httpException = HttpException.findHttpException(error);
				// Status 2001 gives only a toast, which says the action is not possible offline
				// when the app is in offline mode and reports no connection otherwise.
				if (httpException != null
						&& httpException.getStatusCode() == 2001) {
					// Show toast, no error dialog/alert required here.
					app.showToast(null,
							app.getConfig().isOfflineMode()
									? StringResources.StrErrNotPossibleInOfflineMode
									: StringResources.StrErrNoInternetConnection,
							Toast.LENGTH_SHORT);
				} else if (!(httpException != null && httpException.isOfflineError())) {
					Alert alert = new Alert(kind, error);
					if (f != null) {
						f.getHandler3()
							.sendMessage(
									Message.obtain(f.getHandler3(), 2,
											alert.getMessage(f.getMainActivity())));
					} else {
						// With no fragment left, the alert is queued on the application and the
						// error dialog is requested.
						app.addPendingMessage(alert);
						app.showErrorDialog(true);
					}
				}
			} else {
				// A failure without a Throwable is reported as an internal error.
				Alert alert = new Alert(kind, StringResources.StrInternalError);
				if (f != null) {
					f.getHandler3()
						.sendMessage(
								Message.obtain(f.getHandler3(), 2,
										alert.getMessage(f.getMainActivity())));
				} else {
					app.addPendingMessage(alert);
					app.showErrorDialog(true);
				}
			}
		}

		/**
		 * On success message 2100 is posted; on failure, state changes only if a send was running,
		 * so a failed info lookup before sending leaves the inputs as they are.
		 */
		protected void finishOrRetry(boolean finish) {
			SendInvitationFragment f = fragmentRef.get();
			if (f != null) {
				if (finish)
					f.getHandler3().sendEmptyMessage(2100);
				else if (f.sending) {
					f.sending = false;
					f.getHandler3().sendEmptyMessage(1);
				}
			}
		}
	}
}
