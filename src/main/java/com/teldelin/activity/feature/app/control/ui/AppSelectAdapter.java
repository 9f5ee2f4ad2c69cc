package com.teldelin.activity.feature.app.control.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.group.AppControlHelper;
import com.teldelin.activity.feature.app.group.AppGroupAddAppsDialogFragment;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.tabletsecurity.R;

import java.util.List;

/**
 * Adapter for rendering list of applications to be added to a group
 */
public class AppSelectAdapter extends RecyclerView.Adapter<AppSelectAdapter.AppViewHolder> implements View.OnClickListener {
	private Context context;
	private FragmentActivity activity;
	private List<AppControlSetting> apps;
	private SelectionCallback listener;
	private AppControlGroupBO group;
	private AppGroupAddAppsDialogFragment dialog;
	public AppSelectAdapter selfAdapter;

	/**
	 * Interface for clients of this adapter to implement
	 */
	public interface SelectionCallback {
		public void onSelectionChanged();
	}

	public static class AppViewHolder extends RecyclerView.ViewHolder {
		LinearLayout rowLayout;
		TextView nameText;
		TextView statusText;
		SwitchCompat enabledSwitch;

		public AppViewHolder(View view) {
			super(view);
			rowLayout = (LinearLayout) view.findViewById(R.id.appRow);
			nameText = (TextView) view.findViewById(R.id.appName);
			statusText = (TextView) view.findViewById(R.id.appStatusText);
			enabledSwitch = (SwitchCompat) view.findViewById(R.id.switchAppEnabled);
		}
	}


	/**
	 * Adapter constructor
	 *
	 * @param c       Context
	 * @param dialog  DialogFragment
	 * @param apps    List of settings for all applications on the device
	 * @param showAll Not used
	 * @param act     Activity
	 * @param grp     Associated AppControlGroupBO
	 */
	public AppSelectAdapter(Context c, AppGroupAddAppsDialogFragment dialog,
	                        List<AppControlSetting> apps, boolean showAll, FragmentActivity act,
	                        AppControlGroupBO grp) {
		context = c;
		this.apps = apps;
		activity = act;
		// selfAdapter always refers to this adapter; onClick refreshes the rows through it.
		selfAdapter = this;
		group = grp;
		this.dialog = dialog;
	}


	/**
	 * Show  a message that indicates that application cannot be added to the group because it is
	 * blocked.
	 */
	private void showBlockedMessage() {
		// Shown when a blocked app is switched on. The OK button only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(R.string.appBlockedCanNotBeAddedToGroup);
		builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();
	}


	/**
	 * Rows are inflated with the parent passed and attach set to false, so the parent's layout
	 * params apply while the RecyclerView still adds the view itself.
	 */
	@Override
	public AppSelectAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.appcontrol_3_app_list_row_group_app_add, parent, false);
		return new AppViewHolder(view);
	}


	/**
	 * Attach data to row view
	 *
	 * @param holder   ViewHolder for app row view
	 * @param position Index pointing to the position of row within the list
	 */
	@Override
	public void onBindViewHolder(AppViewHolder holder, int position) {
		AppControlSetting appSetting = apps.get(position);

		if (appSetting != null) {
			if (appSetting.isAlwaysBlocked()) {
				holder.statusText.setBackgroundColor(activity.getResources().getColor(R.color.red));
				holder.statusText.setTextColor(activity.getResources().getColor(android.R.color.white));
				holder.statusText.setText(activity.getString(R.string.blocked));
				holder.statusText.setVisibility(View.VISIBLE);
			} else {
				holder.rowLayout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
				holder.statusText.setVisibility(View.INVISIBLE);
			}
			holder.nameText.setText(appSetting.getLabel());


			// notes holds the id of the group the app belongs to. A null or empty value means no
			// group, and another id means a different group. The switch is on only when notes
			// equals this group's id.
			if (appSetting.getNotes() != null) {
				if (appSetting.getNotes().length() == 0)
					holder.enabledSwitch.setChecked(false);
				else if (appSetting.getNotes().equals(group.getId()))
					holder.enabledSwitch.setChecked(true);
				else
					holder.enabledSwitch.setChecked(false);
			} else {
				holder.enabledSwitch.setChecked(false);
			}
		}

		// The switch carries its row's setting so onClick can find the app without a position. A
		// null setting is still set as the tag, and onClick then ignores the click.
		holder.enabledSwitch.setTag(appSetting);
		holder.enabledSwitch.setOnClickListener(this);
	}

	@Override
	public int getItemCount() {
		return apps.size();
	}


	/**
	 * In response to changing a switch in a row view, update the rows state, notify listener and
	 * persist the change.
	 *
	 * @param view The app row's view
	 */
	@Override
	public void onClick(View view) {
		SwitchCompat theView = (SwitchCompat) view;
		AppControlSetting app = (AppControlSetting) theView.getTag();

		if (app == null)
			return;

		// The click has already toggled the switch, so isChecked is the state the user just chose.
		if (theView.isChecked()) { // Add to group
			// Blocked apps are refused: the switch is turned back off and the setting is left
			// unchanged.
			if (app.isAlwaysBlocked()) { // App is not allowed to be added to a group
				showBlockedMessage();
				theView.setChecked(false);
			} else {
				// Joining a group stores the group id in notes and marks the app time limited. It
				// clears both block flags and enabled, and resets both limits to -1.
				app.setNotes(group.getId());

				app.setTimeLimited(true);
				app.setAlwaysBlocked(false);
				app.setTimedBlocked(false);
				app.setEnabled(false);
				app.setWeekdayLimit(-1);
				app.setWeekendLimit(-1);
			}
		} else { // Remove from group
			// Leaving a group stores an empty id, which onBindViewHolder shows as unchecked. Every
			// flag is cleared and both limits are reset to -1.
			app.setNotes("");

			app.setEnabled(false);
			app.setAlwaysBlocked(false);
			app.setTimedBlocked(false);
			app.setTimeLimited(false);
			app.setWeekdayLimit(-1);
			app.setWeekendLimit(-1);
		}

		// Rows are rebound so the switches match the new notes. The dialog is told next, then the
		// setting is saved. Saving runs on every click with a non-null setting, including a
		// refused blocked one.
		selfAdapter.notifyDataSetChanged();

		notifyListener();
		AppControlHelper.saveAppGroup(context, app);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	/**
	 * Notify listener that the selection has changed
	 */
	private void notifyListener() {
		try {
			// The dialog fragment must implement SelectionCallback. If it does not, the cast fails
			// and the ClassCastException is rethrown with a message. The listener is looked up
			// again on every call.
			listener = (SelectionCallback) dialog;
			listener.onSelectionChanged();
		} catch (ClassCastException ex) {
			throw new ClassCastException("Must implement OnClickInAppSelectorAdapter3_Group_Add_Apps");
		}
	}
}
