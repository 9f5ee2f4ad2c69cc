/*
 * Popup that shows a fixed title and message plus the stored email address and admin phone
 * numbers, and closes when the cancel button is pressed. onCreate looks up the views once.
 * onResume refills them each time the activity comes to the foreground, so preference changes made
 * while it was hidden show on return.
 */
package com.teldelin.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

/**
 * Shows the location notification popup with the stored email address and
 * admin phones.
 */
public class LocationNotificationActivity extends Activity {

	private Button cancelButton;
	private TextView emailAddress;
	private TextView phoneNumber;
	private TextView heading;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_notification);
		cancelButton = (Button) findViewById(R.id.buttonConformationCancel);
		heading = (TextView) findViewById(R.id.heading1);
		message = (TextView) findViewById(R.id.message1);
		emailAddress = (TextView) findViewById(R.id.emailAddress);
		phoneNumber = (TextView) findViewById(R.id.phoneNumber);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocationNotificationActivity.this.finish();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		heading.setText(R.string.locationNotificationTitle);
		message.setText(R.string.locationUpdateDetails);
		SharedPreferences preferences = getSharedPreferences("monitor", 0);

		// A missing key shows as empty text. The email is read from the "monitor" file, while the
		// phones come from the separate "adminphones" file.
		emailAddress.setText(preferences.getString("email", ""));

		SharedPreferences adminPhones = getSharedPreferences("adminphones", Activity.MODE_PRIVATE);

		phoneNumber.setText(adminPhones.getString("adminPhones", ""));
	}
}
