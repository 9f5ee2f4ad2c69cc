package com.teldelin.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.teldelin.activity.feature.webfilter.CategoryEditDialogFragment;
import com.teldelin.activity.feature.webfilter.WebFilterFragment;
import com.teldelin.activity.feature.webfilter.WebFilterHistoryFragment;
import com.teldelin.tabletsecurity.R;

/** The home screen: the dashboard beside the main content area where the feature screens open. */
public class TabletUIControllerActivity extends AppCompatActivity implements
        CategoryEditDialogFragment.CategoryDialogListener
        , WebFilterHistoryFragment.OnHistoryChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablet_ui_controller);
    }

    public void onItemSelected2(int position) {
        switch (position) {
            case 2:
                showMainContent(new WebFilterFragment());
                break;
        }
    }

    private void showMainContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMainContent, fragment).commit();
    }

    // Web filter: its edit and history dialogs report changes, and the screen shows them again.
    @Override
    public void onCategoryDialogDismissed() {
        refreshWebFilter();
    }

    @Override
    public void onHistoryChanged() {
        refreshWebFilter();
    }

    private void refreshWebFilter() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent);
        if (fragment instanceof WebFilterFragment) {
            ((WebFilterFragment) fragment).refresh();
        }
    }
}
