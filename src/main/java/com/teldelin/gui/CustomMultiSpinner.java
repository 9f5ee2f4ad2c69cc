package com.teldelin.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** A spinner whose listener hears which of its items are selected. */
public class CustomMultiSpinner extends Spinner {

    public interface SpinnerSelectionListener {
        void onItemsSelected(boolean[] selected);
    }

    public CustomMultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
