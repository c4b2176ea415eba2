/*
 * Lists the device's contacts, lets the user pick one or many, and hands the picks back to the
 * caller as an activity result. onCreate reads options from intent extras and builds a
 * ContactAdapter. It then fills the adapter from a list passed in, or asks for the contacts
 * permission before loading. The adapter reports back through a Handler: message 1 when loading
 * ends, message 2 with a loaded bitmap for one row. Selections are copied into the contacts field,
 * which confirmSelection checks before packing the result.
 */
package com.talrania.android.utils.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.ActivityCallback;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.contacts.Contact;
import com.talrania.android.utils.contacts.ContactItem.ItemType;
import com.talrania.android.utils.contacts.ContactListAdapter;
import com.talrania.android.utils.ui.menu.ActionHandler;
import com.talrania.android.utils.ui.menu.DefaultActionHandler;
import com.talrania.android.utils.helper.ViewUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AndroidContactSelectorActivity extends ListActivity implements Handler.Callback,
		SearchView.OnQueryTextListener, ActivityCallback, ActivityActions {

	/**
	 * Request code that ties the requestPermissions calls to the matching branch in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION_READ_CONTACTS = 10;

	/**
	 * Turns adapter callbacks into Handler messages, so bitmaps and load state are applied on the
	 * thread that created the Handler in onCreate.
	 */
	private static class ContactAdapter extends ContactListAdapter {

		public ContactAdapter(AndroidContactSelectorActivity activity, boolean multiSelect, ItemType[] typesFilter,
				long[] selected, ItemType primaryInfo, String onlyEmail) {
			// The superclass takes the arguments in another order: typesFilter, primaryInfo and
			// onlyEmail come before the fixed true, multiSelect and selected.
			super(activity, null, null, typesFilter, primaryInfo, onlyEmail, true, multiSelect, selected);
		}

		@Override
		protected void onBitmapLoaded(long id, Bitmap bitmap, ViewHolder holder) {
			Handler handler = getActivity().getHandler();
			// The contact id goes in arg1 as an int and the bitmap in obj; case 2 of handleMessage
			// maps the id back to a list position.
			handler.sendMessage(Message.obtain(handler, 2, (int) id, 0, bitmap));
		}

		protected void handleItemClick(ListView l, View v, int position, long id) {
			// The activity recounts selections only when toggleSelection returns true.
			if (toggleSelection(v, position)) {
				getActivity().updateContactList();
			}
		}

		@Override
		protected void markLoaded() {
			super.markLoaded();
			// Message 1 makes the activity swap the progress bar for the list once loading has
			// finished.
			getActivity().getHandler().sendEmptyMessage(1);
		}

		protected AndroidContactSelectorActivity getActivity() {
			return (AndroidContactSelectorActivity) context;
		}

	}

	/**
	 * Latest copy of the selected contacts. It stays null until updateViewState or
	 * updateContactList runs, and confirmSelection treats null like an empty list.
	 */
	ArrayList<Contact> contacts;

	boolean multiSelect = true;
	/**
	 * MessageFormat pattern whose {0} is filled with the selection count. messageView is only kept
	 * when this is non-null, so the format calls never see a null pattern.
	 */
	private String message;
	private TextView messageView;
	private ProgressBar progressBar;
	private ContactAdapter adapter;
	private ActionHandler optionsMenuController = null;
	private Handler handler;

	private View getVisibleItemView(int position) {

		ListView listView = getListView();

		// Converts an adapter position into a child index among the rows on screen. For example,
		// with first visible position 5, one header and position 7, the index is 7 - (5 - 1) = 3.
		// Rows that are off screen give null.
		int index = position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
		return (index < 0 || index >= listView.getChildCount()) ? null : listView.getChildAt(index);
	}

	private void requestContactsPermission() {

		int access = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
		if (access == PackageManager.PERMISSION_GRANTED) {
			try {
				// When the permission is already held, resetting the filter starts the load. If
				// that throws, the activity closes.
				adapter.resetFilter();
				return;
			} catch (Exception e) {
				finish();
			}
		} else if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
			showConfirmDialog(getString(ResourceIds.StringRes.StrPermissionReadContactsHint),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					android.support.v4.app.ActivityCompat.requestPermissions(AndroidContactSelectorActivity.this,
							new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_PERMISSION_READ_CONTACTS);
				}
			});
		} else {
			android.support.v4.app.ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_PERMISSION_READ_CONTACTS);
		}

	}

	private BaseApplication getAppContext() {
		return BaseApplication.getInstance();
	}

	@Override
	public int getCancelLabel() {
		return ResourceIds.StringRes.StrCancel;
	}

	public ActionHandler getOptionsMenuController() {
		return optionsMenuController;
	}

	@Override
	public int getUploadLabel() {
		return ResourceIds.StringRes.StrChoose;
	}

	@Override
	public boolean hasConfirmAction() {
		return true;
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case 1:
				updateViewState();
				return true;
			case 2:
				// Bitmaps for contacts whose id no longer maps to a position (negative result) are
				// dropped.
				int position = adapter.positionOfId(message.arg1);
				if (position >= 0) {
					adapter.applyBitmap(getVisibleItemView(position), (Bitmap) message.obj);
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onShake(int fileId) {
		getAppContext().onActivityCount(this, fileId);
	}

	@Override
	public void confirmSelection() {
		// This checks the copied snapshot, so a selection that no list update has recorded yet
		// still counts as none chosen.
		if (contacts == null || contacts.isEmpty()) {
			getAppContext().showToast(null, ResourceIds.StringRes.StrChooseContact, Toast.LENGTH_SHORT);
			return;
		}

		ArrayList<Contact> selectedContacts = adapter.getSelectedItems();
		if (selectedContacts.isEmpty()) {
			// Confirming with nothing selected still closes the activity, but reports it as
			// cancelled.
			setResult(RESULT_CANCELED);
		} else {
			Intent intent = new Intent();
			// The extra carries every selected contact, while the data URI names only the first
			// one. For example, id 42 gives ContactsContract.Contacts.CONTENT_URI with /42
			// appended.
			intent.putExtra("FileDialogActivityResult", selectedContacts);
			Uri dataUri = ContentUris
					.withAppendedId(ContactsContract.Contacts.CONTENT_URI, selectedContacts.get(0).getId());
			intent.setData(dataUri);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onFileChanged(Uri uri) {
		getAppContext().handleActivityUri(this, uri);
	}

	@Override
	public void cancelSelection() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The application's theme is applied before the platform setup runs.
		getAppContext().applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.contact_selector);

		// The Handler must exist before the adapter is built, because the adapter's callbacks
		// fetch it through getHandler.
		setHandler(new Handler(this));

		Serializable initialName = null;
		ItemType[] typesFilter = null;
		ItemType primaryInfo = ItemType.Phone;
		long[] selected = null;
		String onlyEmail = null;
		String title = null;
		Intent intent = getIntent();
		if (intent != null) {
			multiSelect = intent.getBooleanExtra("AndroidContactSelectorActivityMultiSelect", multiSelect);
			if (intent.hasExtra("AndroidContactSelectorActivityTypes")) {
				// The types arrive as an Object[] and are copied one by one into an ItemType[]. An
				// element of any other type makes the cast throw.
				Object[] values = (Object[]) intent.getSerializableExtra("AndroidContactSelectorActivityTypes");
				typesFilter = new ItemType[values.length];
				for (int i = 0; i < values.length; i++) {
					typesFilter[i] = (ItemType) values[i];
				}
			}
			if (intent.hasExtra("AndroidContactSelectorActivitySelected")) {
				selected = (long[]) intent.getSerializableExtra("AndroidContactSelectorActivitySelected");
			}
			if (intent.hasExtra("AndroidContactSelectorActivityInfoType")) {
				primaryInfo = (ItemType) intent
						.getSerializableExtra("AndroidContactSelectorActivityInfoType");
			}
			// Title and message each fall back to the standard EXTRA_TITLE and EXTRA_TEXT extras.
			title = intent.getStringExtra("AndroidContactSelectorActivityTitle");
			if (title == null) {
				title = intent.getStringExtra("android.intent.extra.TITLE");
			}
			message = intent.getStringExtra("AndroidContactSelectorActivityMessage");
			if (message == null) {
				message = intent.getStringExtra(Intent.EXTRA_TEXT);
			}
			onlyEmail = intent.getStringExtra("AndroidContactSelectorActivityFilter");
			initialName = intent.getSerializableExtra("AndroidContactSelectorActivityList");
		}

		messageView = (TextView) this.findViewById(ResourceIds.IdRes.tv_text);
		if (messageView != null) {
			if (message != null) {
				// Starts the counter text at zero before anything is selected.
				messageView.setText(MessageFormat.format(message, "0"));
			} else {
				ViewUtils.setVisibleOrGone(messageView, false);
				// Clearing the field makes later count updates skip the hidden view.
				messageView = null;
			}
		}
		showMessageResource(getAppContext().getApplicationInfo().logo);
		if (title != null) {
			showMessage(title);
		} else {
			showFailureResource(ResourceIds.StringRes.StrContacts);
		}
		progressBar = (ProgressBar) this.findViewById(ResourceIds.IdRes.pb_loading);

		adapter = new ContactAdapter(this, multiSelect, typesFilter, selected, primaryInfo, onlyEmail);
		getListView().setAdapter(adapter);
		// The list stays hidden until updateViewState, run from onResume or message 1, finds that
		// the adapter is no longer loading.
		ViewUtils.setVisibleOrGone(getListView(), false);

		if (initialName != null && initialName instanceof List<?>) {
			// A list passed in the intent replaces the contacts query, so no permission is
			// requested in that case.
			adapter.setAllItems((List<Contact>) initialName);
		} else {
			requestContactsPermission();
		}

		setOptionsMenuController(new DefaultActionHandler(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(ResourceIds.MenuRes.contact_selector_actions, menu);
		SearchView searchView = (SearchView) menu.findItem(ResourceIds.IdRes.action_search).getActionView();
		searchView.setOnQueryTextListener(this);
		// In single-select mode this returns false, so the options menu is not shown.
		return (getOptionsMenuController() != null && multiSelect)
				? getOptionsMenuController().onCreateOptionsMenu(menu) : false;
	}

	@Override
	protected void onDestroy() {

		adapter.clearCache();
		setOptionsMenuController((ActionHandler) null);

		// After this, getHandler returns null for any adapter callback that arrives late.
		setHandler((Handler) null);

		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		adapter.handleItemClick(listView, view, position, id);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The controller gets the first chance at the item. The superclass handles it only when
		// the controller is missing or returns false.
		return (getOptionsMenuController() != null ? getOptionsMenuController().onOptionsItemSelected(item) : false)
				? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		getAppContext().dismissAllDialogs();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return getOptionsMenuController() != null ? getOptionsMenuController().onPrepareOptionsMenu(menu) : false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (StringUtils.isNullOrEmpty(newText)) {
			// Blank text clears the filter by passing null instead of an empty string.
			adapter.applyFilter((String) null);
		} else {
			adapter.applyFilter(newText);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (StringUtils.isNullOrEmpty(query)) {
			adapter.applyFilter((String) null);
		} else {
			adapter.applyFilter(query);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_READ_CONTACTS: {
				// An empty result array, as after an interrupted request, is handled like a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						adapter.resetFilter();
					} catch (Exception e) {
						finish();
					}
				} else {
					// Combines the failure text and the hint into one long toast, then closes the
					// selector.
					String message = MessageFormat.format("{0} {1}",
							getString(ResourceIds.StringRes.StrPermissionReadContactsFailed),
							getString(ResourceIds.StringRes.StrPermissionReadContactsHint));
					getAppContext().showToast(message, 0, Toast.LENGTH_LONG);
					finish();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Brings the list and progress bar in line with the adapter's loading state whenever the
		// activity returns to the foreground.
		updateViewState();

		getAppContext().attachCallback(this);

	}

	protected void setHandler(Handler handler) {
		this.handler = handler;
	}

	protected void setOptionsMenuController(ActionHandler controller) {

		// The current controller is released before being replaced. Passing null when no
		// controller is set does nothing, and onDestroy passing null releases the controller and
		// clears the field.
		if (getOptionsMenuController() != null) {
			getOptionsMenuController().release();
		} else {
			if (controller == null) {
				return;
			}
		}

		optionsMenuController = controller;
	}

	public void showFailureResource(int titleId) {
		ActionBarUtils.setTitleRes(this, titleId);
	}

	public void showMessage(CharSequence title) {
		ActionBarUtils.setTitle(this, title);
	}

	public void showMessageResource(int iconId) {
		ActionBarUtils.setIcon(this, iconId);
	}

	protected Handler getHandler() {
		return handler;
	}

	/**
	 * The negative button closes the activity, so turning down the explanation ends the selection.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(ResourceIds.StringRes.StrOK, listener)
				.setNegativeButton(ResourceIds.StringRes.StrCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.create();
		dialog.show();
	}

	/**
	 * Runs after each selection change. It refreshes the counter text, and in single-select mode
	 * it confirms as soon as one contact is chosen.
	 */
	protected void updateContactList() {
		contacts = adapter.getSelectedItems();
		if (messageView != null) {
			messageView.setText(MessageFormat.format(message, String.valueOf(contacts.size())));
		}
		if (!adapter.isMultiSelect() && !contacts.isEmpty()) {
			confirmSelection();
		}
	}

	protected void updateViewState() {
		// Shows either the list or the progress bar. Visible rows are refreshed only once loading
		// is done, and the selection count is always recomputed.
		boolean loading = adapter.isLoading();
		ViewUtils.setVisibleOrGone(getListView(), !loading);
		ViewUtils.setVisibleOrGone(progressBar, loading);
		if (!loading) {
			adapter.refreshVisibleItems();
		}
		contacts = adapter.getSelectedItems();
		if (messageView != null) {
			messageView.setText(MessageFormat.format(message, String.valueOf(contacts.size())));
		}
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
}
