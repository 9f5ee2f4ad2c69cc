package com.teldelin.safebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the caller's list itself rather than a copy; changes show after notifyDataSetChanged.
 */
public class HistoryAdapter extends BaseAdapter {

	private static class ViewHolder {

		TextView siteName;
		TextView siteUrl;
		TextView dateTime;
		TextView blockedText;
	}

	private Context context;
	private ArrayList<HistoryItem> items;

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int index) {

		return items.get(index);
	}

	@Override
	public long getItemId(int index) {

		return items.get(index).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so layout params on the item layout's root are ignored.
			convertView = inflater.inflate(R.layout.safe_browser_history_list_item, null);

			holder = new ViewHolder();

			holder.siteName = (TextView) convertView.findViewById(R.id.siteName);
			holder.siteUrl = (TextView) convertView.findViewById(R.id.siteURL);
			holder.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
			holder.blockedText = (TextView) convertView.findViewById(R.id.websiteWasBlockedText);

			convertView.setTag(holder);
		}
		else {

			holder = (ViewHolder) convertView.getTag();
		}

		holder.siteName.setText(items.get(position).getTitle());
		
		String url = items.get(position).getUrl();
		if (url.startsWith("http://")) {
			
			url = url.substring(url.indexOf("://") + 3);
		}
		holder.siteUrl.setText(url);

		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy @ HH:mm");
		Date date = new Date();
		date.setTime(items.get(position).getDate());
		holder.dateTime.setText(sdf.format(date));

		// Only 1 shows the text; visibility is set on every bind because rows are recycled, and
		// INVISIBLE keeps row height steady.
		if (items.get(position).getSiteWasBlocked() == 1) {
			
			holder.blockedText.setVisibility(View.VISIBLE);	
		}
		else {
			
			holder.blockedText.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	public HistoryAdapter(Context context, ArrayList<HistoryItem> H) {

		super ();

		this.context = context;
		items = H;
	}
}
