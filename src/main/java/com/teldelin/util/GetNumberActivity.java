/*
 * Shows a blurred, dimmed prompt for a phone number, with an optional title and text taken from
 * intent extras. The Done key or the enter button passes the entry to savePhoneNumber. A rejected
 * entry turns the text view into a red error and keeps the screen open; an accepted one is stored
 * in the "user.info" preferences and the screen closes.
 */
package com.teldelin.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

public class GetNumberActivity extends Activity {
    private TextView titleView;
    private TextView textView;
    private EditText userEntry;
    private Button enterButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        getWindow().getAttributes().dimAmount = 0.5f;       // dim whatever is behind the activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.activity_get_number);

        titleView = (TextView)findViewById(R.id.title);
        textView = (TextView)findViewById(R.id.text);
        userEntry = (EditText) findViewById(R.id.userEntry);
        enterButton = (Button) findViewById(R.id.buttonEnter);


        userEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; other editor actions return false for default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String textEntry = userEntry.getText().toString();
                    // Save phone number
                    savePhoneNumber(textEntry);
                    return true;
                }
                return false;
            }
        });

        try {
            // A missing extra causes a NullPointerException that is swallowed, leaving the
            // layout's default title; empty strings also keep it.
            String aTitle = getIntent().getExtras().getString("title");

            if (aTitle.length() > 0) {
                titleView.setText(aTitle);
            }

        } catch (Exception e) {

        }

        try {
            // Same fallback for the body text, which savePhoneNumber later reuses for error
            // messages.
            String aText = getIntent().getExtras().getString("text");

            if (aText.length() > 0) {
                textView.setText(aText);
            }

        } catch (Exception e) {

        }

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textEntry = userEntry.getText().toString();
                // Save phone number
                savePhoneNumber(textEntry);
            }
        });



    }

    private void savePhoneNumber(String textEntry) {
        // Entries shorter than 7 characters are rejected first, e.g. "12345" shows
        // enterValidPhoneNumber.
        if( textEntry.length() < 7){
            String msg = getResources().getString(R.string.enterValidPhoneNumber);
            textView.setText(msg);
            // The prompt text is replaced and turns red; nothing here restores it, and a later
            // valid entry simply closes the screen.
            textView.setTextColor(getResources().getColor(R.color.red));
        }
        else if( textEntry.contains("(") || textEntry.contains(")") || textEntry.contains("-") || textEntry.contains(" ")){
            String msg = getResources().getString(R.string.regErrorPhoneNumberOnly);
            textView.setText(msg);
            textView.setTextColor(getResources().getColor(R.color.red));
        }
        else{
            final SharedPreferences pref = getApplicationContext().getSharedPreferences("user.info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("user.info.phone", textEntry);
            // commit stores the number synchronously before the screen closes.
            editor.commit();
            this.finish();
        }
    }

}
