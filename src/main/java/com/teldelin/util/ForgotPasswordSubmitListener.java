/*
 * On submit, an empty field or an address that fails Patterns.EMAIL_ADDRESS shows an error and
 * leaves the dialog open. A valid address sends the request and then dismisses the dialog.
 */
package com.teldelin.util;

import android.util.Patterns;
import android.view.View;

import com.teldelin.tabletsecurity.R;

class ForgotPasswordSubmitListener implements View.OnClickListener {


	final ForgotPasswordDialogListener outer;

	ForgotPasswordSubmitListener(ForgotPasswordDialogListener outer) {

		this.outer = outer;
	}
	@Override
	public void onClick(View view) {
		if (outer.emailField != null) {

			if(outer.emailField.getText().length() > 0)
			{
				if(Patterns.EMAIL_ADDRESS.matcher(outer.emailField.getText()).matches() == true)
				{

					AppLauncher.sendForgottenPasswordRequest(outer.activity, outer.dialog,outer.emailField.getText().toString());
					outer.dialog.dismiss();
				}
				else
				{
					outer.errorText.setText(R.string.regErrorEmail);
					outer.errorText.setVisibility(View.VISIBLE);
				}
			}
			else {
				outer.errorText.setText(R.string.please_enter_your_account_email_address);
				outer.errorText.setVisibility(View.VISIBLE);
			}
		}
	}
}
