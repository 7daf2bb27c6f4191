/*
 * Static helpers that build Android dialogs and show them, either as fragments or as plain
 * AlertDialogs. The message, confirm and two-button variants go through the ConfirmDialogFragment
 * or ConfirmDialogFragment2 factories and then showFragment. showFragment commits the fragment
 * through AppUtils.runIfAlive with the dialog's activity. Window helpers change the gravity, width
 * and background of an existing Dialog. showInputDialog and openDatePicker inflate a layout into
 * an AlertDialog and pass the entered values to a listener when the positive button is pressed.
 */
package com.calmevo.orderahead.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.Announcement;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.views.AnnouncementDialog;
import com.calmevo.orderahead.views.DateTimeView;
import com.calmevo.orderahead.views.DeliveryAddressDialog;

import java.util.Calendar;

public class DialogUtils {

	public interface InputConfirmListener {
		/**
		 * The fields come in the same order as the ids given to showInputDialog.
		 */
		void onInputConfirmed(EditText[] editText, DialogInterface dialog, int which);
	}

	public static void showMessageWithListener(final FragmentManager manager, String title, String message, String dismissLabel, OnClickListener listener) {
		// ConfirmDialogFragment2 takes a single label and listener, unlike the two-button
		// ConfirmDialogFragment.
		final DialogFragment dialog = ConfirmDialogFragment2.newInstance(title, message, dismissLabel, listener);
		showFragment(manager, dialog);
	}
	
	public static void showMessage(final FragmentManager manager, String title, String message, String dismissLabel) {
		showMessageWithListener(manager, title, message, dismissLabel, null);
	}

	public static void showConfirm(final FragmentManager manager, final String title, final String message, final DialogInterface.OnClickListener acceptAction) {
		// Only an accept action is given; that alone marks the fragment as having listeners, so it
		// is closed if re-created without them.
		DialogUtils.showTwoButtonDialog(manager, title, message, acceptAction, null);
	}

	public static void showDialog(final FragmentManager manager, String title, String message, OnClickListener acceptAction,
			OnClickListener cancelAction, String acceptLabel, String cancelLabel) {
		// Gravity is fixed to center here; showDialogWithGravity places the dialog elsewhere.
		final DialogFragment dialog = ConfirmDialogFragment.newInstanceWithLabels(title, message, acceptAction, cancelAction, acceptLabel, cancelLabel);
		showFragment(manager, dialog);
	}
	
	public static void showDialogWithGravity(final FragmentManager manager, String title, String message, OnClickListener acceptAction,
	OnClickListener cancelAction, String acceptLabel, String cancelLabel, int gravity) {
		final DialogFragment dialog = ConfirmDialogFragment.newInstance(title, message, acceptAction, cancelAction, acceptLabel, cancelLabel, gravity);
		showFragment(manager, dialog);
	}

	public static void showTwoButtonDialog(final FragmentManager manager, final String title, final String message,
			final DialogInterface.OnClickListener acceptAction, final DialogInterface.OnClickListener cancelAction) {
		DialogFragment dialog = ConfirmDialogFragment.newOkCancelInstance(title, message, acceptAction, cancelAction);
		showFragment(manager, dialog);
	}
	
	public static DeliveryAddressDialog showAddressSearch(final FragmentManager manager, DeliveryAddressDialog.DeliveryAddressListener listener) {
		// Starts with an empty prefill and leaves type-ahead on.
		return showAddressSearchWithOptions(manager, listener,
				AppServices.getStringById(R.string.address_search_dialog_title),
				AppServices.getStringById(R.string.address_search_dialog_positive),
				AppServices.getStringById(R.string.close), "", false);
	}

	public static DeliveryAddressDialog showAddressSearchWithOptions(final FragmentManager manager,
			DeliveryAddressDialog.DeliveryAddressListener listener, String title, String positiveBtnLabel, String negativeBtnLabel, String prefill, boolean suppressTypeAhead) {
		DeliveryAddressDialog dialog = DeliveryAddressDialog.newInstance(listener, title, positiveBtnLabel, negativeBtnLabel, prefill, suppressTypeAhead);
		showFragment(manager, dialog);
		return dialog;
	}
	
	public static AnnouncementDialog showOrderSummary(final FragmentManager manager, Announcement announcement) {
		AnnouncementDialog dialog = AnnouncementDialog.newInstance(announcement);
		showFragment(manager, dialog);
		return dialog;	
	}
	
