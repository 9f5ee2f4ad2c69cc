/*
 * An empty support-library dialog fragment with only a no-argument constructor.
 */
package com.teldelin.activity.feature.app.group;

import android.support.v4.app.DialogFragment;

public class AppControlDialogFragment extends DialogFragment {
    public AppControlDialogFragment() {
    }
}
