/*
 * Supplies a ListView with rows for a list of Bookmark objects, each row showing a bookmark's
 * title and URL. The adapter keeps the caller's list reference, so edits to that list show after
 * notifyDataSetChanged. getView inflates a row only when no recycled view is offered, and stores
 * the row's two TextViews in a ViewHolder tag so later binds skip the lookups. A null list is
 * reported as zero rows.
 */
package com.teldelin.safebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;

public class BookmarkAdapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<Bookmark> bookmarks;
	
	public BookmarkAdapter (Context context, ArrayList<Bookmark> bookmarks){
		this.context = context;
		this.bookmarks = bookmarks;
	}
	
	@Override
	public int getCount() {
		if(bookmarks != null){
			return bookmarks.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if(bookmarks != null){
			return bookmarks.get(position);
		} else {
			return null;
			
		}
	}

	@Override
	public long getItemId(int position) {
		if(bookmarks != null){
			return bookmarks.get(position).getId();
		} else {
			return (Long) null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// A recycled row already carries the ViewHolder set in this branch, so the tag cast below
		// relies on every row coming from this adapter.
		if(convertView == null){
			convertView = ( ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.safe_browser_bookmark_list_item, null));
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.siteName);
			viewHolder.urlView = (TextView) convertView.findViewById(R.id.siteURL);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag(); 
		}
		
		if(bookmarks != null){
			viewHolder.nameView.setText(bookmarks.get(position).getTitle());
			viewHolder.urlView.setText(bookmarks.get(position).getUrl());

		}
		return convertView;
	}
	
	private static class ViewHolder{
		TextView nameView;
		TextView urlView;
	}

}
