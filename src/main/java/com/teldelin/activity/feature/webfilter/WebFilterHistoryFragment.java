/*
 * Shows browsing history in a dialog where each visited URL can be allowed, blocked or opened, and
 * each row reflects the URL rule that matches it. onStart sizes the window and calls loadHistory.
 * Its worker thread reads history, then on the UI thread runs ClearHistoryTask, which calls
 * deleteUnusedUrls and starts LoadHistoryTask; that task's completion builds the list. The history
 * and rules fields are written by these background steps and read by the adapter on the UI thread.
 * A row button writes the changed rule through MonitorDatabaseAdapter and reloads only the rules,
 * keeping the scroll position; onDetach tells the host if anything changed.
 */
package com.teldelin.activity.feature.webfilter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.safebrowser.HistoryItem;
import com.teldelin.safebrowser.ParentHistoryDatabase;
import com.teldelin.tabletsecurity.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WebFilterHistoryFragment extends DialogFragment {

	private TextView emptyView;
	private String layoutQualifier;
	private HistoryAdapter adapter;
	/**
	 * Filled by the worker thread in loadHistory and handed to each new HistoryAdapter;
	 * saveScrollAndReload does not refresh it.
	 */
	private List<HistoryItem> history;
	/**
	 * Replaced by LoadHistoryTask.doInBackground on every load; an adapter keeps the list it was
	 * built with.
	 */
	private List<CategorySelection> rules;
	protected ProgressDialog progressDialog;
	private Button doneButton;
	private CheckBox checkAll;
	private ListView listView;
	/**
	 * The host activity, cast in onAttach, so the host must implement OnHistoryChangedListener.
	 */
	private OnHistoryChangedListener listener;
	/**
	 * Set by onRowChanged and read in onDetach, so the host is told once per attachment rather
	 * than after every toggle.
	 */
	private boolean historyChanged;
	private int savedOffset = 0; // pixels offset from listView top
	private int savedPosition = 0; // position (item index) within list

	/**
	 * Implemented by the hosting activity; onHistoryChanged is called from onDetach only when a
	 * row button changed a rule.
	 */
	public interface OnHistoryChangedListener {

		public void onHistoryChanged();
	}

	public WebFilterHistoryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate because the style must be in place before the dialog is built.
		setStyle(STYLE_NO_TITLE, R.style.MyDialogBackground);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails here with a ClassCastException
		// carrying the activity's name, rather than later in onDetach.
		try {
			listener = (OnHistoryChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.webfilter_history, container,
				false);
		doneButton = (Button) root.findViewById(R.id.buttonHistoryDone);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		listView = (ListView) root.findViewById(R.id.taskList);
		emptyView = (TextView) root.findViewById(R.id.emptyViewHistory);
		checkAll = (CheckBox) root.findViewById(R.id.checkAll);
		// The root view's tag names the inflated layout variant; onStart compares it with
		// "layout-land" to choose the dialog width.
		layoutQualifier = (String) root.getTag();
		return root;
	}

	@Override
	public void onDetach() {
		if (historyChanged)
			listener.onHistoryChanged();
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();

		// When getDialog returns null the method returns before sizing and before loadHistory, so
		// nothing is loaded.
		if (getDialog() == null)
			return;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Landscape takes 90% of the width, other layouts 80%, both 90% of the height; on a
		// 1280x800 display that is 1152x720 or 1024x720.
		if (layoutQualifier.equalsIgnoreCase("layout-land")) {
			getDialog()
					.getWindow()
					.setLayout((int) (metrics.widthPixels * .9f),
							(int) (metrics.heightPixels * .90f));
		} else {
			getDialog()
					.getWindow()
					.setLayout((int) (metrics.widthPixels * .8f),
							(int) (metrics.heightPixels * .90f));
		}
		

		// Runs on every start, so returning to the dialog rereads history and rules.
		loadHistory();

	}

	private void loadHistory() {
		// Created on the UI thread during onStart, so the posted runnable runs there, as
		// AsyncTask.execute requires.
		final Handler handler = new Handler();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				ParentHistoryDatabase controller = new ParentHistoryDatabase(
						getActivity());
				controller.open();
				// Asks getRecent for 500 entries and replaces the history field before any task
				// runs.
				history = controller.getRecent(500);
				controller.close();
				handler.post(new Runnable() {
					@Override
					public void run() { // this runs on UI thread
						// Chains the rest of the load: ClearHistoryTask prunes rules, then starts
						// LoadHistoryTask, whose completion calls populateList.
						new ClearHistoryTask().execute();
					}
				});

			}
		});
		worker.start();
	}

	private void populateList() {

		listView.setClickable(true);
		adapter = new HistoryAdapter(rules, history);

		listView.setAdapter(adapter);
		// Both saved values start at 0, so the first load shows the top; after a toggle the
		// previous top row returns at the same pixel offset.
		listView.setSelectionFromTop(savedPosition, savedOffset);

		listView.setEmptyView(emptyView);

		updateCheckAll(rules);

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Mode 1 checks the box only when every rule is enabled, mode 2 only when every rule is
	 * locked, and any other mode leaves both flags true and checks it. For example, mode 2 with
	 * rules locked, locked, unlocked gives allOff false and an unchecked box. An empty list leaves
	 * the box as it was.
	 */
	private void updateCheckAll(List<CategorySelection> rules) {
		boolean allOn = true;
		boolean allOff = true;
		SharedPreferences prefs = getActivity().getSharedPreferences("monitor",
				0);
		int filterMode = prefs.getInt("webFilterMode", 0);

		for (CategorySelection rule : rules) {

			if (filterMode == 1) {
				if (!rule.isEnabled())
					allOn = false;
			} else if (filterMode == 2) {
				if (!rule.isLocked())
					allOff = false;
			}

		}

		if (rules.size() > 0) {
			if (allOn && allOff) {
				checkAll.setChecked(true);
			} else {
				checkAll.setChecked(false);
			}
		}
	}

	/**
	 * Shown by ClearHistoryTask.onPreExecute and dismissed by LoadHistoryTask.onPostExecute; touch
	 * and back cannot cancel it, so the user waits for both tasks.
	 */
	private void showProgress() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Please Wait...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * The checks cover reloads from saveScrollAndReload, which run LoadHistoryTask without showing
	 * a progress dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Records the first visible row and its top edge, which is negative when that row is partly
	 * scrolled off (for example -30 px), then reloads only the rules; populateList restores both.
	 */
	public void saveScrollAndReload() {
		// Save current position in list
		savedPosition = listView.getFirstVisiblePosition();
		View topItem = listView.getChildAt(0);
		savedOffset = (topItem == null) ? 0 : topItem.getTop();
		new LoadHistoryTask().execute("");
	}

	/**
	 * Binds one row per history item and takes each row's icon and buttons from the rules whose
	 * name equals the item's URL, ignoring case.
	 */
	private class HistoryAdapter extends BaseAdapter {

		private List<CategorySelection> rules;

		public HistoryAdapter(List<CategorySelection> rules,
				List<HistoryItem> history) {
			this.rules = rules;
			// The qualified name targets the adapter's own history field, which shadows the
			// fragment's field of the same name.
			HistoryAdapter.this.history = history;
		}

		private List<HistoryItem> history;

		// create a class for view holder
		private class ViewHolder {

			TextView siteName;
			TextView urlName;
			TextView urlLastViewDate;
			TextView websiteWasBlockedText;
			ImageView urlBlockIcon;
			Button buttonAllow;
			Button buttonBlock;
			Button buttonViewSite;
		}

		@Override
		public int getCount() {
			return history.size();
		}

		@Override
		public Object getItem(int position) {
			return history.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final HistoryItem item = history.get(position);

			// Listeners are attached only when a row view is first inflated. They read the item
			// from the button tags, which are rebound on every call, so a recycled row acts on the
			// item it currently shows.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.webfilter_history_select_row, null);
				final ViewHolder holder = new ViewHolder();
				holder.siteName = (TextView) convertView
						.findViewById(R.id.siteName);
				holder.urlName = (TextView) convertView
						.findViewById(R.id.urlName);
				holder.urlLastViewDate = (TextView) convertView
						.findViewById(R.id.urllastViewDate);
				holder.websiteWasBlockedText = (TextView) convertView
						.findViewById(R.id.websiteWasBlockedText);
				holder.urlBlockIcon = (ImageView) convertView
						.findViewById(R.id.urlBlockIcon);
				holder.buttonAllow = (Button) convertView
						.findViewById(R.id.buttonAllow);

				holder.buttonAllow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clickedView) {
						HistoryItem selectedItem = (HistoryItem) holder.buttonAllow
								.getTag();
						if (selectedItem == null)
							return;
						String urlName = selectedItem.getUrl();
						boolean found = false;

						// Only the first rule matching the URL, ignoring case, is toggled; the
						// next iteration then breaks out.
						for (CategorySelection s : rules) {
							if (!found) {
								if (s.getName().equalsIgnoreCase(urlName)) {
									found = true;
									if (s.isEnabled())
										s.setEnabled(false);
									else
										s.setEnabled(true);
									// The flipped rule is written back with overwriteUrl, then
									// onRowChanged reloads the rules so the row redraws.
									MonitorDatabaseAdapter controller = new MonitorDatabaseAdapter(
											getActivity());
									controller.open();
									controller.overwriteUrl(s);
									controller.close();

									onRowChanged();

								}
							} else {
								break;
							}
						}

						// A URL with no rule gets a new enabled, unlocked rule, which the row then
						// shows as allowed.
						if (!found) {
							MonitorDatabaseAdapter controller = new MonitorDatabaseAdapter(
									getActivity());
							controller.open();
							CategorySelection s = new CategorySelection();
							s.setEnabled(true);
							s.setLocked(false);
							s.setDescription(selectedItem.getTitle());
							s.setName(selectedItem.getUrl());
							s.setHasSubCategories(false);

							controller.addUrl(s);
							controller.close();
							onRowChanged();
						}

					}
				});

				holder.buttonBlock = (Button) convertView
						.findViewById(R.id.buttonBlock);
				holder.buttonBlock
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View clickedView) {
								HistoryItem selectedItem = (HistoryItem) holder.buttonBlock
										.getTag();
								if (selectedItem == null)
									return;
								String urlName = selectedItem.getUrl();
								boolean found = false;

								for (CategorySelection s : rules) {
									if (!found) {
										if (s.getName().equalsIgnoreCase(
												urlName)) {
											found = true;

											// Block toggles only the locked flag and leaves
											// enabled as it is.
											if (s.isLocked())
												s.setLocked(false);
											else
												s.setLocked(true);

											MonitorDatabaseAdapter controller = new MonitorDatabaseAdapter(
													getActivity());
											controller.open();
											controller.overwriteUrl(s);
											controller.close();
											onRowChanged();

										}
									} else {
										break;
									}
								}

								// A URL with no rule gets a new locked, disabled rule, which the
								// row then shows as blocked.
								if (!found) {
									MonitorDatabaseAdapter controller = new MonitorDatabaseAdapter(
											getActivity());
									controller.open();
									CategorySelection s = new CategorySelection();
									s.setLocked(true);
									s.setEnabled(false);
									s.setDescription(selectedItem.getTitle());
									s.setName(selectedItem.getUrl());
									s.setHasSubCategories(false);

									controller.addUrl(s);
									controller.close();
									onRowChanged();
								}

							}
						});
				holder.buttonViewSite = (Button) convertView
						.findViewById(R.id.buttonViewSite);
				holder.buttonViewSite
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View clickedView) {
								// The view button has no tag of its own; the item comes from
								// buttonBlock, which is tagged together with buttonAllow in both
								// branches below.
								HistoryItem selectedItem = (HistoryItem) holder.buttonBlock
										.getTag();
								String urlName = selectedItem.getUrl();
								boolean found = false;

								for (CategorySelection s : rules) {
									if (!found) {
										if (s.getName().equalsIgnoreCase(urlName)) {
											// if we are allowing it, then view
											if (!s.isLocked()) {
												// SafeBrowserActivity is started by explicit class
												// name, with the rule's name parsed as the URI to
												// open.
												Intent launchSafeBrowser = new Intent();
												launchSafeBrowser
														.setAction(Intent.ACTION_VIEW);
												launchSafeBrowser.addCategory(Intent.CATEGORY_LAUNCHER);
												launchSafeBrowser
														.setClassName(
																"com.teldelin.tabletsecurity",
																"com.teldelin.safebrowser.SafeBrowserActivity");
												launchSafeBrowser.setData(Uri
														.parse(s.getName()));
												getActivity().startActivity(
														launchSafeBrowser);
												found = true;
											}
										}
									} else {
										break;
									}
								}

								// When no rule was opened, the item's own URL is passed to the
								// same activity.
								if (!found) {
									// Launch browser
									Intent launchSafeBrowser = new Intent();
									launchSafeBrowser
											.setAction(Intent.ACTION_VIEW);
									launchSafeBrowser
											.addCategory(Intent.CATEGORY_LAUNCHER);
									launchSafeBrowser
											.setClassName(
													"com.teldelin.tabletsecurity",
													"com.teldelin.safebrowser.SafeBrowserActivity");
									launchSafeBrowser.setData(Uri
											.parse(selectedItem.getUrl()));
									getActivity()
											.startActivity(launchSafeBrowser);
								}
							}
						});
					
				convertView.setTag(holder);
				holder.buttonAllow.setTag(item);
				holder.buttonBlock.setTag(item);

			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.buttonAllow.setTag(item);
				holder.buttonBlock.setTag(item);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.siteName.setText(item.getTitle());
			holder.urlName.setText(item.getUrl());

			// Day, short month name, year and 24-hour time; item.getDate is taken as epoch
			// milliseconds.
			SimpleDateFormat format = new SimpleDateFormat(
					"dd MMM yyyy @ HH:mm");
			Date dateLastViewed = new Date();
			dateLastViewed.setTime(item.getDate());
			holder.urlLastViewDate.setText(format.format(dateLastViewed));

			if (item.getSiteWasBlocked() == 1)
				holder.websiteWasBlockedText.setVisibility(View.VISIBLE);
			else
				holder.websiteWasBlockedText.setVisibility(View.INVISIBLE);

			// If its in the list, display its current status
			String url = item.getUrl();
			boolean found = false;
			// A matching rule that is enabled and unlocked marks the row allowed, and one that is
			// locked and disabled marks it blocked. Any other combination, such as enabled and
			// locked, moves on to the next rule; if no rule settles the state, the defaults below
			// apply.
			if (rules.size() > 0) {
				for (CategorySelection rule : rules) {
					if (rule.getName().equalsIgnoreCase(url)) {
						if (rule.isEnabled() && !rule.isLocked()) {
							holder.urlBlockIcon.setVisibility(View.VISIBLE);
							holder.urlBlockIcon
									.setImageResource(R.drawable.tick_green);
							holder.buttonAllow.setText(R.string.disallow);
							holder.buttonAllow.setEnabled(true);
							holder.buttonBlock.setText(R.string.block);
							holder.buttonBlock.setEnabled(false);
							holder.buttonViewSite.setEnabled(true);
						} else if (rule.isLocked() && !rule.isEnabled()) {
							holder.urlBlockIcon.setVisibility(View.VISIBLE);
							holder.urlBlockIcon
									.setImageResource(R.drawable.blocked);
							holder.buttonBlock.setText(R.string.unblock);
							holder.buttonAllow.setText(R.string.allow);
							holder.buttonAllow.setEnabled(false);
							holder.buttonBlock.setEnabled(true);
							holder.buttonViewSite.setEnabled(false);
						} else {
							continue; // seek to next rule
						}
						found = true;
						break;
					}
				}
			}
			// Defaults for a URL with no deciding rule. Each state sets every button, so a
			// recycled row keeps nothing from its previous item.
			if (!found) {
				holder.urlBlockIcon.setVisibility(View.INVISIBLE);
				holder.buttonAllow.setEnabled(true);
				holder.buttonAllow.setText(R.string.allow);
				holder.buttonBlock.setEnabled(true);
				holder.buttonBlock.setText(R.string.block);
				holder.buttonViewSite.setEnabled(true);

			}

			return convertView;
		}

		/**
		 * Called after a row's rule is written: it flags the change for onDetach, marks the web
		 * filter settings as changed, then reloads the rules.
		 */
		private void onRowChanged() {
			historyChanged = true;
			// Mark the settings as having changed
			WebFilterPrefs.markSettingsChanged(getActivity());
			saveScrollAndReload();

		}

	}

	/**
	 * Reads every rule whose typedUrl is "0" into the fragment's rules field off the UI thread,
	 * then rebuilds the list on it.
	 */
	private class LoadHistoryTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			MonitorDatabaseAdapter urlDb = new MonitorDatabaseAdapter(
					getActivity().getApplicationContext());
			urlDb.open();
			HashMap<String, String> historyMap = new HashMap<String, String>();
			historyMap.put("typedUrl", "0");
			rules = urlDb.searchUrls(historyMap);
			urlDb.close();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(String condition) {
			super.onPostExecute(condition);
			// On the initial load this closes the dialog shown by ClearHistoryTask; on reloads
			// there is none.
			dismissProgress();
			populateList();
		}

	}

	/**
	 * Runs deleteUnusedUrls before the rules are read, so the list is built from the pruned rules.
	 */
	private class ClearHistoryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... v) {
			MonitorDatabaseAdapter urlDb = new MonitorDatabaseAdapter(
					getActivity().getApplicationContext());
			urlDb.open();
			urlDb.deleteUnusedUrls();
			urlDb.close();
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress dialog covers both
			// pruning and loading.
			showProgress();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Now load the URL rules
			new LoadHistoryTask().execute("");
		}

	}
}
