/*
 * Feeds the favorites grid, turning each UrlSuggestion into a cell with its title, a thumbnail and
 * a marker icon. The constructor reads thumbnail size and product type once from shared
 * preferences. The product type picks both the cell layout and the fallback icon, which is used
 * when there is no thumbnail or while ImageLoader2 loads one. The list is kept by reference, so
 * in-place changes made by the owning fragment appear after notifyDataSetChanged.
 */
package com.teldelin.safebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;

public class FavoritesAdapter extends BaseAdapter {

	private ArrayList<UrlSuggestion> items = null;
	private Context context = null;
	private ImageLoader2 thumbnailLoader = null;
	
	private int thumbnailWidth = 100;
	
	private int thumbnailHeight = 75;
	
	private int productType = 0;
	
	private int defaultIcon = R.drawable.safebrowserfavorite1610;

	public FavoritesAdapter(Context context, ArrayList<UrlSuggestion> items) {
		super();

		this.context = context;
		this.items = items;
		
		this.thumbnailLoader = new ImageLoader2(context);
		

		SharedPreferences prefs = context.getSharedPreferences(
				"safe_browser_prefs_key", Context.MODE_PRIVATE);
		
		// The stored values replace the 100 by 75 field defaults only when the keys exist.
		this.thumbnailWidth = prefs.getInt("safe_browser_prefs_thumbnail_width_to_use", 100);
		
		this.thumbnailHeight = prefs.getInt("safe_browser_prefs_thumbnail_height_to_use", 75);
		
		this.productType = prefs.getInt("safe_browser_prefs_product_type", 0);
		
		// Product type 1 is the tablet build
		if (productType == 1) {
			defaultIcon = R.drawable.safebrowserfavorite1610_tab;
			
		}
		else {
			defaultIcon = R.drawable.safebrowserfavorite1610;
		}
	}

	@Override
	public int getCount() {

		return this.items.size();
	}

	@Override
	public Object getItem(int position) {

		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Database row ids serve as item ids, so click callbacks receive the row id rather than
		// the position.
		return this.items.get(position).getRowId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh = null;
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			
			
			// Type 1 gets the tablet cell; 0 and any other value fall back to the phone cell.
			if (productType == 0) {
				convertView = inflater.inflate(
						R.layout.safe_browser_favorite_icon, null);
			}
			else if (productType == 1) {
				convertView = inflater.inflate(
						R.layout.safe_browser_favorite_icon_tablet, null);
			}
			else {
				convertView = inflater.inflate(
						R.layout.safe_browser_favorite_icon, null);
			}
			vh = new ViewHolder();
			vh.tSite = (TextView) convertView.findViewById(R.id.siteName);
			vh.tIcon = (ImageView) convertView.findViewById(R.id.imageView);
			
			vh.ufIcon = (ImageView)convertView.findViewById(R.id.userFavoriteIcon);

			convertView.setTag(vh);

		} else {

			// A recycled cell already carries its holder in the tag, so the findViewById lookups
			// happen once per inflated view.
			vh = (ViewHolder) convertView.getTag();

		}

		vh.tSite.setText(this.items.get(position).getTitle());
		
		String folder = this.items.get(position).getSubtitle();
		String url = this.items.get(position).getIconPath();
		
		// A thumbnail is requested when either the folder or the icon path is set to something
		// other than DEFAULT. For example, folder DEFAULT with a null path shows the default icon
		// directly, while folder DEFAULT with a real path goes through the loader with the default
		// icon as fallback.
		if ((folder != null && !folder.equals("DEFAULT")) 
				|| (url != null && !url.equals("DEFAULT")) )  {
			
				this.thumbnailLoader.loadBitmap(folder, url, vh.tIcon, this.defaultIcon, this.thumbnailWidth, this.thumbnailHeight);
		}
		else {
			vh.tIcon.setImageResource(this.defaultIcon);
		}
		
		int status = this.items.get(position).getVisitCount();

		// The visit count field carries the lock flag written by
		// FavoritesFragment.setFavoriteLocked. A value of 1 shows the marker, and any other value
		// removes it from the layout.
		if (status == 1) {
			vh.ufIcon.setVisibility(View.VISIBLE);
		}
		else {
			vh.ufIcon.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	private static class ViewHolder {
		TextView tSite;
		ImageView tIcon;
		ImageView ufIcon;
	}

	@Override
	public boolean isEnabled(int position) {
		
		if (this.items.get(position) != null) {
			return true;
		}
		else {
			return true;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
}
