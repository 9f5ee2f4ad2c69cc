/*
 * Shows a dimmed pop-up whose title and message come from the "title" and "message" intent extras.
 * Pressing OK records "YES" under user.info.registration_popup in the "user.info" preferences and
 * closes it, while back closes it without recording anything.
 */
package com.teldelin.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

public class RegistrationPopUp extends Activity {
    private TextView titleView;
    private TextView messageView;
    private Button okButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getAttributes().dimAmount = 0.5f;       // dim whatever is behind the activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.registration_popup);

        titleView = (TextView)findViewById(R.id.title);
        messageView = (TextView)findViewById(R.id.text);
        okButton = (Button) findViewById(R.id.button_ok);

        // Absent extras raise a NullPointerException that is swallowed, leaving the layout's own
        // title; an empty string keeps it as well.
        try {
            String aTitle = getIntent().getExtras().getString("title");

            if (aTitle.length() > 0) {
                titleView.setText(aTitle);
            }

        } catch (Exception e) {

        }

        try {
            // The body is read from the "message" extra, so a caller passing "text" leaves the
            // layout's default.
            String aText = getIntent().getExtras().getString("message");

            if (aText.length() > 0) {
                messageView.setText(aText);
            }

        } catch (Exception e) {

        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences pref = getApplicationContext().getSharedPreferences("user.info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Only the OK button writes this marker; commit stores it synchronously before the
                // pop-up closes.
                editor.putString("user.info.registration_popup", "YES");
                editor.commit();
                // The qualified this is needed because a bare this inside the listener refers to
                // the anonymous listener, not the activity.
                RegistrationPopUp.this.finish();
            }
        });



    }



}
