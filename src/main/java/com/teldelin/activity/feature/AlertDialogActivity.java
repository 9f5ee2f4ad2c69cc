package com.teldelin.activity.feature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;

/**
 * Shows the "message" extra of the starting intent in a full-screen alert
 * dialog and finishes once it is dismissed.
 */
public class AlertDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.alertdialog);
		// Only the "Mobily" channel gets the custom title font; others keep the layout's font.
		if (getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")) {
			FontUtils.applyPartnerFont(this, (TextView) findViewById(R.id.adminLoginAppTitle));
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.app_name));
		// If the intent carries no "message" extra, getStringExtra returns null and the dialog
		// shows no body text.
		alertDialog.setMessage(this.getIntent().getStringExtra("message"));
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The OK button finishes the activity; cancelling the dialog does too.
				finish();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog.show();
	}
}
