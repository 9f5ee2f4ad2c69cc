/*
 * Dialog for choosing one app's weekday and weekend daily limits from a fixed list. The setting
 * arrives in the arguments, read in onCreate. onStart sizes the window by layout tag, fills both
 * lists and checks the rows that match the stored limits. A click in either list sets
 * limitsChanged. If that flag is set, onStop turns the checked rows into limit values, saves the
 * setting to the database and AppInfoRegistry, flags the change and calls the host activity's
 * onDailyLimitChanged.
 */
package com.teldelin.activity.feature.app;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.tabletsecurity.R;

public class AppDailyLimitDialog extends DialogFragment {

	/**
	 * The host activity must implement this; onAttach enforces it.
	 */
	public interface AppDailyLimitChangeListener {
		public void onDailyLimitChanged();
	}

	private String layoutTag;
	private TextView appNameView;
	private ListView weekdayList;
	private ListView weekendList;
	private DailyLimitAdapter weekdayAdapter;
	private DailyLimitAdapter weekendAdapter;
	private Button doneButton;
	private AppControlSetting appSetting;
	/**
	 * Any item click sets this, even a click on the row that was already checked. It is the only
	 * gate for saving in onStop.
	 */
	private boolean limitsChanged;
	private AppDailyLimitChangeListener changeListener;

	public AppDailyLimitDialog() {
		super();
	}

	// Save weekDay and WeekendLimit in AppControlSetting
	private void saveLimits() {

		// The values array has to line up, index by index, with the appDailyLimit names shown in
		// the lists. For example, row 2 is the one onStart checks for a limit of 45, so values[2]
		// is what is saved.
		final int[] limits = getActivity().getResources().getIntArray(
				R.array.appDailyLimitValues);
		// Save weekday limit
		int pos = weekdayList.getCheckedItemPosition();
		// A list with no checked row keeps its stored limit. onStart checks one whenever the
		// package name is found.
		if (pos >= 0) {
			int weekdayLimit = limits[pos];
			appSetting.setWeekdayLimit(weekdayLimit);
		}

		// Save weekend limit
		pos = weekendList.getCheckedItemPosition();
		if (pos >= 0) {
			int weekendLimit = limits[pos];
			appSetting.setWeekendLimit(weekendLimit);
		}

		// Save
		saveSettings(appSetting);
	}

