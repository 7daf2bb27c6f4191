/*
 * Builds a two-button alert dialog fragment whose title, message, button labels and gravity are
 * kept in the fragment arguments, while the click listeners are kept in plain fields. The static
 * factories add defaults in layers: the OK/Cancel variant looks up the labels, the labeled variant
 * fixes center gravity, and both end in newInstance. onCreate closes a fragment that lost
 * listeners it was built with. onCreateDialog reads the arguments to build the AlertDialog, and
 * moves the window only for non-center gravity.
 */
package com.calmevo.orderahead.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppServices;

public class ConfirmDialogFragment extends DialogFragment {
	private DialogInterface.OnClickListener acceptListener;
	private DialogInterface.OnClickListener cancelListener;

	public static ConfirmDialogFragment newInstance(String title, String message,
			DialogInterface.OnClickListener acceptAction, DialogInterface.OnClickListener cancelAction, String acceptLabel, String cancelLabel, int gravity) {
		ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
		final Bundle arguments = new Bundle();
		arguments.putString("dialog_title", title);
		arguments.putString("dialog_message", message);
		arguments.putString("dialog_accept", acceptLabel);
		arguments.putString("dialog_cancel", cancelLabel);
		arguments.putInt("dialog_gravity", gravity);
		// Records whether any listener was given, so onCreate can tell a dialog built without
		// actions from one that lost them.
		arguments.putBoolean("dialog_listeners", acceptAction != null || cancelAction != null);
		// The listeners live only in fields, so a fragment re-created from its arguments comes
		// back without them; onCreate then closes it.
		dialogFragment.acceptListener = acceptAction;
		dialogFragment.cancelListener = cancelAction;
		dialogFragment.setArguments(arguments);
		
		return dialogFragment;
	}

	public static ConfirmDialogFragment newInstanceWithLabels(String title, String message,
			DialogInterface.OnClickListener acceptAction, DialogInterface.OnClickListener cancelAction, String acceptLabel, String cancelLabel) {
		return newInstance(title, message, acceptAction, cancelAction, acceptLabel, cancelLabel, Gravity.CENTER);
	}
	
	public static ConfirmDialogFragment newOkCancelInstance(String title, String message,
			DialogInterface.OnClickListener acceptAction, DialogInterface.OnClickListener cancelAction) {
		
		// Labels come from string resources through AppServices rather than from the caller.
		final String ok = AppServices.getStringById(R.string.okay);
		final String cancel = AppServices.getStringById(R.string.cancel);
		
		return newInstanceWithLabels(title, message, acceptAction, cancelAction, ok, cancel);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Closes only when listeners were supplied at first and both are now null; a dialog built
		// with no listeners at all is shown as usual.
		if (acceptListener == null && cancelListener == null && getArguments().getBoolean("dialog_listeners"))
			dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setInverseBackgroundForced(true);
		builder.setTitle(arguments.getString("dialog_title"))
				.setMessage(arguments.getString("dialog_message"))
				.setPositiveButton(arguments.getString("dialog_accept"), acceptListener)
				.setNegativeButton(arguments.getString("dialog_cancel"), cancelListener);
		final AlertDialog alertDialog = builder.create();
		int gravity = arguments.getInt("dialog_gravity");
		// Center gravity leaves the window as built; any other value goes through applyGravity,
		// which also puts the window in soft-keyboard resize mode.
		if (gravity != Gravity.CENTER)
			DialogUtils.applyGravity(alertDialog, gravity);

		return alertDialog;
	}

}
