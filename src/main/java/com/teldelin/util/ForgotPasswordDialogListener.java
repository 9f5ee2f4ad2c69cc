/*
 * Wires the forgot-password dialog's buttons once the dialog is shown. It holds the dialog, email
 * field, error view and activity that ForgotPasswordSubmitListener reads through its outer
 * reference.
 */
package com.teldelin.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

final class ForgotPasswordDialogListener implements DialogInterface.OnShowListener {
	final Activity activity;
	final AlertDialog dialog;
	final EditText emailField;
	final TextView errorText;

	ForgotPasswordDialogListener(AlertDialog dialog, EditText emailField, Activity activity, TextView errorText) {
		this.dialog = dialog;
		this.emailField = emailField;
		this.activity = activity;
		this.errorText = errorText;
	}

	@Override
	public void onShow(DialogInterface d) {
		// A listener set directly on the button replaces the dialog's automatic dismiss, so the
		// dialog closes only when the submit listener dismisses it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			.setOnClickListener(new ForgotPasswordSubmitListener(this));
		Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		neutralButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
