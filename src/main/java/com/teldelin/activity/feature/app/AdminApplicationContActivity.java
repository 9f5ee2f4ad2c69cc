/*
 * Shows a block screen for a restricted app and lets that app through once the admin password is
 * entered. onResume reads the PACKAGE, BROWSER_BLOCK, TEXT_APP_BLOCK and
 * LAUNCHER_MODE_START_ADMIN_TAMPER extras from the current intent, which onNewIntent keeps up to
 * date. It then picks one of five screen variants and clears both the stored PACKAGE preference
 * and the approved package held by MonitorState. enter either opens a browser's Settings page, for
 * the browser-block marker, or checks the typed password against the plain and hashed values in
 * the "monitor" preferences. On a match it approves the package, closes the activity and uploads a
 * success alert; the back key clears any approval and goes to the home screen.
 */
package com.teldelin.activity.feature.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelin.activity.FontActivity;
import com.teldelin.blockscreen.BlockScreenLauncher;
import com.teldelin.bo.PhoneAlertsBO;
import com.teldelin.broadcaster.feature.AndroidBrowserMonitorBR;
import com.teldelin.command.PhoneAlertSender;
import com.teldelin.service.LockScreenService;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;
import com.teldelin.util.HashHelper;
import com.teldelin.util.Logger;

import org.json.JSONObject;

public class AdminApplicationContActivity extends FontActivity {

	private static final String TAG = AdminApplicationContActivity.class.getSimpleName();

	/**
	 * Either the package of the blocked app or one of the marker values
	 * BLOCK_BROWSER_INTENT_BUNDLE_NAME or defaultSMSChange. It stays empty until an onResume finds
	 * a PACKAGE extra.
	 */
	private String packageName = "";
	private boolean browserBlock = false;
	/**
	 * When set, onResume shows the device-admin block message and asks LockScreenService to stop
	 * launcher mode.
	 */
	private boolean launcherModeAdminTamper = false;
	private boolean textAppBlock = false;

