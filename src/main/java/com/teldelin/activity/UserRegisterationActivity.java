/*
 * Runs the account registration or login form, or an admin password screen when the regScreen
 * preference is set. onStart stores a launch marker and calls initServices, which builds the
 * helpers and lets setupScreen pick the layout. Pressing register validates the email, and in
 * register mode the password pair, before registerUser shows a progress dialog, starts the
 * inherited RegistrationTask and saves the entered details to user.info. A denied permission for
 * request 101 first shows a retry dialog; on the second denial the form is cleared and the button
 * becomes a close button.
 */
package com.teldelin.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.api.ApiClient;
import com.teldelin.broadcaster.feature.AndroidBrowserMonitorBR;
import com.teldelin.dialog.PermissionAlertDialog;
import com.teldelin.gui.CustomMultiSpinner;
import com.teldelin.service.BroadCastReceiverBackendService;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.AppLauncher;
import com.teldelin.util.BuildUtil;
import com.teldelin.util.DeviceIdUtils;
import com.teldelin.util.FontUtils;
import com.teldelin.util.HashHelper;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.PermissionUtil;
import com.teldelin.util.SetUpHelper;

import java.util.Iterator;
import java.util.List;

public class UserRegisterationActivity extends BaseUserRegisterationActivity implements CustomMultiSpinner.SpinnerSelectionListener, OnClickListener {

    private static final String TAG = UserRegisterationActivity.class.getSimpleName();

    private Button webSiteButton;
    private Button registerButton;

    private Context appContext;
    /**
     * True when the starting intent asks for register mode, false for login. It is read again in
     * onNewIntent and selects oper 1 (register) or 2 (login).
     */
    private boolean registerMode;

    @Override
    public void onItemsSelected(boolean[] selected) {
        System.out.println(selected);

    }

    /**
     * oper is passed to registerUser unchanged. The email is checked first, and the password rules
     * run only in register mode. The first failing check writes its message to the error label in
     * red, and nothing is sent.
     */
    private void validateAndRegister(int oper) {
        emailField = (EditText) findViewById(R.id.regEmail);
        passwordField = (EditText) findViewById(R.id.regPassword);
        phoneField = (EditText) findViewById(R.id.regPhoneNumber);
        adminPasswordField = (EditText) findViewById(R.id.regPassword);

        EditText password2Field = (EditText) findViewById(R.id.regPassword2);

        String password2;
        password2 = password2Field.getText().toString();
        adminPhonesField = (EditText) findViewById(R.id.adminPhone);
        TextView errorLabel = (TextView) findViewById(R.id.reglabeltext);

        errorLabel.setText("");
        nameField = (EditText) findViewById(R.id.deviceAlias);

        int red = this.getResources().getColor(R.color.red);

        String email = emailField.getText().toString();
        String phone = phoneField.getText().toString();

        String password = passwordField.getText().toString();
        String adminPhones = adminPhonesField.getText().toString();
        if (emailField.getText().length() < 6 || email.indexOf('@') < 2 || email.substring(email.indexOf('@')).length() < 3
                || (!email.substring(email.indexOf('@')).contains("."))) {
            errorLabel.setText(this.getResources().getString(R.string.regErrorEmail));
            errorLabel.setTextColor(red);

        } else {
            if (registerMode) {
                // In register mode the password needs at least eight characters and must equal the
                // retyped one.
                if (passwordField.getText().length() < 8) {
                    errorLabel.setText(this.getResources().getString(R.string.regErrorPassword));
                    errorLabel.setTextColor(red);

                } else if (!password.equals(password2)) {
                    errorLabel.setText(this.getResources().getString(R.string.adminMisMatch));
                    errorLabel.setTextColor(red);

                } else {
                    this.registerUser(DeviceIdUtils.getTabletId(this.getApplicationContext()), oper);
                }
            } else {
                // Login mode skips the password checks and goes straight to registerUser.
                this.registerUser(DeviceIdUtils.getTabletId(this.getApplicationContext()), oper);
            }
        }
    }

