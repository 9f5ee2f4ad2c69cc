/*
 * Shows a dimmed dialog-style screen asking for an email address, with an optional title and text
 * taken from intent extras. The keyboard Done action and the enter button both save the entry to
 * the "monitor" preferences, notify ActivityHelper and close the screen. On destroy, whether
 * reached by saving or by back, it checks the phoneSettingChanged flag and, if either upload
 * resource flag is on, sends a phone setting update for the stored phoneId.
 */
package com.teldelin.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelin.activity.ActivityHelper;
import com.teldelin.command.PhoneSettingCommand;
import com.teldelin.tabletsecurity.R;

public class GetEmailActivity extends Activity {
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

        getWindow().getAttributes().dimAmount = 0.5f;       // dim whatever is behind the activity
        // The dim amount set above takes effect only once FLAG_DIM_BEHIND is on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.activity_get_email);

        titleView = (TextView)findViewById(R.id.title);
        textView = (TextView)findViewById(R.id.text);
        userEntry = (EditText) findViewById(R.id.userEntry);
        enterButton = (Button) findViewById(R.id.buttonEnter);

        userEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action saves; returning false for other actions leaves them to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String textEntry = userEntry.getText().toString();
                    saveEmail(textEntry);
                    return true;
                }
                return false;
            }
        });

        // Missing extras or a missing key make this throw a NullPointerException, which is
        // swallowed so the layout's own title stays; an empty string also leaves it unchanged.
        try {
            String aTitle = getIntent().getExtras().getString("title");

            if (aTitle.length() > 0) {
                titleView.setText(aTitle);
            }

        } catch (Exception e) {

        }

        try {
            // Same fallback as the title: absent or empty text keeps the layout's default.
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
                saveEmail(textEntry);
                
            }
        });



    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.log("email", "GetEmailActivity():onDestroy START");

        // Both resource flags are strings compared case-insensitively with "1"; the upload runs if
        // either one matches.
        if ((getResources().getString(R.string.uploadDeviceAttributesToServer).equalsIgnoreCase("1")) ||
                (getResources().getString(R.string.uploadSettingChangesToServer).equalsIgnoreCase("1")))
        {
            SharedPreferences loggingPreferences = getSharedPreferences("monitor", MODE_PRIVATE);
            SharedPreferences.Editor loggingPrefEditor = loggingPreferences.edit();
            // Falls back to an empty string when no phoneId has been stored, and that value is
            // passed to the command as is.
            String devid = loggingPreferences.getString("phoneId", "");

            boolean phoneSettingChanged = loggingPreferences.getBoolean("phoneSettingChanged", false);
            if (phoneSettingChanged)
            {
                //--- Send phone setting
                Logger.log("email", "GetEmailActivity.onDestroy(): sending phone setting change command update to server: ");
                try
                {
                    PhoneSettingCommand aCommand = new PhoneSettingCommand();
                    aCommand.updateServer(this, devid);

                    //--- Clear data change
                    loggingPrefEditor.putBoolean("phoneSettingChanged", false);
                    // These flag changes are reached only if updateServer returns without
                    // throwing; on an exception phoneSettingChanged stays true, so a later
                    // onDestroy tries again.
                    loggingPrefEditor.putBoolean("newAccountCreated", true);
                    loggingPrefEditor.commit();

                    Logger.log("email", "GetEmailActivity.Sent phone setting to server.");
                }
                catch (Exception e)
                {
                    Logger.log("email", "Error while sending phone setting setting setting to server: " + e.getMessage());
                }
            }
            else
            {
                Logger.log("email", "GetEmailActivity.onDestroy(): no change on phone setting was detected.");
            }
        }

        Logger.log("email", "GetEmailActivity  is done");
    }


    /**
     * The entry is stored exactly as typed, an empty string included.
     */
    private void saveEmail(String aTextEntry)
    {
        //--- Save email into preference
        SharedPreferences loggingPreferences = getSharedPreferences("monitor", MODE_PRIVATE);
        SharedPreferences.Editor loggingPrefEditor = loggingPreferences.edit();
        loggingPrefEditor.putString("email", aTextEntry);
        // commit writes synchronously, so the email is stored before ActivityHelper.onEmailSet
        // runs and before finish.
        loggingPrefEditor.commit();
        ActivityHelper.onEmailSet(this);
        Logger.log("email", "Setting Activity: a new email is set: " + aTextEntry);
        // Finishing leads to onDestroy, which runs the server update above.
        this.finish();
    }

}
