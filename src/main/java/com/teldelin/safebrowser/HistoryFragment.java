/*
 * Shows the browsing history as a list: a tap loads an entry in the current tab, and a context
 * menu can bookmark it, add it to favorites, view it or open it in a new tab. Entries are read
 * once from the history database in onViewCreated and handed to the adapter. Every position lookup
 * uses that same list, so positions from the list view index straight into it. onStart attaches
 * the adapter, finds the browser controller from the host activity when setBrowser was not called,
 * and sets the address bar text to the history label. While the list scrolls, a banner shows the
 * date of the first visible entry.
 */
package com.teldelin.safebrowser;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Set by setBrowser or, failing that, in onStart; the click handler checks it for null before
	 * using it.
	 */
	private BrowserController sbActivity;
	/**
	 * Shared with the adapter; clearEntries empties it in place and then notifies the adapter.
	 */
	private ArrayList<HistoryItem> entriesList;
	private HistoryDatabase sbDb;
	private HistoryAdapter adapter;
	private ListView lv;
	private TextView dateBanner;

	private void addToFavorites(int position) {
		HistoryItem hi = entriesList.get(position);
		// The task gets the controller and this entry's title and URL; no reference to the task is
		// kept.
		new FavoriteThumbnailTask(sbActivity, hi.getTitle(), hi.getUrl(), 1);
	}

	private void loadEntries() {
		// A new database object is opened, read in full and closed on each call, so the list is a
		// snapshot taken when the view is created.
		sbDb = new HistoryDatabase(getActivity());
		sbDb.open();
		entriesList = sbDb.getAll();
		sbDb.close();
	}

	public void setBrowser(BrowserController sbActivity) {
		this.sbActivity = sbActivity;
	}

	public void clearEntries() {
		entriesList.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The long-pressed row's position indexes entriesList directly, because the adapter is
		// built on that same list.
		int index_position = info.position;
		switch (item.getItemId()) {
		case R.id.menu_add_history_item_to_bookmark:
			addToBookmarks(index_position);
			return true;
		case R.id.menu_add_history_item_to_favorite:
			addToFavorites(index_position);
			return true;
		case R.id.menu_view_site:
			HistoryItem destination = entriesList.get(index_position);
			boolean extraFromSite = false;
			boolean fromSiteOrigin = false;
			Fragment currentFrag = sbActivity.getCurrentFragment();
			Fragment previousFrag = sbActivity.getPreviousFragment();
			// When history was reached from the favorites screen or after a blocked-site screen,
			// the load is flagged as coming from a site; otherwise both flags stay false.
			if ((currentFrag instanceof FavoritesFragment) || (previousFrag instanceof BrowserBlockFragment)) {
				extraFromSite = true;
				fromSiteOrigin = true;
			}
			// Loads into the selected tab, found by the uuid of the tab at the controller's
			// current tab index.
			sbActivity.loadUrlInTab(destination.getUrl(), extraFromSite, sbActivity.getTabs().get(sbActivity.getTabIndex()).getUuid(), fromSiteOrigin, false);
			return true;
		case R.id.menu_open_in_new_tab:
			sbActivity.openUrlInNewTab(entriesList.get(index_position).getUrl());
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater mf = getActivity().getMenuInflater();
		mf.inflate(R.menu.safe_browser_menu_history_context, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.safe_browser_history_fragment, container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
		String url = entriesList.get(position).getUrl();
		if (sbActivity != null) {
			// Puts the URL in the address bar, then loads it in the current tab with the same
			// origin flags as the menu's view action.
			sbActivity.setUrlText(url);
			boolean extraFromSite = false;
			boolean fromSiteOrigin = false;
			Fragment currentFrag = sbActivity.getCurrentFragment();
			Fragment previousFrag = sbActivity.getPreviousFragment();
			if ((currentFrag instanceof FavoritesFragment) || (previousFrag instanceof BrowserBlockFragment)) {
				extraFromSite = true;
				fromSiteOrigin = true;
			}
			sbActivity.loadUrlInTab(url, extraFromSite, sbActivity.getTabs().get(sbActivity.getTabIndex()).getUuid(), fromSiteOrigin, false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Skipped when entries are not loaded or the list is empty; firstVisibleItem is used as an
		// index into entriesList.
		if (entriesList != null && entriesList.size() > 0) {
			HistoryItem entry = entriesList.get(firstVisibleItem);
			String dateString = formatDate(entry.getDate());
			dateBanner.setText(dateString);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onStart() {
		super.onStart();
		// onViewCreated runs before onStart, so the adapter is already built by this point.
		lv.setAdapter(adapter);
		if (sbActivity == null) {
			FragmentActivity ac = getActivity();
			// Only a SafeBrowserActivity host supplies a controller; with any other host
			// sbActivity stays null and the label update below is skipped.
			if (ac instanceof SafeBrowserActivity) {
				sbActivity = ((SafeBrowserActivity) ac).getTabManager();
			}
		}
		if (sbActivity != null) {
			Resources r = sbActivity.getActivity().getResources();
			String urlStringText = r.getString(R.string.browser_history);
			sbActivity.setUrlEntryText(urlStringText, true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		lv = (ListView) view.findViewById(R.id.list_view_history);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(this);
		dateBanner = (TextView) view.findViewById(R.id.history_date_banner);
		// Entries must be loaded before the adapter is created, because the adapter is built
		// around entriesList.
		loadEntries();
		adapter = new HistoryAdapter(getActivity(), entriesList);
		TextView emptyText = (TextView) view.findViewById(R.id.emptyText);
		lv.setEmptyView(emptyText);
		// Long presses on the list then build the menu in onCreateContextMenu and send the choice
		// to onContextItemSelected.
		registerForContextMenu(lv);
	}

	private String formatDate(Long dateLong) {
		String date;
		Date d = new Date();
		d.setTime(dateLong);
		// Both dates use the same day-month-year pattern in the default time zone, so comparing
		// the strings compares calendar days: two times a few hours apart on today's date format
		// alike and give Today.
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		String dateString = df.format(d);
		Long nowLong = System.currentTimeMillis();
		Date nowDate = new Date();
		nowDate.setTime(nowLong);
		String nowDateString = df.format(nowDate);
		// Entries from the current day are shown as "Today"
		if (dateString.equalsIgnoreCase(nowDateString)) {
			date = "Today";
		} else {
			date = dateString;
		}
		return date;
	}

	private void addToBookmarks(int position) {
		HistoryItem hi = entriesList.get(position);
		// The task gets the controller and this entry's title and URL; no reference to the task is
		// kept.
		new SiteSaveTask(sbActivity, hi.getTitle(), hi.getUrl());
	}
}
