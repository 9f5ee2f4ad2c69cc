/*
 * Shows the stored app groups in a list and passes each add, edit or select action up to the
 * parent AppControlFragment. Views are bound in onViewCreated, and loadGroups rebuilds the list on
 * each onResume or refreshGroups call, so it must run only after the view exists. Tapping a row
 * opens the edit-group dialog. The add button, a row's group area and its menu items open the
 * add-group dialog with an action id.
 */
package com.teldelin.activity.feature.app.group;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.activity.feature.app.control.ui.GroupListAdapter;
import com.teldelin.activity.feature.app.control.ui.GroupNameComparator;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.tabletsecurity.R;

import java.util.Collections;
import java.util.List;

/**
 * Fragment to display a list of app groups.
 */
public class AppGroupListFragment extends Fragment {
	private String dailyLimitOptions[];

	private TextView heading, emptyText;

	private FloatingActionButton addButton;

	private GroupListAdapter groupAdapter;
	private List<AppControlGroupBO> groups;
	private ListView groupList;
	private LinearLayout groupSelectArea;

	/**
	 * Reloads the groups, sorts them by name in place, and builds a fresh adapter whose callbacks
	 * route menu and area clicks. When no list comes back, the adapter stays null.
	 */
	private void loadGroups() {
		groups = null;
		groups = AppControlHelper.loadGroupList(getActivity());

		groupAdapter = null;

		if (groups != null) {
			Collections.sort(groups, new GroupNameComparator());
			groupAdapter = new GroupListAdapter(getActivity(), groups, dailyLimitOptions);
			groupAdapter.setListener(new GroupListAdapter.GroupActionListener() {

							@Override
							public void onGroupMenuItemClicked(MenuItem _item, AppControlGroupBO group) {
								handleGroupMenu(_item, group);
							}

							@Override
							public void onGroupAreaClicked(int finalPos, AppControlGroupBO group) {
								forwardGroupEdit(group, finalPos);
							}
						});
		}

		// With no groups, the heading explains the empty state and the list's empty view shows the
		// create prompt.
		if (groupAdapter != null && groupAdapter.getCount() > 0) {
			heading.setVisibility(View.GONE);
		} else {
			heading.setText(R.string.appGroupsParaNone);
			heading.setVisibility(View.VISIBLE);
			emptyText.setText(getString(R.string.no_groups_exist_create));
		}
		groupList.setAdapter(groupAdapter);
		groupList.refreshDrawableState();
		addButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Public entry point for the parent to rebuild the list after groups change.
	 */
	public void refreshGroups() {
		loadGroups();
	}

	public AppGroupListFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.appcontrol_3_groups_frag, container, false);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadGroups();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		heading = (TextView) view.findViewById(R.id.appcontrol_groups_heading);
		groupSelectArea = (LinearLayout) view.findViewById(R.id.groupSelectArea);
		// Consumes taps on this area so they reach nothing behind it.
		groupSelectArea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Nothing
			}
		});

		emptyText = (TextView) view.findViewById(R.id.groupListEmptyText);
		emptyText.setText(R.string.no_groups_exist_create);
		groupList = (ListView) view.findViewById(R.id.groupList);
		groupList.setEmptyView(emptyText);
		groupList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// groups stays null until loadGroups has found a list.
				if (groups != null) {
					forwardGroupSelect(groups.get(pos), 0);
				}
			}
		});
		groupList.setClickable(true);

		addButton = (FloatingActionButton) view.findViewById(R.id.fab_app_group_add);

		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null group with action 0 asks the parent to create a new group.
				forwardGroupEdit(null,
						0);
			}
		});

		// Read here so it is ready before onResume calls loadGroups, which hands it to the
		// adapter.
		dailyLimitOptions = getActivity().getResources().getStringArray(R.array.appDailyLimit3);
	}

	/**
	 * Does nothing when the parent is not an AppControlFragment.
	 */
	private void forwardGroupEdit(AppControlGroupBO group, int selectedActionId) {
		if (this.getParentFragment() instanceof AppControlFragment) {
			((AppControlFragment) this.getParentFragment()).showAddGroupDialog(group,
					selectedActionId);
		}
	}

	private void forwardGroupSelect(AppControlGroupBO group, int selectedActionId) {
		if (this.getParentFragment() instanceof AppControlFragment) {
			((AppControlFragment) this.getParentFragment()).showEditGroupDialog(group,
					selectedActionId);
		}
	}

	/**
	 * Maps menu items 1 to 4 to action ids 1 to 4 and the all-settings item to 0; other items are
	 * ignored.
	 */
	private void handleGroupMenu(MenuItem _item, AppControlGroupBO group) {

		switch (_item.getItemId()) {
		 case R.id.item1:
		 	forwardGroupEdit(group, 1);
		 break;
		case R.id.item2:
		 	forwardGroupEdit(group, 2);
		 break;
		case R.id.item3:
		 	forwardGroupEdit(group, 3);
		break;
		case R.id.item4:
		 	forwardGroupEdit(group, 4);
		 break;

	        case R.id.itemAllSetting:
			   forwardGroupEdit(group,
			   0);
	            break;

		}
	}
}
