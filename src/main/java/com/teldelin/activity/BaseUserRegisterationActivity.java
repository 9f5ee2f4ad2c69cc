/*
 * Collects the registration form, posts it as JSON to the server's "/rest/register" endpoint from
 * a background AsyncTask, and reacts to the response code on the UI thread. buildRequestBody reads
 * every form field and the register button's text, so all the EditText fields must be bound before
 * RegistrationTask runs. On response code "0" the background step saves the user id, credentials
 * and timestamps to the "monitor" preferences, and applies device-owner restrictions when the app
 * is device owner. The UI step then stores the lock password and routes through
 * openRegisterOrLogin. appVersionCode is written by the background step and read in onPostExecute
 * after it finishes.
 */
package com.teldelin.activity;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.api.ApiClient;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.AppLauncher;
import com.teldelin.util.BuildUtil;
import com.teldelin.util.DeviceIdUtils;
import com.teldelin.util.HashHelper;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.PermissionUtil;
import com.teldelin.util.ServerConnector;
import com.teldelin.util.UpgradeHelper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import logging.debug.DebugLog;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseUserRegisterationActivity extends FragmentActivity {

    protected ProgressDialog progressDialog;
    protected EditText emailField;
    protected EditText passwordField;
    protected EditText adminPasswordField;
    protected EditText phoneField;
    protected EditText nameField;
    protected EditText adminPhonesField;

    protected MonitorHelper errorReporter = null;
    protected ApiClient apiClient = null;

    private int appVersionCode = 0;

    /**
     * The field is cleared only when dismiss succeeds. Any exception from dismiss is swallowed, so
     * a failure here never interrupts the result handling that follows.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * On builds with runtime permissions, a missing permission sends the user to
     * PermissionsActivity with "launchedBy" set to "Register" or "Login". Otherwise the monitor is
     * started and home is opened with the same tag. Older builds skip the permission check
     * entirely.
     */
    protected void openRegisterOrLogin(boolean register) {
        if (BuildUtil.supportsRuntimePermissions()) {
            if (register) {
                DebugLog.log("Registered : Check Permissions");
                if (PermissionUtil.hasAllPermissions(this)) {
                    DebugLog.log("Register And Permissions Already Granted");
                    AppLauncher.startMonitorAndOpenHome(this, "Register");
                } else {
                    DebugLog.log("Register But Need Permissions");
                    Intent intent = new Intent(BaseUserRegisterationActivity.this, PermissionsActivity.class);
                    intent.putExtra("launchedBy", "Register");
                    startActivity(intent);
                }
            } else {
                if (!PermissionUtil.hasAllPermissions(this)) {
                    DebugLog.log("Login But Need Permissions");
                    Intent intent = new Intent(BaseUserRegisterationActivity.this, PermissionsActivity.class);
                    intent.putExtra("launchedBy", "Login");
                    startActivity(intent);
                } else {
                    DebugLog.log("Login And Permissions Already Granted");
                    AppLauncher.startMonitorAndOpenHome(this, "Login");
                }
            }
        } else {
            if (register) {
                AppLauncher.startMonitorAndOpenHome(this, "Register");
            } else {
                AppLauncher.startMonitorAndOpenHome(this, "Login");
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. It assumes the current layout
     * contains reglabeltext, which it shows in red.
     */
    protected void showError(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView label = (TextView) findViewById(R.id.reglabeltext);
                int red = getResources().getColor(R.color.red);
                label.setText(message);
                label.setTextColor(red);
            }
        });
    }

    /**
     * Background registration request whose loginMode is sent to the server and also picks the
     * wording of the response-code "1" dialog.
     */
    public class RegistrationTask extends AsyncTask<String, Void, Boolean> {
        private Integer loginMode;
        private JSONObject response;
        private Exception error;

        public RegistrationTask(int loginMode)
        {
            this.loginMode = loginMode;
        }

        @Override
        protected void onPreExecute() {
            // Starts each run with no recorded failure. onPostExecute treats a non-null error as
            // the only sign the request failed.
            error = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is dismissed first, whatever the outcome.
            dismissProgressDialog();

            // A stored exception means response was never set, so it is reported and the register
            // button is made visible again.
            if (error != null) {
                errorReporter.handleNetworkError(error);
                Button b = (Button) findViewById(R.id.register);
                if (null != b){
                    b.setVisibility(View.VISIBLE);
                }

            } else {
                try {
                    // A missing key throws JSONException, which the catch at the end of this block
                    // reports as a network error.
                    String responseCode = response.getString("responseCode");
                    String responseString = response.getString("description");
                    String responseData = responseString;

                    // Success replaces the message with a localized OK text and records the
                    // version code captured by buildRequestBody.
                    if (responseCode.equalsIgnoreCase("0")) {
                        responseData = getApplicationContext().getResources()
                                .getString(R.string.serverResponseOK);
                        UpgradeHelper.setLastUpdatedAppVersion(BaseUserRegisterationActivity.this, appVersionCode);


                    } else if (responseCode.equalsIgnoreCase("1")) {
                        // Offer to reset password here.
                        String msg = "";
                        // Mode 1 gets both sentences, mode 2 only the reset hint. Any other mode
                        // leaves msg empty.
                        if(loginMode==1){
                            msg  = getString(R.string.incorrect_password_account_exists_under_this_email) + "\n\n" +
                                    getString(R.string.incorrect_password_if_you_forgotten_tap_reset)
                                    ;
                        }else if(loginMode == 2){
                            msg = getString(R.string.incorrect_password_if_you_forgotten_tap_reset);
                        }
                        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(BaseUserRegisterationActivity.this);
                        myAlertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        // Reset opens the forgot-password dialog, prefilled with the trimmed email
                        // when emailField is bound.
                        myAlertDialog.setPositiveButton(getResources().getString(R.string.reset), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (null != emailField) {
                                    AppLauncher.showForgotPasswordDialog(BaseUserRegisterationActivity.this, emailField.getText().toString().trim(), null);
                                } else {
                                    AppLauncher.showForgotPasswordDialog(BaseUserRegisterationActivity.this, null, null);
                                }
                            }
                        });



                        LayoutInflater layoutInflater =
                                getLayoutInflater();

                        // This layout is used as a generic title-and-body dialog in each of the
                        // three dialog branches below.
                        View customView = layoutInflater.inflate(R.layout.dialog_detailed_reports_not_enabled, null);
                        TextView title = (TextView) customView.findViewById(R.id.title);
                        title.setText(getString(R.string.adminLoginErrorLabel));
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        TextView name = (TextView) customView.findViewById(R.id.name);
                        name.setText(msg);

                        myAlertDialog.setIcon(R.drawable.ic_dialog_alert_holo_light);
                        myAlertDialog.setView(customView);
                        // Any exception from showing the dialog is ignored, so result handling
                        // continues.
                        try {
                            myAlertDialog.create().show();
                        } catch (Exception e) {

                        }

                    } else if (responseCode.equalsIgnoreCase("2")) {
                        responseData = getApplicationContext().getResources()
                                .getString(R.string.serverResponseError2);
                    } else if (responseCode.equalsIgnoreCase("5")) {
                        // Code "5" shows the server's description in a dialog. The later else
                        // branch also writes it to the error label.
                        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(BaseUserRegisterationActivity.this);

                        myAlertDialog.setNegativeButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        LayoutInflater layoutInflater =
                                getLayoutInflater();

                        View customView = layoutInflater.inflate(R.layout.dialog_detailed_reports_not_enabled, null);
                        TextView title = (TextView) customView.findViewById(R.id.title);
                        title.setText(R.string.KitKatUseSMSWarningTitle);
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        TextView name = (TextView) customView.findViewById(R.id.name);
                        name.setText(responseData);

                        myAlertDialog.setIcon(R.drawable.ic_dialog_alert_holo_light);
                        myAlertDialog.setView(customView);
                        try {
                            myAlertDialog.create().show();

                        } catch (Exception e) {

                        }
                    } else if (responseCode.equalsIgnoreCase("-8")) {
                        // The register button switches to "register anyway",
                        // so the next request is sent without the license check.
                        String message = getApplicationContext().getResources()
                                .getString(R.string.serverResponseError3);
                        // The dialog and the error label both show the localized prefix followed
                        // by the server's description.
                        message += responseData;
                        responseData = message;
                        // Changing this text is what makes buildRequestBody send licenseCheck 0 on
                        // the next attempt. The button is not null-checked here.
                        Button b = (Button) findViewById(R.id.register);
                        b.setText(getApplicationContext().getResources()
                                .getString(R.string.registerAnyway));
                        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(BaseUserRegisterationActivity.this);

                        myAlertDialog.setNegativeButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        LayoutInflater layoutInflater =
                                getLayoutInflater();

                        View customView = layoutInflater.inflate(R.layout.dialog_detailed_reports_not_enabled, null);
                        TextView title = (TextView) customView.findViewById(R.id.title);
                        title.setText(R.string.KitKatUseSMSWarningTitle);
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        TextView name = (TextView) customView.findViewById(R.id.name);
                        name.setText(message);

                        myAlertDialog.setIcon(R.drawable.ic_dialog_alert_holo_light);
                        myAlertDialog.setView(customView);
                        try {
                            myAlertDialog.create().show();

                        } catch (Exception e) {

                        }
                    }

                    // Only "0" saves the lock password and proceeds. Every other code, including
                    // those that opened a dialog above, also puts responseData on the error label.
                    if (responseCode != null && responseCode.equalsIgnoreCase("0")) {
                        // OK
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("monitor",
                                Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = prefs.edit();
                        String pwd = null;
                        if (response.has("lockPassword")) {
                            pwd = response.getString("lockPassword");
                        }
                        // A missing or empty lockPassword is replaced by a fixed default before it
                        // is stored under "pwd".
                        if (pwd == null || pwd.length() <= 0) {
                            pwd = "5678";
                        }

                        editor.putString("pwd", pwd);
                        editor.apply();

                        // Always passes true, so the route is tagged "Register" whatever loginMode
                        // was.
                        openRegisterOrLogin(true);


                    } else {
                        showError(responseData);
                    }
                } catch (JSONException e) {
                    errorReporter.handleNetworkError(e);
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Each of these exceptions is kept in error and leaves response null. The returned
            // value is always true and onPostExecute does not use it.
            try {
                response = buildRequestBody();
            } catch (ClientProtocolException e) {
                error = e;
            } catch (JSONException e) {
                error = e;
            } catch (IOException e) {
                error = e;
            } catch (NoSuchAlgorithmException e) {
                error = e;
            } catch (KeyManagementException e) {
                error = e;
            }

            return true;
        }

        /**
         * Builds the request, performs a blocking HTTPS POST and, on code "0", persists the
         * registration before returning the parsed response. Checked exceptions propagate to
         * doInBackground.
         */
        private JSONObject buildRequestBody()
                throws IOException, NoSuchAlgorithmException, KeyManagementException, JSONException {
            JSONObject request = new JSONObject();
            request.put("code", 5);
            String carrier = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                    .getNetworkOperatorName();
            // A null operator name is replaced by a placeholder so the key is always present.
            if (carrier == null) {
                carrier = "XXX";
            }
            request.put("carrier", carrier);
            request.put("manu", Build.MANUFACTURER);
            request.put("model", Build.MODEL);
            request.put("OS", Build.VERSION.RELEASE);
            request.put("email", emailField.getText().toString());
            request.put("admin", adminPhonesField.getText().toString());

            SharedPreferences prefs = getSharedPreferences("monitor", Context.MODE_PRIVATE);
            // A userID saved by an earlier successful registration further down this method is
            // sent when present.
            String userID = prefs.getString("userID", "");
            if (userID != null && userID.length() > 0) {
                request.put("userID", userID);
            }
            // Reset before the lookup so a failed lookup sends 0. The value is also read by
            // onPostExecute on success.
            appVersionCode = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            request.put("appCode", appVersionCode);
            String versionName = "";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            request.put("version", versionName);
            // Both keys carry the same tablet id.
            request.put("phoneNumber",
                    DeviceIdUtils.getTabletId(getApplicationContext()));
            request.put("deviceId",
                    DeviceIdUtils.getTabletId(getApplicationContext()));
            if (null != loginMode) {
                request.put("loginMode", loginMode);
            }
            // The password is sent as the SHA-1 hex of the typed text.
            request.put("password",
                    HashHelper.sha1Hex(passwordField.getText().toString()));
            request.put("confirmationCode", getResources()
                    .getString(R.string.confirmationCode));

            SharedPreferences referralPrefs = getSharedPreferences(
                    "GoogleAnalyticsReferralParams", Context.MODE_PRIVATE);
            // Missing referral values default to a single space, so all three keys are always
            // sent.
            if (referralPrefs != null) {
                String utm_campaign = referralPrefs.getString(
                        "utm_campaign", " ");
                String utm_source = referralPrefs.getString(
                        "utm_source", " ");
                String utm_medium = referralPrefs.getString(
                        "utm_medium", " ");

                request.put("utm_campaign", utm_campaign);
                request.put("utm_source", utm_source);
                request.put("utm_medium", utm_medium);
            }

            String packageName = getPackageName();
            request.put("packageName", packageName);
            request.put("channelName",
                    getApplicationContext().getResources()
                            .getString(R.string.channelName)
            );


            // Now we have to send the language information
            String localeLang = null;
            // Only the language prefix matters. For example, "pt" maps to "pt", while "fr" or a
            // null language falls back to "en".
            String locale = Locale.getDefault().getLanguage();
            Logger.log("registration", "The default locale language is:" + locale);
            if (null != locale && locale.startsWith("en")) {
                localeLang = "en";
            } else if (null != locale && locale.startsWith("ar")) {
                localeLang = "ar";
            } else if (null != locale && locale.startsWith("es")) {
                localeLang = "es";
            }else if (null != locale && locale.startsWith("pt")) {
                localeLang = "pt";
            } else {
                localeLang = "en";
            }

            request.put("locale", localeLang);


            String name = null;
            // With an empty name field, an id such as "AB123456" becomes "TABLET 3456". Ids of
            // four characters or fewer are used whole, and a null id gives "TABLET_1".
            if (nameField.getText().toString().equalsIgnoreCase("")) {
                String deviceId = DeviceIdUtils.getTabletId(getApplicationContext());
                if (deviceId != null) {
                    if (deviceId.length() > 4) {
                        deviceId = deviceId.substring(deviceId.length() - 4);
                    }
                    deviceId = "TABLET " + deviceId;
                } else {
                    deviceId = "TABLET_1";
                }

                name = deviceId;
            } else {
                name = nameField.getText().toString();
            }
            request.put("name", name);

            // Check the view label
            Button b = (Button) findViewById(R.id.register);
            String registerText = getApplicationContext().getResources().getString(R.string.registerAnyway);

            // licenseCheck is 0 only when the button text equals the registerAnyway string, which
            // the "-8" handling in onPostExecute sets. Otherwise it is 1.
            if(null!=b && null!=b.getText() && b.getText().equals(registerText)) {
                request.put("licenseCheck", 0);
            }else{
                request.put("licenseCheck", 1);
            }

            String adId = prefs.getString("AD_ID_PREFS_KEY", "");
            if (adId != null && adId.length() > 0) {
                request.put("adId", adId);
            }

            request.put("isDeviceOwnerApp" ,MonitorState.isDeviceOwnerApp(getApplicationContext()));

            JSONObject responseData = ServerConnector.doPostHttps("/rest/register", request, getApplicationContext());
            String responseCode = responseData.getString("responseCode");
            // Everything below is persisted only on code "0". Device-owner restrictions are
            // applied before the preferences are written.
            if (responseCode != null && responseCode.equalsIgnoreCase("0")) {


                // if device owner then add the restrictions
                if(MonitorState.isDeviceOwnerApp(getApplicationContext())) {

                    applyDeviceRestrictions(getApplicationContext());

                }


                String userId = responseData.getString("userID");
                String phoneId = null;
                if (responseData.has("phoneId")) {
                    phoneId = responseData.getString("phoneId");
                }

                // Falls back to userId when the response has no phoneId.
                if (phoneId == null)
                    phoneId = userId;

                SharedPreferences.Editor editor = getSharedPreferences("monitor", Context.MODE_PRIVATE).edit();
                editor.putString("userID", userId);
                editor.putString("phoneId", phoneId);
                editor.putLong("regDate", Calendar.getInstance().getTimeInMillis());
                editor.putString("phoneNo", phoneField.getText().toString());
                editor.putString("email", emailField.getText().toString());
                // The admin password is stored both as typed and as a SHA-1 hash. A hashing
                // failure is ignored, so the plain value is still saved.
                editor.putString("adminPassword", adminPasswordField.getText().toString());

                try {
                    editor.putString("adminPasswordHash", HashHelper.sha1Hex(adminPasswordField.getText().toString()));
                } catch (Exception e) {
                    // ignore
                }

                editor.putBoolean("appRegistered", true);
                editor.putBoolean("regScreen", true);
                Calendar c = Calendar.getInstance();
                editor.putString("registrationTime", c.getTime().toLocaleString());
                editor.putLong("registrationTimeMillis", System.currentTimeMillis());

                editor.putBoolean("appRegisteredBeforePortalRelease", false);
                // commit writes synchronously on this background thread, so the values are stored
                // before onPostExecute routes onward.
                editor.commit();


                MonitorState.setWebFilterActive(true);
                SharedPreferences phonePrefs = getSharedPreferences(
                        "adminphones", 0);

                String adminNumber = phonePrefs.getString("adminPhones", "");
                SharedPreferences.Editor phoneEditor = phonePrefs.edit();
                // Replaces the stored admin phones with the form value.
                phoneEditor.putString("adminPhones",
                        adminPhonesField.getText().toString());
                phoneEditor.commit();
                SharedPreferences usagePrefs = getSharedPreferences(
                        "report.usage", 0);
                SharedPreferences.Editor usageEditor = usagePrefs.edit();
                // Marks the usage report as just sent, starting its timing from registration.
                usageEditor.putLong("report.usage.last_sent",
                        System.currentTimeMillis());
                usageEditor.commit();

            }
            // Adding event tracking
            Tracker t = MyApplication.getTracker();
            HitBuilders.EventBuilder yesEvent = new HitBuilders.EventBuilder();
            yesEvent.setCategory("Register");
            yesEvent.setAction("register");
            yesEvent.setLabel("Tablet_Security");
            yesEvent.setValue(1L);
            t.send(yesEvent.build());
            return responseData;
        }
    }
    
    /**
     * Acts only when DevicePolicyManager is available and DeviceAdminSample is an active admin. On
     * runtime-permission builds it adds the "no_safe_boot" user restriction and, where supported,
     * enables the backup service. Any exception is logged and swallowed so registration still
     * completes.
     */
    private void applyDeviceRestrictions(Context context){
 
        final String safeBootKey ="no_safe_boot";
        
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
         if (null == mDPM) {
            return;
        }
        try
        {
            ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);
 
            long seed = System.currentTimeMillis();
 
            Random r = new Random(seed);
 
            r.nextBytes("12345678900987654321123456789012".getBytes());

            if (mDPM.isAdminActive(mDeviceAdmin)) {

                if(BuildUtil.supportsRuntimePermissions()) {


                    mDPM.addUserRestriction(mDeviceAdmin, safeBootKey);

                    if(BuildUtil.supportsBackupServiceToggle()) {
                        mDPM.setBackupServiceEnabled(mDeviceAdmin, true);
                    }


                    Logger.log("BaseUserRegActivity", "enableRestrictions() add " + " DISALLOW_SAFE_BOOT restriction.");
                }

            }

        }
        catch (Exception ex)
        {
            Logger.log("BaseUserRegActivity", "PowerOffBroadCastReceiver: Error in power off:"+ex.getLocalizedMessage());
        }
        
       
        
    }
    
    
    
}