	/**
	 * A host that does not implement the listener fails here, with a message that names the
	 * activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the host as listener so we can send events to it
			changeListener = (AppDailyLimitChangeListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AppDailyLimitChangeListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getArguments();
		// The arguments must be set before the dialog is created, as
		// AppControlAdapter.showLimitDialog does; without them getArguments returns null and this
		// line throws.
		appSetting = (AppControlSetting) extra.getSerializable("appPackage");
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogBackground);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.app_daily_limits, container,
				false);
		// The layout's root must have a string tag in every configuration, because onStart calls
		// equalsIgnoreCase on it.
		this.layoutTag = (String) view.getTag();
		this.appNameView = (TextView) view.findViewById(R.id.appName);
		this.weekdayList = (ListView) view.findViewById(R.id.listViewWeekday);
		this.weekendList = (ListView) view.findViewById(R.id.listViewWeekend);
		this.doneButton = (Button) view.findViewById(R.id.buttonDone);
		this.doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onStart() {

		super.onStart();
		// With no dialog window, such as when the fragment is embedded, all setup below is
		// skipped.
		if (getDialog() == null)
			return;

		// Size the dialog according to the screen layout
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Example: 1280 by 800 pixels with the sw600dp-land tag gives a window of 896 by 640. Any
		// other tag keeps the default size.
		if (layoutTag.equalsIgnoreCase("layout-land")) {

			getDialog().getWindow().setLayout(
					(int) (outMetrics.widthPixels * 0.8F),
					(int) (outMetrics.heightPixels * 1.0F));

		} else if (layoutTag.equalsIgnoreCase("layout-sw600dp-land")) {
			getDialog().getWindow().setLayout(
					(int) (outMetrics.widthPixels * 0.7F),
					(int) (outMetrics.heightPixels * 0.8F));
		} else if (layoutTag.equalsIgnoreCase("layout-sw800dp-land")) {
			getDialog().getWindow().setLayout(
					(int) (outMetrics.widthPixels * 0.7F),
					(int) (outMetrics.heightPixels * 0.6F));
		}
		final String[] limitNames = getActivity().getResources()
				.getStringArray(R.array.appDailyLimit);

		this.weekdayAdapter = new DailyLimitAdapter(getActivity(), limitNames);
		this.weekdayList.setAdapter(weekdayAdapter);
		this.weekdayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				limitsChanged = true;
			}
		});

		this.weekendAdapter = new DailyLimitAdapter(getActivity(), limitNames);
		this.weekendList.setAdapter(weekendAdapter);
		this.weekendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				limitsChanged = true;
			}
		});

		// Determine current limit settings
		if (this.appSetting != null) {
			PackageManager manager = getActivity().getPackageManager();
			try {
				String pakname = appSetting.getPackageName();
				ApplicationInfo info = manager.getApplicationInfo(pakname,
						PackageManager.GET_ACTIVITIES);
				appNameView.setText(info.loadLabel(manager).toString());
				switch (appSetting.getWeekdayLimit()) {
				case -1:
					this.weekdayList.setItemChecked(0, true);
					break;
				case 0:
					this.weekdayList.setItemChecked(0, true);
					break;
				case 30:
					this.weekdayList.setItemChecked(1, true);
					break;
				case 45:
					this.weekdayList.setItemChecked(2, true);
					break;
				case 60:
					this.weekdayList.setItemChecked(3, true);
					break;
				case 120:
					this.weekdayList.setItemChecked(4, true);
					break;
				case 180:
					this.weekdayList.setItemChecked(5, true);
					break;
				case 240:
					this.weekdayList.setItemChecked(6, true);
					break;
				default:
					this.weekdayList.setItemChecked(0, true);
					break;
				}

				switch (appSetting.getWeekendLimit()) {
				case -1:
					this.weekendList.setItemChecked(0, true);
					break;
				case 0:
					this.weekendList.setItemChecked(0, true);
					break;
				case 30:
					this.weekendList.setItemChecked(1, true);
					break;
				case 45:
					this.weekendList.setItemChecked(2, true);
					break;
				case 60:
					this.weekendList.setItemChecked(3, true);
					break;
				case 120:
					this.weekendList.setItemChecked(4, true);
					break;
				case 180:
					this.weekendList.setItemChecked(5, true);
					break;
				case 240:
					this.weekendList.setItemChecked(6, true);
					break;
				default:
					this.weekendList.setItemChecked(0, true);
					break;
				}
				// Scrolls each list to its checked row.
				this.weekdayList.setSelection(this.weekdayList.getCheckedItemPosition());
				this.weekendList.setSelection(this.weekendList.getCheckedItemPosition());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStop() {

		// Saving here means both the Done button, which dismisses, and any other stop write the
		// chosen limits.
		if (this.limitsChanged) {
			saveLimits();
			this.changeListener.onDailyLimitChanged();
		}

		super.onStop();
	}

	/**
	 * This writes to the database before the registry, the reverse of
	 * AppControlAdapter.saveAndNotify.
	 */
	private void saveSettings(AppControlSetting appSetting) {
		MonitorDatabaseAdapter mDAdapter = new MonitorDatabaseAdapter(
				getActivity());
		mDAdapter.open();
		mDAdapter.upsertApp(appSetting);
		mDAdapter.noOp();

		AppInfoRegistry.getInstance().addOrUpdateApp(appSetting);
		AppControlUtil.markSettingChanged(getActivity());
	}

}
