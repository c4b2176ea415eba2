package com.talrania.android.utils.ui.dialogs;

import android.support.v4.app.DialogFragment;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.ui.activities.dialog.HandlerActivity;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.LoadingDialog;

/**
 * Fragment that shows the dialog held by a serializable DialogBundle. It keeps a closed flag, and
 * both the flag and the bundle survive saving and restoring state.
 */
public class DialogBundleFragment extends DialogFragment {

	protected boolean closed = false;
	protected DialogBundle dialogBundle = null;

	public DialogBundleFragment() {
		super();
		setRetainInstance(true);
	}

	/**
	 * If the superclass call throws, the fragment is still marked closed, and the bundle gets
	 * onDismiss with a null dialog so its dismiss handling runs.
	 */
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Throwable e) {
			closed = true;
			if (dialogBundle != null) {
				dialogBundle.onDismiss(null);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Reads the same keys that onSaveInstanceState writes. A missing flag means not closed.
		if (savedInstanceState != null) {
			closed = savedInstanceState.getBoolean("DialogBundleFragmentClosed", false);
			dialogBundle = (DialogBundle) savedInstanceState.getSerializable("DialogBundleFragmentBundle");
		}
	}

	public void applyMessageFont(DialogBundle dialogBundle) {
		// Only applies the font on JELLY_BEAN and later, and only when the bundle yields a dialog
		// whose message view is a TextView.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (dialogBundle != null)
				&& (dialogBundle.getDialog(x_()) != null)) {
			View view = dialogBundle.getDialog(x_()).findViewById(android.R.id.message);
			if (view instanceof TextView) {
				Typeface face = Typeface.create(x_().getString(ResourceIds.StringRes.StrFontFamily), Typeface.NORMAL);
				((TextView) view).setTypeface(face);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = null;
		if (dialogBundle != null) {
			dialog = dialogBundle.getDialog(getActivity());
			applyMessageFont(dialogBundle);
		}
		// With no bundle or no dialog, a LoadingDialog is returned and marked closed, so v() calls
		// dismiss() on it.
		if (dialog == null) {
			closed = true;
			dialog = new LoadingDialog(getActivity());
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (outState == null) {
			outState = new Bundle();
		}
		// Ensures the saved state holds at least one entry before the superclass writes to it.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		super.onSaveInstanceState(outState);

		// Only a true flag is stored. onCreate(Bundle) defaults to false, so the restored value is the
		// same.
		if (closed) {
			outState.putBoolean("DialogBundleFragmentClosed", closed);
		}
		if (dialogBundle != null) {
			outState.putSerializable("DialogBundleFragmentBundle", dialogBundle);
		}
	}

	@Override
	public void setArguments(Bundle savedInstanceState) {

		super.setArguments(savedInstanceState);

		DialogBundle savedDialogBundle = (savedInstanceState == null) ? null
				: (DialogBundle) savedInstanceState.getSerializable("DialogBundleFragmentBundle");
		if (savedDialogBundle != null) {
			dialogBundle = savedDialogBundle;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		if (dialogBundle != null) {
			dialogBundle.onCancel(dialog);
		} else {
			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);

		if (dialogBundle != null) {
			dialogBundle.onDismiss(dialog);
		}
	}

	@Override
	public void onDetach() {
		try {
			super.onDetach();
		} catch (Exception e) {
			// ignored
		}
	}

	@Override
	public void v() {

		super.v();

		// restore the dialog manager from the hosting activity when it is missing
		if ((dialogBundle != null) && (dialogBundle.getManager() == null) && (this.getActivity() instanceof HandlerActivity)) {
			dialogBundle.setManager(((HandlerActivity) this.getActivity()).getDialogManager());
		}

		// apply the font family to the message text
		applyMessageFont(dialogBundle);

		// close a dialog that was marked as closed
		if (closed) {
			dismiss();
		}
	}

	@Override
	public void w() {

		// Bundles that are not retainable are flagged before the superclass call, so the next v() calls dismiss().
		if ((dialogBundle != null) && !dialogBundle.isRetainable()) {
			closed = true;
		}

		super.w();
	}

	public static Bundle createArguments(DialogBundle dialogBundle) {
		Bundle args = new Bundle();
		args.putSerializable("DialogBundleFragmentBundle", dialogBundle);
		return args;
	}

}
