/*
 * Lets the user put one app into a group, or take it out of any group, by storing the chosen group
 * id in the app's notes field. onCreate reads the app from the "appPackage" argument and
 * onCreateView binds the views. onStart sizes the window, loads and sorts the stored group list,
 * and checks the app's current group. Row taps and the remove button change only the in-memory app
 * and set groupChanged. onPause then writes the change through AppControlHelper.saveAppGroup and
 * tells the host activity, which onAttach requires to implement AppGroupChangeListener.
 */
package com.teldelin.activity.feature.app.group;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.control.ui.GroupNameComparator;
import com.teldelin.activity.feature.app.control.ui.GroupSelectAdapter;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.AppControlGroupListBO;
import com.teldelin.tabletsecurity.R;

import java.util.Collections;
import java.util.List;

/**
 * Dialog class to allow user to choose a group for the app.
 */
public class AppGroupSelectDialog extends AppControlDialogFragment implements OnClickListener {
	private Button doneButton;
	private TextView appNameText, emptyText;

	private Button removeGroupButton;
	/**
	 * Set by any row tap or by remove; while it is false, onPause saves nothing.
	 */
	private boolean groupChanged;

	private ListView groupListView;
	private AppControlSetting appInfo;
	/**
	 * Group id the app had when the dialog opened, as found by highlightCurrentGroup; it stays
	 * empty if no row matched.
	 */
	private String selectedGroupId = "";
	private GroupSelectAdapter groupAdapter;
	private List<AppControlGroupBO> groupBOs;

	public interface AppGroupChangeListener {
		void onSelectionSaved();
	}

	private AppGroupChangeListener listener;
	/**
	 * Tag of the inflated root view, which onStart uses to choose the window size.
	 */
	private String layoutName;

	public AppGroupSelectDialog() {
	}

	/**
	 * Save the changes user has made so far, if any.
	 */
	private void applySelection() {
		// Saves only when the notes differ from the starting group, so picking the same group
		// again writes nothing. Leaving a group re-enables the app with no limits. Joining one
		// marks it time-limited and resets its own weekday and weekend limits to -1.
		if (!selectedGroupId.equalsIgnoreCase(appInfo.getNotes())) {
			if (appInfo.getNotes().equals("")) {
				appInfo.setEnabled(true);
				appInfo.setTimedBlocked(false);
				appInfo.setTimeLimited(false);
				appInfo.setAlwaysBlocked(false);

				appInfo.setWeekendLimit(-1);
				appInfo.setWeekdayLimit(-1);
			} else {
				appInfo.setTimeLimited(true);
				appInfo.setAlwaysBlocked(false);
				appInfo.setEnabled(false);
				appInfo.setTimedBlocked(false);

				appInfo.setWeekendLimit(-1);
				appInfo.setWeekdayLimit(-1);
			}
			// The save happens before the listener call, so the activity sees the stored state.
			AppControlHelper.saveAppGroup(getActivity(), appInfo);
			listener.onSelectionSaved();
		}
	}

	/**
	 * Remove any input user has made so far.
	 */
	private void clearSelection() {
		// Marks a change so that onPause saves the app without a group.
		groupChanged = true;
		appInfo.setNotes("");

		int cur = groupListView.getCheckedItemPosition();
		groupListView.setItemChecked(cur, false);
		groupListView.smoothScrollToPosition(0);
		removeGroupButton.setText(getActivity().getString(R.string.tapToSelectGroupForApp));
	}

	/**
	 * Highlight app's current group, if any.
	 */
	private void highlightCurrentGroup() {
		if (appInfo.getNotes() != null) {
			boolean checked = false;

			// Checks the row whose group id equals the app's notes and scrolls to it. The button
			// then offers removal, or selection if no row matched.
			if (appInfo != null && groupBOs != null) {
				for (int i = 0; i < groupBOs.size(); i++) {
					if (appInfo.getNotes().equals(groupBOs.get(i).getId())) {
						groupListView.setItemChecked(i, true);
						selectedGroupId = appInfo.getNotes();
						groupListView.smoothScrollToPosition(i);
						checked = true;
						break;
					}
				}

				if (checked) {
					removeGroupButton.setText(getActivity().getString(R.string.tapHereToRemoveGroupFromApp));
				} else {
					removeGroupButton.setText(getActivity().getString(R.string.tapToSelectGroupForApp));
				}
			}
		} else {
			removeGroupButton.setText(getActivity().getString(R.string.tapToSelectGroupForApp));
		}
	}

