package com.talrania.android.utils.ui.dialogs;

import android.a.a.a.m;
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
public class DialogBundleFragment extends m {

	protected boolean closed = false;
	protected DialogBundle dialogBundle = null;

	public DialogBundleFragment() {
		super();
		b(true);
	}

	/**
	 * If the superclass call throws, the fragment is still marked closed, and the bundle gets
	 * onDismiss with a null dialog so its dismiss handling runs.
	 */
	@Override
	public void a() {
		try {
			super.a();
		} catch (Throwable e) {
			closed = true;
			if (dialogBundle != null) {
				dialogBundle.onDismiss(null);
			}
		}
	}

	@Override
	public void a(Bundle savedInstanceState) {

		super.a(savedInstanceState);

		// Reads the same keys that e() writes. A missing flag means not closed.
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
	public Dialog c(Bundle savedInstanceState) {

		Dialog dialog = null;
		if (dialogBundle != null) {
			dialog = dialogBundle.getDialog(m());
			applyMessageFont(dialogBundle);
		}
		// With no bundle or no dialog, a LoadingDialog is returned and marked closed, so v() calls
		// a() on it.
		if (dialog == null) {
			closed = true;
			dialog = new LoadingDialog(m());
		}
		return dialog;
	}

	@Override
	public void e(Bundle outState) {

		if (outState == null) {
			outState = new Bundle();
		}
		// Ensures the saved state holds at least one entry before the superclass writes to it.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		super.e(outState);

		// Only a true flag is stored. a(Bundle) defaults to false, so the restored value is the
		// same.
		if (closed) {
			outState.putBoolean("DialogBundleFragmentClosed", closed);
		}
		if (dialogBundle != null) {
			outState.putSerializable("DialogBundleFragmentBundle", dialogBundle);
		}
	}

	@Override
	public void g(Bundle savedInstanceState) {

		super.g(savedInstanceState);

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
			a();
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
	public void t_() {
		try {
			super.t_();
		} catch (Exception e) {
			// ignored
		}
	}

	@Override
	public void v() {

		super.v();

		// restore the dialog manager from the hosting activity when it is missing
		if ((dialogBundle != null) && (dialogBundle.getManager() == null) && (this.m() instanceof HandlerActivity)) {
			dialogBundle.setManager(((HandlerActivity) this.m()).getDialogManager());
		}

		// apply the font family to the message text
		applyMessageFont(dialogBundle);

		// close a dialog that was marked as closed
		if (closed) {
			a();
		}
	}

	@Override
	public void w() {

		// Bundles that are not retainable are flagged before the superclass call, so the next v() calls a().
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
