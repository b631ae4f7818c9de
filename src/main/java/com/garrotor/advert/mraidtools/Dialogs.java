package com.garrotor.advert.mraidtools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Simple dialogs shown on behalf of an ad.
 */
public class Dialogs {

	/**
	 * Gets exactly one answer from a confirmation dialog.
	 */
	public interface ConfirmationDialogListener {
		public void onConfirmed();
		public void onCancel();
	}

	/**
	 * Asks a yes/no question. The negative button and dismissing the dialog (back key) both count
	 * as cancel; the listener hears exactly one answer.
	 *
	 * @param context Activity context the dialog is shown in
	 */
	public static void showConfirmationDialog(Context context, final ConfirmationDialogListener listener,
			String text, String positiveButton, String negativeButton) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(text);
		builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfirmed();
			}
		});
		builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel();
			}
		});
		// The back key calls neither button listener, so that dismissal is reported here as a
		// cancel.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
		// Creates and shows the dialog at once, so the context must be able to host a window.
		builder.show();
	}
}
