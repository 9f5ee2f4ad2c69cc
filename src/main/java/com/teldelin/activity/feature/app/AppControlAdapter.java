/*
 * Binds a list of per-app control settings to rows that show the app's icon and label, weekday and
 * weekend limit text, and two toggles for allowed, always blocked or time limited. Each row's
 * buttons carry its AppControlSetting as their tag, so the shared click handlers know which
 * setting to change. The toggle handlers change the setting's flags and pass it to saveAndNotify,
 * which writes it to AppInfoRegistry and the database, redraws the list and flags the change. The
 * limits button opens AppDailyLimitDialog with the setting in its arguments. Resources, the
 * fragment manager and the activity come from the owning fragment, so the adapter only works while
 * that fragment is attached.
 */
package com.teldelin.activity.feature.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.tabletsecurity.R;

import java.util.List;

public class AppControlAdapter extends BaseAdapter {

	private Context context;
	private List<AppControlSetting> settings;
	private Fragment fragment;
	/**
	 * When true, getView never touches the toggle icons or buttons, so a recycled row keeps what
	 * it showed before. The toggle handlers then skip the state change but still save.
	 */
	private boolean hideToggles;
	/**
	 * Holds this same instance; saveAndNotify redraws the list through it.
	 */
	public AppControlAdapter self;

	public AppControlAdapter(Context context,
			List<AppControlSetting> appSettings, boolean hideToggles,
			Fragment fragment) {
		this.context = context;
		this.settings = appSettings;
		this.hideToggles = hideToggles;
		this.fragment = fragment;
		this.self = this;
	}

	@Override
	public int getCount() {
		// The list is kept by reference, so the count follows any change the caller makes to it;
		// the list must not be null.
		return this.settings.size();
	}