	/**
	 * What this does depends on the packageName read by the last onResume. For the browser-block
	 * marker it opens Settings and checks no password. Otherwise it validates the password typed
	 * on the screen.
	 */
	public void enter(View v) {
		Logger.log(TAG, " START :: enter()");

		if (this.packageName.equalsIgnoreCase("BLOCK_BROWSER_INTENT_BUNDLE_NAME")) {
			// Resets the received-byte readings kept by AndroidBrowserMonitorBR to 0 before
			// leaving for Settings.
			AndroidBrowserMonitorBR.lastUidRxBytes = 0L;
			AndroidBrowserMonitorBR.lastTotalRxBytes = 0L;

			Intent intent;
			try {
				Log.d(TAG, " enter :: starting ACTION_APPLICATION_DETAILS_SETTINGS ");
				final SharedPreferences prefs = getSharedPreferences("monitor", Context.MODE_PRIVATE);
				// isChromeSelected defaults to true, so when no choice has been stored the Chrome
				// details page is opened.
				final boolean isChrome = prefs.getBoolean("isChromeSelected", true);

				if (isChrome) {
					// Let the Settings app through while the browser's app details are shown.
					MonitorState.getInstance().setApprovedPackageName("com.android.settings");

					intent = new Intent(
							android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					final Uri uri = Uri.parse("package:" + "com.android.chrome");
					intent.setData(uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent);

				} else if (prefs.getBoolean("webFilterAOSPStatus", true)) {
					MonitorState.getInstance().setApprovedPackageName("com.android.settings");

					intent = new Intent(
							android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					final Uri uri = Uri.parse("package:"
							+ "com.android.browser");
					intent.setData(uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent);
				} else {
					// When neither browser applies, it falls back to the full list of apps in
					// Settings.
					intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} catch (final ActivityNotFoundException e) {
				// If no activity can handle the details intent for the package, the full app list
				// is opened instead.
				Log.d(TAG, " START :: ActivityNotFoundException: " + e.getMessage());
				intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			return;

		} else {
			final TextView viewAdminMsg = (TextView) findViewById(R.id.adminMsg);
			// Clears any error left by an earlier failed attempt before the new check.
			viewAdminMsg.setText("");

			final EditText edittext = (EditText) findViewById(R.id.adminLogPassword);
			final String ent = edittext.getText().toString();

			final Context ctx = getApplicationContext();
			final SharedPreferences prefs = ctx.getSharedPreferences("monitor", Context.MODE_PRIVATE);
			// The stored plain password defaults to empty. The ent.length() > 0 test below stops
			// an empty entry from matching an unset password.
			final String pw = prefs.getString("adminPassword", "");

			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

			// Also accept a match against the stored password hash.
			String enterdHashedAdminPaswd = "";
			final String savedHashedAdminPassword = prefs.getString(
					"adminPasswordHash", "");
			try {
				enterdHashedAdminPaswd = HashHelper.sha1Hex(ent);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			// Accepts either of two matches. One is a non-empty entry equal to adminPassword. The
			// other is a non-empty SHA-1 hex of the entry equal to adminPasswordHash. For an entry
			// "abc", adminPassword is compared with "abc" and adminPasswordHash with
			// sha1Hex("abc"). Both comparisons are case sensitive.
			if ((ent.length() > 0 && pw.contentEquals(ent))
					|| (enterdHashedAdminPaswd.length() > 0 && savedHashedAdminPassword
							.contentEquals(enterdHashedAdminPaswd))) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("PACKAGE", this.packageName);
				// commit writes synchronously, so PACKAGE is stored before the activity finishes.
				// The next onResume removes it again.
				editor.commit();

				// From here the blocked package counts as approved in MonitorState, until this
				// screen resumes again or the back key clears it.
				MonitorState.getInstance().setApprovedPackageName(this.packageName);
				// finish only schedules the close, so the alert below is still built and sent.
				finish();
				// Report the successful password entry
				final PhoneAlertsBO alertBO = new PhoneAlertsBO();
				alertBO.setAlertType(21);
				alertBO.setTime(System.currentTimeMillis());
				// Records whether the device uses automatic time, as MonitorState reports it, next
				// to the timestamp.
				alertBO.setTimeAccurate(MonitorState.getInstance().isAutoTimeEnabled(
						getApplicationContext()));

				final JSONObject activationRequestJson = new JSONObject();

				// Any JSON failure is swallowed. The alert is still uploaded with whatever fields
				// were put before the failure.
				try {
					activationRequestJson.put("topic",
							getApplicationContext().getResources().getString(
									R.string.password_succeeded_alert_topic));

					final SharedPreferences prefss = getApplicationContext().getSharedPreferences(
							"user.info", Context.MODE_PRIVATE);
					// Retrieve saved user info
					final String phoneNumberLast = prefss.getString(
							"user.info.phone",
							"");
					// The device field is left out when no phone number is stored under
					// user.info.phone.
					if ((phoneNumberLast != null) && (phoneNumberLast.length() > 0)) {
						activationRequestJson.put("device", phoneNumberLast);
					}
					activationRequestJson.put("details",
							getApplicationContext().getResources().getString(
									R.string.password_succeeded_alert_details));
				} catch (final Exception e) {
				}

				alertBO.setContent(activationRequestJson);
				final PhoneAlertSender alertSender = new PhoneAlertSender(getApplicationContext());
				alertSender.uploadAlertInBackground(alertBO);
			} else {

				// On a mismatch the activity stays open and shows the login error in red. The
				// typed password is not cleared.
				final String msg = getResources().getString(R.string.adminLoginErrorLabel);
				final TextView textview = (TextView) findViewById(R.id.adminMsg);
				textview.setText(msg);
				textview.setTextColor(getResources().getColor(R.color.red));
			}
		}

		Logger.log(TAG, " END :: enter()");
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a new instance this always logs the initial empty value, because onResume has not yet
		// read the extras.
		Logger.log(TAG, " START :: onCreate(): package name: " + this.packageName);
		// Partner fonts are applied to the title and both buttons only for one channel name; other
		// channels just inflate the layout. The block screen itself is set up in onResume, which
		// inflates the layout again on every resume.
		if (getResources().getString(R.string.channelName).equalsIgnoreCase("ExampleCarrier")) {
			setContentViewWithFont(R.layout.app_controller_admin_login);
			final TextView title = (TextView) findViewById(R.id.appControlAppTitle);
			FontUtils.applyPartnerFont(this, title);

			final Button set = (Button) findViewById(R.id.set);
			FontUtils.applyPartnerFont(this, set);
			final Button info = (Button) findViewById(R.id.showAppDetails);
			FontUtils.applyPartnerFont(this, info);

		} else {
			setContentViewWithFont(R.layout.app_controller_admin_login);
			final TextView title = (TextView) findViewById(R.id.appControlAppTitle);
		}
		Logger.log(TAG, " END :: onCreate()");
	}

	/**
	 * Only the back key is handled. It clears the approval, starts the home screen and returns
	 * true to consume the key. If starting home throws, it returns false and reports the key as
	 * not handled. The home key is only logged, and every other key returns false.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		Logger.log(TAG, " END :: enter()");
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Logger.log(TAG, "home key is pressed. ");
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Clears the approval first, so leaving with back never leaves the blocked package
			// approved.
			MonitorState.getInstance().setApprovedPackageName("");

			// This will force launch system home screen.
			try {
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
			} catch(Exception ex) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current. When a running instance is reused, onResume then
		// reads the new extras and not the ones it was first started with.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		try {

			super.onResume();

			final Bundle extras = getIntent().getExtras();
			// The fields are overwritten only when the intent carries extras. With none, the
			// values from the previous resume stay in force.
			if (extras != null) {
				this.packageName = extras.getString("PACKAGE", "");
				// Missing boolean extras read as false, and a missing PACKAGE reads as empty.
				this.browserBlock = extras.getBoolean("BROWSER_BLOCK");
				this.launcherModeAdminTamper = extras
						.getBoolean("LAUNCHER_MODE_START_ADMIN_TAMPER");
				this.textAppBlock = extras.getBoolean("TEXT_APP_BLOCK");
				Logger.log(TAG, " onResume(): textAppBlock: " + this.textAppBlock);
			}
			Logger.log(getClass().getSimpleName(), "onResume(): The package name is: "
					+ this.packageName);
			setContentViewWithFont(R.layout.app_controller_admin_login);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			String title = "";
			// Variants are checked in this order: the browser-block marker, BROWSER_BLOCK,
			// TEXT_APP_BLOCK, the defaultSMSChange marker, then the ordinary app block. The first
			// match wins. For example, a PACKAGE of BLOCK_BROWSER_INTENT_BUNDLE_NAME with
			// BROWSER_BLOCK true shows the first variant.
			if (this.packageName.equalsIgnoreCase("BLOCK_BROWSER_INTENT_BUNDLE_NAME")) {
				Logger.log(TAG, " onResume(): BLOCK_BROWSER_INTENT_BUNDLE_NAME");
				final TextView appLabel = (TextView) findViewById(R.id.appControlAppTitle);
				appLabel.setVisibility(View.GONE);

				final TextView textView = (TextView) findViewById(R.id.info);

				// Based on incognito status, show message
				if (MonitorState.isAppControlEnabled()) {
					textView.setText(getResources().getString(
							R.string.webfilterIncognitoBlockMessage));
				} else {
					textView.setText(getResources().getString(R.string.webfilterBlockMessage));
				}

				final EditText pwdText = (EditText) findViewById(R.id.adminLogPassword);
				pwdText.setVisibility(View.GONE);
				final TextView adminErrorMsg = (TextView) findViewById(R.id.adminMsg);
				adminErrorMsg.setVisibility(View.GONE);
				final Button btnSet = (Button) findViewById(R.id.set);
				btnSet.setVisibility(View.GONE);
				// Only the details button is left visible here. It calls enter, which takes the
				// Settings path for this marker.
				final Button btneOk = (Button) findViewById(R.id.showAppDetails);
				btneOk.setVisibility(View.VISIBLE);
				btneOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						enter(v);
					}
				});

			} else if (this.browserBlock) {
				Logger.log(TAG, " onResume(): Other BLOCK_OTHER_BROWSER_INTENT_BUNDLE_NAME");
				final ImageView imageView = (ImageView) findViewById(R.id.ImageView01);
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.blocked_big));

				final TextView appTitle = (TextView) findViewById(R.id.appControlAppTitle);
				final PackageManager packageManager = this.getPackageManager();
				// Falls back to the raw package name as the title when either the lookup or the
				// cast of the label to String throws.
				try {
					final ApplicationInfo appInfo = packageManager
							.getApplicationInfo(this.packageName,
									PackageManager.GET_ACTIVITIES);
					title = (String) packageManager.getApplicationLabel(appInfo);
				} catch (final Exception e) {
					title = this.packageName;
				}
				if (appTitle != null) {
					appTitle.setText(title);
				}

				final TextView textView = (TextView) findViewById(R.id.info);
				textView.setText(getResources().getString(
						R.string.webfilterBlockOtherBrowserMessage));

				final EditText pwdText = (EditText) findViewById(R.id.adminLogPassword);
				pwdText.setVisibility(View.GONE);
				final Button btnSet = (Button) findViewById(R.id.set);
				btnSet.setVisibility(View.GONE);
				final Button btneOk = (Button) findViewById(R.id.showAppDetails);
				btneOk.setVisibility(View.GONE);

				// Shows the launch area. Both its icon and its button call launchAppBrowser.
				final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.launchMMGBrowserArea);
				linearLayout.setVisibility(View.VISIBLE);

				final ImageView iconView = (ImageView) findViewById(R.id.iconMMGBrowser);
				iconView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						launchAppBrowser();
					}
				});

				final Button btnLaunch = (Button) findViewById(R.id.buttonLaunchMMGBrowser);
				btnLaunch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						launchAppBrowser();
					}
				});

			} else if (this.textAppBlock) {
				// Reuses the same launch area with the messenger icon and text swapped in. Both
				// controls call launchAppMessenger.
				Logger.log(TAG, " onResume(): set up textAppBlock screen " + this.textAppBlock);
				final ImageView imageView = (ImageView) findViewById(R.id.ImageView01);
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.blocked_big));

				final TextView textView = (TextView) findViewById(R.id.info);
				textView.setText(getString(R.string.disableKnownMessagingApps));
				textView.setVisibility(View.VISIBLE);

				final EditText pwdText = (EditText) findViewById(R.id.adminLogPassword);
				pwdText.setVisibility(View.GONE);

				final Button btnSet = (Button) findViewById(R.id.set);
				btnSet.setVisibility(View.GONE);

				final Button btneOk = (Button) findViewById(R.id.showAppDetails);
				btneOk.setVisibility(View.GONE);

				final TextView messagingAppText = (TextView) findViewById(R.id.mmgAppText);
				messagingAppText.setText(getString(R.string.teldelin_messaging_app));
				messagingAppText.setVisibility(View.VISIBLE);

				final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.launchMMGBrowserArea);
				linearLayout.setVisibility(View.VISIBLE);

				final ImageView iconView = (ImageView) findViewById(R.id.iconMMGBrowser);
				iconView.setImageResource(R.drawable.ic_launcher_messenger);
				iconView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						launchAppMessenger();
					}
				});

				final Button btnLaunch = (Button) findViewById(R.id.buttonLaunchMMGBrowser);
				btnLaunch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						launchAppMessenger();
					}
				});
			} else if (this.packageName.equalsIgnoreCase("defaultSMSChange")) {
				final ImageView imageView = (ImageView) findViewById(R.id.ImageView01);
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.blocked_big));

				final TextView textView = (TextView) findViewById(R.id.info);
				textView.setText(getString(R.string.disableMMGMessengerForAccess));
				textView.setVisibility(View.VISIBLE);

				final EditText pwdText = (EditText) findViewById(R.id.adminLogPassword);
				pwdText.setVisibility(View.GONE);

				final Button btnSet = (Button) findViewById(R.id.set);
				btnSet.setVisibility(View.GONE);

				final Button btneOk = (Button) findViewById(R.id.showAppDetails);
				btneOk.setText(getString(R.string.ok));
				btneOk.setVisibility(View.VISIBLE);
				// OK sends the user to the home screen and closes this activity. Nothing is
				// approved on this path.
				btneOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
						homeIntent.addCategory(Intent.CATEGORY_HOME);
						homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(homeIntent);
						finish();
					}
				});
			} else {
				// The tamper message replaces the info text. The password field and set button
				// stay visible in this variant unless the package is the system UI.
				if (this.launcherModeAdminTamper) {
					final TextView infoView = (TextView) findViewById(R.id.info);
					infoView.setText(getResources().getString(
							R.string.deviceAdminSettingBlock));
				}
				final ImageView imageView = (ImageView) findViewById(R.id.ImageView01);
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.blocked_big));

				final Button btneOk = (Button) findViewById(R.id.showAppDetails);
				btneOk.setVisibility(View.GONE);

				final TextView textView = (TextView) findViewById(R.id.appControlAppTitle);
				// The system UI package gets the title Recent Apps. Its password field and set
				// button are hidden, so the screen offers no way to unlock it.
				if ((this.packageName != null)
						&& this.packageName.equalsIgnoreCase("com.android.systemui")) {
					title = "Recent Apps";
					final EditText pwdText = (EditText) findViewById(R.id.adminLogPassword);
					pwdText.setVisibility(View.GONE);
					final Button btnSet = (Button) findViewById(R.id.set);
					btnSet.setVisibility(View.GONE);

					final TextView infoView = (TextView) findViewById(R.id.info);
					infoView.setText(getResources().getString(
							R.string.useOfRecentAppRestricted));
				} else {
					// Uses the installed app's label as the title, or the raw package name if the
					// lookup or the cast fails.
					final PackageManager packageManager = this.getPackageManager();
					try {
						final ApplicationInfo appInfo = packageManager
								.getApplicationInfo(this.packageName,
										PackageManager.GET_ACTIVITIES);
						title = (String) packageManager.getApplicationLabel(appInfo);
					} catch (final Exception e) {
						title = this.packageName;
					}
				}
				if (textView != null) {
					textView.setText(title);
				}
				Logger.log(TAG, " onResume(): app block: " + title);
			}
			Log.d(getClass().getSimpleName(), "AdminApplicationContActivity. onResume()");
			// Asks LockScreenService to stop launcher mode. From API 26, startForegroundService is
			// needed because background service starts are restricted there.
			if (this.launcherModeAdminTamper) {
				final Intent myIntent = new Intent(getApplicationContext(), LockScreenService.class);
				myIntent.putExtra("LAUNCHER_MODE_KEY",
						"LAUNCHER_MODE_STOP");
				if (Build.VERSION.SDK_INT >= 26) {
					startForegroundService(myIntent);
				} else {
					startService(myIntent);
				}
			}
			final Context ctx = getApplicationContext();
			final SharedPreferences prefs = ctx.getSharedPreferences("monitor", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			// Every resume clears PACKAGE and the approved package. An approval granted by enter
			// therefore lasts only until this screen is shown again.
			editor.remove("PACKAGE");
			editor.apply();

			MonitorState.getInstance().setApprovedPackageName("");

		} catch (final Exception e) {
			// Even on failure, the same two resets are done, so no earlier approval survives the
			// error.
			Log.e(TAG, "onResume() failed", e);
			MonitorState.getInstance().setApprovedPackageName("");
			getSharedPreferences("monitor", Context.MODE_PRIVATE).edit().remove("PACKAGE").apply();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.log(TAG, " END :: enter()");
	}

	/**
	 * Hands off to BlockScreenLauncher.openBlockScreen from the browser launch area.
	 */
	private void launchAppBrowser() {
		BlockScreenLauncher.openBlockScreen(this);
	}

	/**
	 * Hands off to BlockScreenLauncher.hideBlockScreen from the messenger launch area.
	 */
	private void launchAppMessenger() {
		BlockScreenLauncher.hideBlockScreen(this);
	}
}