    /**
     * Reached on the second denial. It sends a Permissions/Denied analytics event, resets the
     * denial counter to 0 so a later run starts over, clears the form and rewires the register
     * button to finish the activity.
     */
    private void showPermissionDeniedAndClose() {
        Tracker mtracker = MyApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory("Permissions");
        eventBuilder.setAction("Denied");
        eventBuilder.setLabel("PHONE_STATE");
        eventBuilder.setValue(1L);
        mtracker.send(eventBuilder.build());
        SharedPreferences monitor = this.getApplicationContext().getSharedPreferences("monitor", 0);
        Editor e = monitor.edit();
        e.putInt("phone_state_permission_declined_count", 0);
        e.apply();

        EditText password2Field = (EditText) findViewById(R.id.regPassword2);

        // In this class emailField and passwordField are assigned only in validateAndRegister, so
        // this path expects a registration attempt to have run.
        emailField.setText("");

        phoneField.setText("");
        adminPhonesField.setText("");
        passwordField.setText("");
        password2Field.setText("");
        Button register = (Button) findViewById(R.id.register);
        register.setText(R.string.close);
        register.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRegisterationActivity.this.finish();
            }
        });
        register.setVisibility(View.VISIBLE);
    }

    private void openWebsite() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://" + getResources().getString(R.string.websitelink)));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(Browser.EXTRA_APPLICATION_ID, appContext.getPackageName());
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(appContext, "No application can handle this request, Please install a web browser", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Called from onStart, so the helpers are recreated and the layout rebuilt on every start.
     * setupScreen runs last, after the helpers exist.
     */
    private void initServices() {
        this.errorReporter = new MonitorHelper(this);
        this.apiClient = new ApiClient(this.getApplicationContext());

        this.setupScreen();
    }

    /**
     * Writes true only for keys that are absent, so a value already stored, including false, is
     * kept.
     */
    private void setDefaultSettings() {
        SharedPreferences settings = this.getSharedPreferences("setting", 0);
        if (!settings.contains("setting.daily_report")) {
            Editor e = settings.edit();
            e.putBoolean("setting.daily_report", true);
            e.apply();
        }

        if (!settings.contains("setting.web_browsing")) {
            Editor e = settings.edit();
            e.putBoolean("setting.web_browsing", true);
            e.apply();
        }
    }

    private void setupScreen() {
        SharedPreferences settings = this.getSharedPreferences("monitor", 0);

        // regScreen chooses the layout: false shows the registration or login form, true the admin
        // password screen.
        final boolean registerScreen = settings.getBoolean("regScreen", false);
        final boolean adminScreen = settings.getBoolean("adminScreen", false);

        if (!registerScreen) {

            this.setContentView(R.layout.user_reg_new_s1);

            ImageView logo = (ImageView) this.findViewById(R.id.mmglogo);
            logo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebsite();
                }
            });
            this.webSiteButton = (Button) findViewById(R.id.webSiteButton);
            webSiteButton.setText(R.string.websitelink);
            this.webSiteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebsite();
                }
            });

            FontUtils.applyArabicLightForPartner(this, (ViewGroup) getWindow().getDecorView());
            FontUtils.applyPartnerFont(this, (TextView) findViewById(R.id.titleBarAppName));
            FontUtils.applyArabicBoldForPartner(this, (TextView) findViewById(R.id.regTitle1));

            final Button registerButtonView = (Button) findViewById(R.id.register);
            FontUtils.applyArabicBoldForPartner(this, registerButtonView);

            EditText passwordField = (EditText) findViewById(R.id.regPassword);
            passwordField.setTypeface(Typeface.DEFAULT);
            passwordField.setTransformationMethod(new PasswordTransformationMethod());
            EditText retypePasswordField = (EditText) findViewById(R.id.regPassword2);
            retypePasswordField.setTypeface(Typeface.DEFAULT);
            retypePasswordField.setTransformationMethod(new PasswordTransformationMethod());

            // In login mode the retype field is hidden, and validateAndRegister does not compare
            // it.
            if (!registerMode) { // login mode
                retypePasswordField.setVisibility(View.GONE);
            }

            // A next step reported by BuildUtil overrides the register and login labels.
            if (BuildUtil.hasNextStep()) {
                registerButtonView.setText(R.string.next_NEXT);
            } else if (registerMode) {
                registerButtonView.setText(R.string.register);
            } else {
                registerButtonView.setText(R.string.login);
            }

            final View terms = findViewById(R.id.terms);

            // In an EU or GDPR region both the terms link and its text are hidden.
            if (SetUpHelper.isInEuOrGdprRegion()) {
                ((TextView) findViewById(R.id.termswords)).setVisibility(View.GONE);
                terms.setVisibility(View.GONE);
            }

            // The phone fields are hidden but still read by validateAndRegister and registerUser,
            // so whatever they hold, normally nothing, is saved.
            phoneField = (EditText) findViewById(R.id.regPhoneNumber);
            phoneField.setVisibility(View.GONE);

            adminPhonesField = (EditText) findViewById(R.id.adminPhone);
            adminPhonesField.setVisibility(View.GONE);

            terms.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/terms.html"));
                    startActivity(browserIntent);
                }
            });
            // This is the same view as registerButtonView. Keeping it in a field lets onClick
            // match it by identity.
            this.registerButton = (Button) this.findViewById(R.id.register);
            this.registerButton.setOnClickListener(this);
        } else {

            this.setContentView(R.layout.admin_login);
            // Keeps the keyboard hidden when the admin screen opens.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            ImageView logo = (ImageView) this.findViewById(R.id.mmglogo);
            logo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebsite();
                }
            });

            // Partner fonts are applied only when the channelName resource equals one specific
            // name, ignoring case.
            if (getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")) {
                FontUtils.applyArabicLightForPartner(this, (ViewGroup) getWindow().getDecorView());
                TextView titleTextView = (TextView) findViewById(R.id.adminLoginAppTitle);
                if (titleTextView != null) {
                    FontUtils.applyPartnerFont(this, titleTextView);
                }

                Button set = (Button) findViewById(R.id.set);
                Button forgotpassword = (Button) findViewById(R.id.forgotpassword);
                Button panic = (Button) findViewById(R.id.panic);

                FontUtils.applyArabicBoldForPartner(this, set);
                FontUtils.applyArabicBoldForPartner(this, forgotpassword);
                FontUtils.applyArabicBoldForPartner(this, panic);
            }

            Button forgotpassword = (Button) findViewById(R.id.forgotpassword);
            // The forgot-password button is hidden on the admin screen for every channel.
            forgotpassword.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the admin screen's button. Access is granted when the typed password is non-empty
     * and equals the stored plain adminPassword, or when a stored adminPasswordHash is non-empty
     * and equals the sha1Hex of the input. On success it calls openRegisterOrLogin(false) and
     * finishes this activity; otherwise a red error message is shown.
     */
    public void enter(View v) {
        TextView msgLabel = (TextView) findViewById(R.id.adminMsg);
        msgLabel.setText(" ");

        EditText passwordEditText = (EditText) findViewById(R.id.adminLogPassword);
        final String password = passwordEditText.getText().toString();
        final SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("monitor", 0);

        final String existingPassword = prefs.getString("adminPassword", "");
        final String existingPasswordHash = prefs.getString("adminPasswordHash", "");
        String adminPassword = "";

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        try {
            // If hashing throws, adminPassword stays empty, and the hash branch cannot match
            // because it requires a non-empty stored hash.
            adminPassword = HashHelper.sha1Hex(password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // && binds tighter than ||, so the test is (non-empty input and plain match) or (stored
        // hash present and hash match). The length checks stop an empty stored value from
        // matching.
        if (password.length() > 0 && existingPassword.contentEquals(password)
                || (existingPasswordHash.length() > 0 && existingPasswordHash.contentEquals(adminPassword))) {

            this.openRegisterOrLogin(false);
            this.finish();
        } else {
            msgLabel = (TextView) findViewById(R.id.adminMsg);
            String msg = this.getResources().getString(R.string.adminLoginErrorLabel);
            msgLabel.setText(msg);
            msgLabel.setTextColor(this.getResources().getColor(R.color.red));

        }
    }

    @Deprecated
    public void forgotpassword(View v) {
        // The email field is filled with the saved user.info.email, or a single space when none is
        // saved, and then disabled.
        String forgotEmail = this.getApplicationContext().getSharedPreferences("user.info", 0).getString("user.info.email", " ");
        if (this.getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")) {
            this.setContentView(R.layout.admin_forgot);
            TextView titleTextView = (TextView) findViewById(R.id.forgotAppTitle);
            FontUtils.applyPartnerFont(this, titleTextView);
            TextView forgot = (TextView) findViewById(R.id.adminForgot);
            FontUtils.applyArabicLightForPartner(this, forgot);
            Button sendButton = (Button) findViewById(R.id.send);
            FontUtils.applyArabicBoldForPartner(this, sendButton);
        } else {

            this.setContentView(R.layout.admin_forgot);

        }

        this.setContentView(R.layout.admin_forgot);
        TextView emailField = (TextView) findViewById(R.id.adminEmail);
        emailField.setText(forgotEmail);
        emailField.setEnabled(false);
    }

    /**
     * Called when the registration permission is denied. The counter in the monitor preferences
     * allows one retry. With a count of 0 it stores 1 and shows a non-cancelable
     * PermissionAlertDialog asking again for PHONE_STATE_PERMISSIONS. With a count of 1 or more it
     * calls showPermissionDeniedAndClose, which resets the count to 0.
     */
    public void dismissProgressDialog() {
        SharedPreferences monitor = this.getApplicationContext().getSharedPreferences("monitor", 0);
        int declinedCount = monitor.getInt("phone_state_permission_declined_count", 0);
        if (declinedCount >= 1) {
            showPermissionDeniedAndClose();
        } else {
            Editor e = monitor.edit();
            e.putInt("phone_state_permission_declined_count", declinedCount + 1);
            e.apply();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment permissionDeclined = manager.findFragmentByTag("permissionsDeclined");
            // Any earlier dialog with the same tag is removed first, so only one is shown.
            if (permissionDeclined != null) {
                transaction.remove(permissionDeclined);
            }
            transaction.addToBackStack(null);

            DialogFragment permissionAlertDialog = PermissionAlertDialog.newInstance("",
                    getString(R.string.phone_permission_declined_retry), PermissionUtil.PHONE_STATE_PERMISSIONS);
            permissionAlertDialog.setCancelable(false);
            transaction.add(permissionAlertDialog, "permissionsDeclined");
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost of the transaction not being restored.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled: an OK result rebuilds the screen, and a failure is just
        // logged.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Logger.log("DeviceAdminSample", "Admin enabled!");
                    this.setupScreen();
                } else {
                    Logger.log("DeviceAdminSample", "Admin enable FAILED!");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the register button is handled here; oper 1 registers and oper 2 logs in.
        if (v == this.registerButton) {
            if (registerMode) {
                validateAndRegister(1);
            } else {
                validateAndRegister(2);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultSettings();
        // Resets the static timestamps of AndroidBrowserMonitorBR every time this activity is
        // created.
        AndroidBrowserMonitorBR.lastCheckTime = 0L;
        AndroidBrowserMonitorBR.lastEventTime = 0L;
        AppLauncher.createNotificationChannel(this);
        appContext = this;
        Intent intent = getIntent();
        registerMode = intent.getBooleanExtra("register_mode", false);
        SharedPreferences sharedPreferences = appContext.getApplicationContext().getSharedPreferences("monitor", Context.MODE_PRIVATE);
        // Falls back to 70 when no code is stored.
        int downloadedApkVersionCode = sharedPreferences.getInt("DIRECT_DOWNLOAD_APP_CURRENT_VERSION_CODE_PREF_KEY", 70);
        Logger.log(TAG, " downloadedApkVersionCode: " + downloadedApkVersionCode + " current version code: 70");
        // The update prompt appears only when the stored code exceeds both 70 and 1000 * 1000. For
        // example, 1000001 prompts, while 500 does not.
        if ((downloadedApkVersionCode > 70) && (downloadedApkVersionCode > (1000 * 1000))) {
            Logger.log(TAG, " Downloaded Apk is not installed yet");
            BroadCastReceiverBackendService.askUserToUpdateApp2(appContext);
        }
        Logger.log(TAG, " END :: onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Changes only the field; setupScreen uses the new mode the next time it runs.
        registerMode = intent.getBooleanExtra("register_mode", false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 101:
                // Request 101 comes from requestRegistrationPermissions. Only the first result is
                // checked, and an empty array counts as denied. When the permission is granted,
                // registration is retried in the current mode.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerUser(DeviceIdUtils.getTabletId(this.getApplicationContext()), registerMode ? 1 : 2);
                } else {
                    dismissProgressDialog();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences userInfoSharedPrefs = this.getApplicationContext().getSharedPreferences("user.info", 0);
        Editor e = userInfoSharedPrefs.edit();
        // Stores the NEW_LAUNCH marker in user.info before the screen is built.
        e.putString("user.info.registration_popup", "NEW_LAUNCH");
        e.apply();
        this.initServices();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void panic(View v) {
        // Uses request code 100, which onActivityResult does not act on.
        startActivityForResult(new Intent(this, PanicActivity.class), 100);
    }

    /**
     * Sends the stored admin password by SMS to each number chosen in the multi-spinner.
     * Everything from the last comma on is cut off before splitting; for example, "111,222,"
     * becomes "111,222", and a comma at index 0 is kept. Nothing is sent unless a password and at
     * least one recipient exist, and afterwards the admin screen lists the numbers.
     */
    @Deprecated
    public void send(View v) {
        Spinner multiSpinner = (CustomMultiSpinner) findViewById(R.id.multi_spinner);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(multiSpinner.getWindowToken(), 0);
        String results = multiSpinner.getSelectedItem().toString();

        if (results != null && results.length() > 0) {
            int commaIndex = results.lastIndexOf(",");
            if (commaIndex > 0) {
                results = results.substring(0, commaIndex);
            }

            List<String> receipents = new MonitorHelper(this.getApplicationContext()).parseCommaList(results);
            final SharedPreferences monitor = this.getApplicationContext().getSharedPreferences("monitor", 0);
            String myPassword = monitor.getString("adminPassword", "");
            if (myPassword != null && myPassword.length() > 0 && receipents != null && receipents.size() > 0) {
                SmsManager smsManager = SmsManager.getDefault();

                String phoneNo = monitor.getString("phoneNo", "");

                // The message is the smsMesg text, then the stored phoneNo, then the plain stored
                // password.
                String message = this.getResources().getString(R.string.smsMesg) + " " + phoneNo + ": " + myPassword;

                // send sms

                String phones = " ";
                Iterator<String> it = receipents.iterator();
                while (it.hasNext()) {
                    String aPhone = it.next();
                    phones = phones + aPhone + " ";
                    smsManager.sendTextMessage(aPhone, null, message, null, null);
                }

                this.setContentView(R.layout.admin_login);
                // Show the sms is sent
                TextView errorLabel = (TextView) findViewById(R.id.adminMsg);
                errorLabel.setText("The password has been sent to the admin phone:" + phones + ", please check.");
            }
        }
    }

    /**
     * Shows the admin login layout and an alert naming the saved user.info email, or a single
     * space when none is saved.
     */
    @Deprecated
    public void sendByEmail(View v) {
        final SharedPreferences userInfo = this.getApplicationContext().getSharedPreferences("user.info", 0);
        String userEmail = userInfo.getString("user.info.email", " ");
        final SharedPreferences monitor = this.getApplicationContext().getSharedPreferences("monitor", 0);
        String myPassword = monitor.getString("adminPassword", " ");

        final String SERVER_URL = getString(R.string.emailServerIP);
        Thread thread = new Thread() {
            @Override
            public void run() {

            }
        };
        thread.start();
        this.setContentView(R.layout.admin_login);

        this.showAlert("Password Sent", "The password has been sent to email:\n\n" + userEmail);
    }

    /**
     * Uses request code 101, the one onRequestPermissionsResult handles.
     */
    public void requestRegistrationPermissions(String[] permissions) {
        PermissionUtil.requestPermissions(this, permissions, 101);
    }

    /**
     * Starts the inherited RegistrationTask with oper and then saves the form to user.info with
     * apply. The password is saved as its sha1Hex; if hashing throws, that key is not written.
     */
    private void registerUser(String id, int oper) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.processingViaNetwork));
        progressDialog.show();
        new BaseUserRegisterationActivity.RegistrationTask(oper).execute();

        SharedPreferences info = this.getApplicationContext().getSharedPreferences("user.info", 0);
        Editor editor = info.edit();
        editor.putString("user.info.email", emailField.getText().toString());
        try {
            editor.putString("user.info.password", HashHelper.sha1Hex(passwordField.getText().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.putString("user.info.phone", id);
        editor.putString("user.info.admin", adminPhonesField.getText().toString());
        String alias;
        // An empty alias becomes TABLET plus the id's last four characters. Id 1234567890 gives
        // TABLET 7890, id 123 gives TABLET 123, and a null id gives TABLET.
        if (nameField.getText().toString().equalsIgnoreCase("")) {
            if (id != null) {
                int length = id.length();
                alias = "TABLET " + ((length > 4) ? id.substring(id.length() - 4) : id);
            } else {
                alias = "TABLET";
            }
        } else {
            alias = nameField.getText().toString();
        }
        editor.putString("user.info.alias", alias);
        editor.apply();
    }

    private void showAlert(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // The only button just dismisses the dialog.
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.create();
        alertDialog.show();

    }
}