	@Override
	public Object getItem(int position) {
		return this.settings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it is not stable when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AppControlSetting appSetting = this.settings.get(position);
		ViewHolder holder = null;
		// The views are inflated and looked up only for a new row; a recycled row gets its holder
		// back from the tag.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.appcontrol_row_new, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) rowView.findViewById(R.id.appIcon);
			holder.nameView = (TextView) rowView.findViewById(R.id.appName);

			holder.allowIcon = (ImageView) rowView
					.findViewById(R.id.iconAllowBlock);
			holder.allowToggle = (ToggleButton) rowView
					.findViewById(R.id.buttonAllowBlock);
			holder.allowToggle.setTextOn(context.getResources().getString(
					R.string.setAllowed));
			holder.allowToggle.setTextOff(context.getResources().getString(
					R.string.setBlocked));

			holder.timeIcon = (ImageView) rowView
					.findViewById(R.id.iconTimedNotTimed);
			holder.timeToggle = (ToggleButton) rowView
					.findViewById(R.id.buttonTimeNotTimed);
			holder.timeToggle.setTextOn(context.getResources().getString(
					R.string.setAlways));
			holder.timeToggle.setTextOff(context.getResources().getString(
					R.string.setTimed));

			holder.weekdayText = (TextView) rowView
					.findViewById(R.id.weekdayLimit);
			holder.weekendText = (TextView) rowView
					.findViewById(R.id.weekendLimit);

			holder.limitsButton = (Button) rowView
					.findViewById(R.id.buttonSetLimits);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		PackageManager manager = context.getPackageManager();
		try {
			String packageName = appSetting.getPackageName();
			ApplicationInfo info = manager.getApplicationInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			// The icon size is 40 by 40 raw pixels, so how big it looks changes with screen
			// density.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40, 40);
			holder.icon.setLayoutParams(lp);
			holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
			String excpLabel = info.loadLabel(manager).toString();
			// One app label, matched without regard to case, gets a fixed display name and a
			// bundled logo in place of the package's own label and icon.
			if (excpLabel != null
					&& excpLabel.equalsIgnoreCase("Brightnest")) {
				holder.nameView.setText("Browser (Brightnest)");
				holder.icon.setImageResource(R.drawable.safebrowser_logo);
			} else {
				holder.nameView.setText(info.loadLabel(manager).toString());
				holder.icon.setImageDrawable(info.loadIcon(manager));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package is not installed, the row shows the not-found text and no icon. The
			// limits and toggles below are still bound from the setting.
			holder.nameView.setText(R.string.appNameNotFound);
			holder.icon.setImageDrawable(null);
		}

		// Show Daily limits info if not always blocked
		if (appSetting.isAlwaysBlocked()) {
			holder.limitsButton.setVisibility(View.GONE);

			holder.weekdayText.setText(R.string.appIsBlockedAlways);
			holder.weekendText.setText(R.string.dailyLimitsNotApplicable);
		} else {
			holder.limitsButton.setVisibility(View.VISIBLE);
			holder.limitsButton.setEnabled(true);
			// The name array has to have at least seven entries, because formatLimit reads indexes
			// 0 to 6.
			final String[] limitNames = fragment.getActivity()
					.getResources().getStringArray(R.array.appDailyLimit);
			// Set daily time limits
			int limit = appSetting.getWeekdayLimit();
			// Example: a weekday limit of 45 gives the weekdays string, then ": ", then
			// limitNames[2].
			StringBuilder builder = new StringBuilder(context.getResources()
					.getString(R.string.weekdays)).append(": ").append(
					this.formatLimit(limitNames, limit));
			holder.weekdayText.setText(builder);
			limit = appSetting.getWeekendLimit();
			builder = new StringBuilder(context.getResources().getString(
					R.string.weekends)).append(": ").append(
					this.formatLimit(limitNames, limit));
			holder.weekendText.setText(builder);

			// Button for daily limits dialog
			holder.limitsButton.setTag(appSetting);
			holder.limitsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppControlAdapter.this.showLimitDialog(v);
				}
			});
		}

		// Block/notBlocked icons and buttons
		if (!this.hideToggles) {
			// alwaysBlocked is tested first, so a setting with both flags set is shown as always
			// blocked. The allow toggle is checked for both blocked states and unchecked for
			// allowed. The time toggle is checked only when the app is time limited, and it is
			// hidden when the app is allowed.
			if (appSetting.isAlwaysBlocked()) {// Always Blocked
				holder.allowIcon.setImageResource(R.drawable.blocked);
				holder.allowIcon.setVisibility(View.VISIBLE);
				holder.allowToggle.setChecked(true);
				holder.allowToggle.setVisibility(View.VISIBLE);

				holder.timeIcon.setImageResource(R.drawable.device_access_time);
				holder.timeIcon.setVisibility(View.INVISIBLE);

				holder.timeToggle.setChecked(false);
				holder.timeToggle.setVisibility(View.VISIBLE);
			} else if (appSetting.isTimeLimited()) {// TimeLimited
				holder.allowIcon.setImageResource(R.drawable.blocked);
				holder.allowIcon.setVisibility(View.VISIBLE);
				holder.allowToggle.setChecked(true);
				holder.allowToggle.setVisibility(View.VISIBLE);

				holder.timeIcon.setImageResource(R.drawable.device_access_time);
				holder.timeIcon.setVisibility(View.VISIBLE);

				holder.timeToggle.setChecked(true);
				holder.timeToggle.setVisibility(View.VISIBLE);
			} else {// Allowed
				holder.allowIcon.setImageResource(R.drawable.tick_green);
				holder.allowIcon.setVisibility(View.VISIBLE);
				holder.allowToggle.setChecked(false);
				holder.allowToggle.setVisibility(View.VISIBLE);

				holder.timeIcon.setImageResource(R.drawable.device_access_time);
				holder.timeIcon.setVisibility(View.INVISIBLE);

				holder.timeToggle.setChecked(false);
				holder.timeToggle.setVisibility(View.INVISIBLE);
			}
		}

		// Listeners
		holder.allowToggle.setTag(appSetting);
		holder.allowToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppControlAdapter.this.onAllowToggle(v);

			}
		});

		holder.timeToggle.setTag(appSetting);
		holder.timeToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppControlAdapter.this.onTimedToggle(v);

			}
		});

		return rowView;
	}

	// Convert daily limit from integer value to display string
	private String formatLimit(String[] limitNames, int howmuch) {
		// Only the seven listed values map to their own name. Values -1, 0 and any value not
		// listed all fall back to index 0; for example 90 gives limitNames[0].
		switch (howmuch) {
		case -1:
			return limitNames[0];
		case 0:
			return limitNames[0];
		case 30:
			return limitNames[1];
		case 45:
			return limitNames[2];
		case 60:
			return limitNames[3];
		case 120:
			return limitNames[4];
		case 180:
			return limitNames[5];
		case 240:
			return limitNames[6];
		default:
			return limitNames[0];
		}
	}

	// Display Dialog to set daily limit
	private void showLimitDialog(View v) {
		Button button = (Button) v;
		AppControlSetting appControlSetting = (AppControlSetting) button
				.getTag();

		// Create a new instance and display as dialog
		Bundle bundle = new Bundle();

		PackageManager manager = context.getPackageManager();
		try {
			String packageName = appControlSetting.getPackageName();
			ApplicationInfo info = manager.getApplicationInfo(packageName,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// AppDailyLimitDialog.onCreate reads the setting back under this same key.
		bundle.putSerializable("appPackage", appControlSetting);

		FragmentManager fragManager = this.fragment.getFragmentManager();
		FragmentTransaction fragTrans = fragManager.beginTransaction();
		String dialogTag = "DIALOG";
		// Remove previous dialog
		Fragment prevFrag = fragManager.findFragmentByTag(dialogTag);
		// Any open dialog with the same tag is removed in the same transaction, so only one limits
		// dialog shows at a time. The back stack entry lets Back close it, and show commits the
		// transaction.
		if (prevFrag != null) {
			fragTrans.remove(prevFrag);
		}
		fragTrans.addToBackStack(null);
		// Create and show the dialog
		AppDailyLimitDialog appDailyLimitDialog = new AppDailyLimitDialog();
		appDailyLimitDialog.setArguments(bundle);
		appDailyLimitDialog.show(fragTrans, dialogTag);
	}

	/**
	 * From always blocked or time limited the setting becomes allowed; from allowed it becomes
	 * always blocked. Both flags are written each time, so they never end up both true. A row with
	 * no tag returns without saving.
	 */
	public void onAllowToggle(View v) {
		ToggleButton toggle = (ToggleButton) v;
		final AppControlSetting appSetting = (AppControlSetting) toggle
				.getTag();
		if (appSetting == null) {
			return;
		}

		if (!hideToggles) {
			if (appSetting.isAlwaysBlocked()) {// Is Always Blocked ==> Set to
												// Allowed
				appSetting.setAlwaysBlocked(false);
				appSetting.setTimeLimited(false);
			} else if (appSetting.isTimeLimited()) {
				appSetting.setTimeLimited(false);
				appSetting.setAlwaysBlocked(false);
			} else {// Is Allowed ==> Set to always blocked
				appSetting.setAlwaysBlocked(true);
				appSetting.setTimeLimited(false);
			}
		}

		// Save
		saveAndNotify(appSetting);
	}

	/**
	 * A ToggleButton flips its checked state before its click listener runs, so isChecked here is
	 * the new state. Checked means time limited and unchecked means always blocked.
	 */
	public void onTimedToggle(View v) {
		ToggleButton timeToggle = (ToggleButton) v;
		final AppControlSetting appSetting = (AppControlSetting) timeToggle
				.getTag();
		if (appSetting == null) {
			return;
		}

		if (!hideToggles) {
			if (timeToggle.isChecked()) {// Was Always Blocked ==> Set to Daily
											// Limits
				appSetting.setTimeLimited(true);
				appSetting.setAlwaysBlocked(false);
			} else { // Was Daily Limits ==> Set to Always Blocked
				appSetting.setTimeLimited(false);
				appSetting.setAlwaysBlocked(true);
			}
		}

		// This check runs whichever state was picked, and the setting is saved after it either
		// way.
		if (AppControlUtil
				.hasNoBlockedSchedules(this.fragment.getActivity())) {
			AppControlUtil.showNoSchedulesDialog(this.fragment.getActivity());
		}

		// Save
		saveAndNotify(appSetting);
	}

	/**
	 * The setting passed in is the same object held in the adapter's list, because the tag was set
	 * from it. That is why the redraw shows the new state without reloading anything. The order is
	 * registry, then database, then redraw, then the changed flag.
	 */
	private void saveAndNotify(AppControlSetting appSetting) {
		AppInfoRegistry.getInstance().addOrUpdateApp(appSetting);
		MonitorDatabaseAdapter databaseAdapter = new MonitorDatabaseAdapter(
				this.fragment.getActivity());
		databaseAdapter.open();
		databaseAdapter.upsertApp(appSetting);
		databaseAdapter.noOp();

		this.self.notifyDataSetChanged();

		AppControlUtil.markSettingChanged(this.fragment.getActivity());
	}

	/**
	 * Caches the looked-up child views of one row so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView nameView;
		TextView weekdayText;
		TextView weekendText;
		ImageView allowIcon;
		ToggleButton allowToggle;
		ImageView timeIcon;
		ToggleButton timeToggle;
		Button limitsButton;

	}
}
