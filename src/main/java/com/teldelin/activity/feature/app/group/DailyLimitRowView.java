/*
 * A list row that shows a label and holds its own checked state through Checkable, so a list with
 * checkable items can mark it. setChecked paints the row green with light text when checked, and
 * transparent with the normal font color when not.
 */
package com.teldelin.activity.feature.app.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

public class DailyLimitRowView extends LinearLayout implements Checkable {
    private Context context;
    private View rowView;
    private TextView labelView;
    private boolean checked;

    public DailyLimitRowView (Context context) {
        super(context);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so rowView is the whole row
        // and setChecked recolors all of it.
        rowView = vi.inflate(R.layout.appcontrol_3_daily_imits_row, this, true);
        labelView = (TextView)this.findViewById(R.id.item1);
        this.context = context;
    }

    public void setLabel(String label){
        labelView.setText(label);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (isChecked()){
            rowView.setBackgroundColor(context.getResources().getColor(R.color.green));
            labelView.setTextColor(context.getResources().getColor(R.color.white_grey));
        } else {
            rowView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            labelView.setTextColor(context.getResources().getColor(R.color.FontColor));
        }
    }

    @Override
    public void toggle() {
        // Only the flag changes here; the colors are applied in setChecked.
        this.checked = !this.checked;
    }
}
