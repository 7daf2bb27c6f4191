/*
 * Shows an alert with a title, a message and one accept button whose clicks go to the listener
 * passed to newInstance. All of the text travels in the arguments Bundle. The dialog_listener flag
 * records whether a listener was given, which lets onCreate tell a copy that lost its listener
 * from one that never had one.
 */
package com.calmevo.orderahead.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The listener is held in a field, not in the arguments Bundle, so it is lost if the fragment is
 * recreated; such a copy closes itself in onCreate.
 */
public class ConfirmDialogFragment2 extends DialogFragment {

	private DialogInterface.OnClickListener clickListener;

	public static ConfirmDialogFragment2 newInstance(String dialogTitle, String dialogMessage, String acceptButton, DialogInterface.OnClickListener clickListener) {
		ConfirmDialogFragment2 frag = new ConfirmDialogFragment2();
		Bundle args = new Bundle();
		frag.clickListener = clickListener;
		args.putString("dialog_title", dialogTitle);
		args.putString("dialog_message", dialogMessage);
		args.putString("dialog_accept", acceptButton);
		args.putBoolean("dialog_listener", clickListener != null);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A copy created without any listener stays open; only a copy that had a listener and lost
		// it closes.
		if (clickListener == null && getArguments().getBoolean("dialog_listener"))
			dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("dialog_title");
		String message = getArguments().getString("dialog_message");
		String acceptButton = getArguments().getString("dialog_accept");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(acceptButton, clickListener);
		builder.setInverseBackgroundForced(true);
		return builder.create();
	}
}
