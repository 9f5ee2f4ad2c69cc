/*
 * A minimal keypad that builds up to four characters and dials them with ACTION_CALL. onStart
 * creates a fresh buffer, onResume shows it, and onClick edits it or calls callNumber. Because the
 * buffer is recreated on every start, the activity always opens with an empty number after being
 * stopped.
 */
package com.teldelin.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

public class EmergencyDialer extends Activity implements OnClickListener {

    /**
     * Created in onStart, so it is non-null by the time any click arrives. onClick relies on this.
     */
    private StringBuilder dialedNumber;
    private Button digitButton0;
    private Button digitButton1;
    private Button digitButton2;
    private Button digitButton3;
    private Button digitButton4;
    private Button digitButton5;
    private Button digitButton6;
    private Button digitButton7;
    private Button digitButton8;
    private Button digitButton9;
    private Button starButton;
    private Button hashButton;
    private ImageButton callButton;
    private ImageButton backspaceButton;
    private TextView numberDisplay;

    /**
     * Dials only while the buffer is under five characters, which the four-character cap in
     * onClick always keeps true. Below API 23 the call is placed directly. Otherwise, without
     * CALL_PHONE, it only requests the permission with request code 0, and the user must press
     * call again.
     */
    private void callNumber() {
        if (dialedNumber != null && dialedNumber.length() < 5) {
            String toCall = "tel:" + dialedNumber.toString();

            int daiCallPhonePermission = 0;
            if (Build.VERSION.SDK_INT >= 23) {
                daiCallPhonePermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CALL_PHONE);
            }
            // Initiate the call if the permission is granted
            if (Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23 && daiCallPhonePermission == PackageManager.PERMISSION_GRANTED)) {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(toCall)));
            } else {
                // Ask for the permission so the call can be placed on the next press
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
            }
        }
    }

    /**
     * Shows an empty display when the buffer does not exist yet.
     */
    private void updateDisplay() {
        if (dialedNumber != null) {
            numberDisplay.setText(dialedNumber.toString());
        } else {
            numberDisplay.setText("");
        }
    }

    /**
     * Call and backspace are handled first. A press of either then falls through the digit checks
     * without appending anything.
     */
    public void onClick(View v) {
        if (v.equals(callButton)) {
            callNumber();
        }

        if (v.equals(backspaceButton)) {
            int length = dialedNumber.length();
            // Backspace on an empty buffer does nothing.
            if (length > 0) {
                dialedNumber.deleteCharAt(length - 1);
                updateDisplay();
            }
        }

        // Digits stop at four characters. For example, after "1120" any further digit is ignored
        // until backspace shortens the buffer.
        if (dialedNumber.length() > 3) {
            return;
        }
        if (v.equals(digitButton1)) {
            dialedNumber.append("1");
            updateDisplay();
        }
        if (v.equals(digitButton2)) {
            dialedNumber.append("2");
            updateDisplay();
        }
        if (v.equals(digitButton3)) {
            dialedNumber.append("3");
            updateDisplay();
        }
        if (v.equals(digitButton4)) {
            dialedNumber.append("4");
            updateDisplay();
        }
        if (v.equals(digitButton5)) {
            dialedNumber.append("5");
            updateDisplay();
        }
        if (v.equals(digitButton6)) {
            dialedNumber.append("6");
            updateDisplay();
        }
        if (v.equals(digitButton7)) {
            dialedNumber.append("7");
            updateDisplay();
        }
        if (v.equals(digitButton8)) {
            dialedNumber.append("8");
            updateDisplay();
        }
        if (v.equals(digitButton9)) {
            dialedNumber.append("9");
            updateDisplay();
        }
        if (v.equals(digitButton0)) {
            dialedNumber.append("0");
            updateDisplay();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_dial);

        // Each key uses this activity as its listener, so every press goes through onClick and is
        // matched by reference to these fields.
        digitButton1 = (Button) findViewById(R.id.button_1);
        digitButton1.setOnClickListener((OnClickListener) this);
        digitButton2 = (Button) findViewById(R.id.button_2);
        digitButton2.setOnClickListener((OnClickListener) this);
        digitButton3 = (Button) findViewById(R.id.button_3);
        digitButton3.setOnClickListener((OnClickListener) this);
        digitButton4 = (Button) findViewById(R.id.button_4);
        digitButton4.setOnClickListener((OnClickListener) this);
        digitButton5 = (Button) findViewById(R.id.button_5);
        digitButton5.setOnClickListener((OnClickListener) this);
        digitButton6 = (Button) findViewById(R.id.button_6);
        digitButton6.setOnClickListener((OnClickListener) this);
        digitButton7 = (Button) findViewById(R.id.button_7);
        digitButton7.setOnClickListener((OnClickListener) this);
        digitButton8 = (Button) findViewById(R.id.button_8);
        digitButton8.setOnClickListener((OnClickListener) this);
        digitButton9 = (Button) findViewById(R.id.button_9);
        digitButton9.setOnClickListener((OnClickListener) this);
        digitButton0 = (Button) findViewById(R.id.button_0);
        digitButton0.setOnClickListener((OnClickListener) this);
        starButton = (Button) findViewById(R.id.button_star);
        starButton.setOnClickListener((OnClickListener) this);
        hashButton = (Button) findViewById(R.id.button_hash);
        hashButton.setOnClickListener((OnClickListener) this);
        callButton = (ImageButton) findViewById(R.id.button_Call);
        callButton.setOnClickListener((OnClickListener) this);
        backspaceButton = (ImageButton) findViewById(R.id.button_Backspace);
        backspaceButton.setOnClickListener((OnClickListener) this);

        numberDisplay = (TextView) findViewById(R.id.numberEntry);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the buffer onStart just created, clearing any number left from before the activity
        // was stopped.
        updateDisplay();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new buffer on each start discards the previous number, for example after returning
        // from the call screen.
        dialedNumber = new StringBuilder();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