	private static void commitFragment(final FragmentManager manager, final DialogFragment dialog) {
		try {
			// Every dialog shown here uses the tag "fragment_dialog"; commit throws
			// IllegalStateException once the activity has saved its state, and that is caught so
			// the dialog just does not appear.
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(dialog, "fragment_dialog");
			transaction.commit();
		} catch (IllegalArgumentException | IllegalStateException e) {
			// failures to commit are ignored
		}
	}

	public static void showFragment(final FragmentManager manager, final DialogFragment dialog) {
		// The dialog's own activity is passed to runIfAlive, which decides whether commitFragment
		// runs.
		AppUtils.runIfAlive(dialog.getActivity(), new Runnable() {
			@Override
			public void run() {
				commitFragment(manager, dialog);
			}
		});
	}

	public static void showAtTop(Dialog dialog) {
		applyGravity(dialog, Gravity.TOP);
	}
	
	public static void applyGravity(Dialog dialog, int gravity) {
		// Resize mode lets the window shrink when the soft keyboard opens; the new gravity takes
		// effect only once the changed attributes are passed back through setAttributes.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = gravity;
		window.setAttributes(wlp);
	}



	public static void showFullWidth(Dialog dialog) {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copies the current attributes so that only the width and height change.
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// The attributes are applied after show(), because showing the dialog sets up its window
		// layout, which would otherwise replace the full width.
		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}

	public static void clearBackground(Dialog dialog) {
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public static void showInputDialog(Context context, int inputViewLayoutId, int[] inputFieldIds, String[] fieldValues,
		int titleId, int confirmTextId, int cancelTextId, final InputConfirmListener listener) {
		LayoutInflater factory = LayoutInflater.from(context);
		View dialogView = factory.inflate(inputViewLayoutId, null, false);

		// Holds one EditText per id, in order; fieldValues, when given, must be at least as long
		// as inputFieldIds, and null entries leave a field empty. An empty id array fails later,
		// when the last field is looked up for the focus task.
		final EditText[] editText = new EditText[inputFieldIds.length];
		
		for(int i=0; i < inputFieldIds.length; i++) {
			editText[i] = (EditText) ButterKnife.findById(dialogView, inputFieldIds[i]);
			if(fieldValues != null && fieldValues[i] != null)
				editText[i].setText(fieldValues[i]);
		}
		
		// Built and shown in one chain; showFullWidth then shows it again and stretches its
		// window.
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(titleId).setView(dialogView)
				.setNegativeButton(cancelTextId, null)
				.setPositiveButton(confirmTextId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Hands over the EditText views themselves, so the listener reads their
						// text as it is when the button is pressed.
						listener.onInputConfirmed(editText, dialog, which);

					}
				}).show();

		showFullWidth(dialog);
		
		// move focus to the inputs shortly after the dialog is shown
		editText[editText.length-1].postDelayed(new Runnable() {
			@Override
			public void run() {
				ViewUtils.focusFirstEmpty(editText);
			}
		},100);		
	}

	public interface DateSelectedListener {
		void onDateSelected(Calendar calendar, boolean openNow);
	}

	public static void openDatePicker(Context context, Calendar initialTime, Bag cartContext, Boolean openNow, final DateSelectedListener listener) {
		LayoutInflater factory = LayoutInflater.from(context);
		final DateTimeView picker = (DateTimeView) factory.inflate(R.layout.custom_date_time_picker, null, false);
		// A cart context takes precedence; initialTime is used only when cartContext is null.
		if(cartContext != null) picker.setCartContext(cartContext);
		else if(initialTime != null)
			picker.setTime(initialTime);
		
		// A null openNow leaves the picker's own setting as it is.
		if(openNow != null)
			picker.setOpenNow(openNow);
		
		new AlertDialog.Builder(context)
		.setTitle(R.string.date_picker_dialog_title)
		.setView(picker)
		.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Time and open-now are read from the picker when Select is pressed, not when the
				// dialog opens.
				Calendar selected = picker.getTime();
				listener.onDateSelected(selected, picker.getOpenNow());				
			}
		})
		.setNegativeButton(R.string.cancel, null).show();
	}

	public static Dialog dismissSafely(final Dialog dialog) {
		// Null or hidden dialogs are returned untouched; otherwise the dismiss runs through
		// runIfAlive with the owner activity, and the IllegalArgumentException that dismiss throws
		// when the window is no longer attached is ignored.
		if(dialog != null && dialog.isShowing()) {
			AppUtils.runIfAlive(dialog.getOwnerActivity(), new Runnable() {
				@Override
				public void run() {
					try {
						dialog.dismiss();	
					} catch(IllegalArgumentException e) {
						// ignored
					}					
				}
			});
			
		}
		return dialog;
	}

}
