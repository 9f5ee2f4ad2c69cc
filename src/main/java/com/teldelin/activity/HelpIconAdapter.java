/*
 * Supplies icon-and-label cells for a list or grid of help entries from two parallel arrays. The
 * icon array sets the cell count, and a null icon id marks a cell that is drawn blank and cannot
 * be selected. getView inflates one of two cell layouts, chosen by the large flag and a web-filter
 * config string, then fills in the image and label for that position.
 */
package com.teldelin.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;

public class HelpIconAdapter extends BaseAdapter {

    private Context context;
    private Integer[] iconIds;
    private String[] labels;
    private boolean large = false;
    public HelpIconAdapter(Context context, Integer[] iconIds, String[] labels,boolean large) {
        this.context = context;
        this.iconIds = iconIds;
        this.labels = labels;
        this.large = large;
    }

    @Override
    public boolean areAllItemsEnabled () {
        return false;
    }

    @Override
    public boolean isEnabled (int position) {
        // Null entries become non-clickable gaps; because areAllItemsEnabled returns false, the
        // list checks this method for each position.
        return (iconIds[position] != null);
    }

    @Override
    public int getCount() {
        return iconIds.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A layout is chosen only when no recycled view is passed in; a recycled view keeps the
        // layout it was first inflated with.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (large) {
                convertView = inflater.inflate(R.layout.help_icon_large, null);
            }
            else {
                // Outside large mode the small cell is used only when configIncludeWebFilter reads
                // TRUE in any letter case; any other value falls back to the large cell.
                if(context.getString(R.string.configIncludeWebFilter).equalsIgnoreCase("TRUE") && !large) {
                    convertView = inflater.inflate(R.layout.help_icon_small, null);
                }
                else {
                    convertView = inflater.inflate(R.layout.help_icon_large, null);
                }
            }
        }
        ImageView imageView = (ImageView)convertView
                .findViewById(R.id.imageView);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (iconIds[position] != null) {
        	imageView.setImageResource(iconIds[position]);
        }
        else {
        	imageView.setVisibility(View.INVISIBLE);
        }
        TextView tv = (TextView)convertView
                .findViewById(R.id.labelView);
        // The label carries its position as a string tag, for example "3" for the fourth cell.
        tv.setTag(String.valueOf(position));
        FontUtils.applyArabicLightForPartner(context, tv);

        tv.setText(labels[position]);
        return convertView;
    }
}