	/**
	 * Display user a description as to why there are no results.
	 */
	private void showEmptyState() {
		removeGroupButton.setVisibility(View.INVISIBLE);
		emptyText.setText(R.string.no_groups_exist_tab);
		doneButton.setText(getString(R.string.ok));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (AppGroupChangeListener) activity;
		} catch (ClassCastException e) {
			// Fails at attach time when the host activity cannot receive the save notification.
			throw new ClassCastException(activity.toString() + " must implement AppGroupChangeListener3");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == doneButton) {
			dismiss();
		}

		// Only the remove button is routed here; the done button has its own listener.
		if (v == removeGroupButton) {
			clearSelection();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appInfo = (AppControlSetting) getArguments().getSerializable("appPackage");
		setStyle(STYLE_NO_TITLE, R.style.MyDialogBackground);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.appcontrol_3_group_select, container, false);
		layoutName = (String) rootView.getTag();
		appNameText = (TextView) rootView.findViewById(R.id.appName);
		removeGroupButton = (Button) rootView.findViewById(R.id.buttonRemoveGroup);
		removeGroupButton.setOnClickListener(this);

		doneButton = (Button) rootView.findViewById(R.id.buttonDone);
		doneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		groupListView = (ListView) rootView.findViewById(R.id.listViewGroup);

		emptyText = (TextView) rootView.findViewById(R.id.groupLimitsEmptyText);
		groupListView.setEmptyView(emptyText);

		return rootView;
	}

	@Override
	public void onPause() {
		// Saving on pause covers both dismissal and the activity leaving the screen.
		if (groupChanged) {
			applySelection();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Set dialog layout sizes based on screen size.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Nothing is sized or loaded when there is no dialog window.
		if (getDialog() == null) {
			return;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The tag is compared with layout folder names, and the window gets that fraction of the
		// screen. For example, 0.7 of a 1280-pixel-wide screen is 896 pixels. Any other tag keeps
		// the default size.
		if (layoutName.equalsIgnoreCase("layout")) {
			getDialog().getWindow().setLayout((int) (dm.widthPixels * 1.0f), (int) (dm.heightPixels * .95f));
		} else if (layoutName.equalsIgnoreCase("layout-land")) {
			getDialog().getWindow().setLayout((int) (dm.widthPixels * 0.8f), (int) (dm.heightPixels * 1.0f));
		} else if (layoutName.equalsIgnoreCase("layout-sw600dp-land")) {
			getDialog().getWindow().setLayout((int) (dm.widthPixels * 0.7f), (int) (dm.heightPixels * .9f));
		} else if (layoutName.equalsIgnoreCase("layout-sw800dp-land")) {
			getDialog().getWindow().setLayout((int) (dm.widthPixels * 0.7f), (int) (dm.heightPixels * .7f));
		} else if (layoutName.equalsIgnoreCase("layout-sw720dp-land")) {
			getDialog().getWindow().setLayout((int) (dm.widthPixels * 0.7f), (int) (dm.heightPixels * .7f));
		}

		if (appInfo != null) {
			appNameText.setText(appInfo.getLabel());
		}

		// Groups are reloaded on every start and sorted in place by name, so list positions match
		// groupBOs indexes in the click handler.
		AppControlGroupListBO appControlGroupListBO = AppControlHelper.loadAppControlGroupList(getActivity());
		if (appControlGroupListBO != null) {
			groupBOs = appControlGroupListBO.getAppControlGroupBOList();
		}
		if (groupBOs != null && groupBOs.size() > 0) {
			Collections.sort(groupBOs, new GroupNameComparator());
			removeGroupButton.setVisibility(View.VISIBLE);

			groupAdapter = new GroupSelectAdapter(getActivity(), groupBOs);
			groupListView.setAdapter(groupAdapter);
			groupListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only the in-memory app changes here; the list's checked row shows the
					// choice, and onPause saves it.
					groupChanged = true;
					appInfo.setNotes(groupBOs.get(position).getId());

					removeGroupButton.setText(getActivity().getString(R.string.tapHereToRemoveGroupFromApp));
				}
			});

			highlightCurrentGroup();
		} else {
			// With no groups, the remove button is hidden and the done button reads OK.
			showEmptyState();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
