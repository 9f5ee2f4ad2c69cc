package com.teldelin.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.teldelin.activity.feature.app.AppDailyLimitDialog;
import com.teldelin.activity.feature.app.TimeRestrictionDialog;
import com.teldelin.activity.feature.app.group.AppControlHelper;
import com.teldelin.activity.feature.app.group.AppControlUpdateFragment;
import com.teldelin.activity.feature.app.group.AppGroupAddAppsDialogFragment;
import com.teldelin.activity.feature.app.group.AppGroupCreateFragment;
import com.teldelin.activity.feature.app.group.AppGroupEditDialog;
import com.teldelin.activity.feature.app.group.AppGroupSelectDialog;
import com.teldelin.activity.feature.webfilter.CategoryEditDialogFragment;
import com.teldelin.activity.feature.webfilter.WebFilterFragment;
import com.teldelin.activity.feature.webfilter.WebFilterHistoryFragment;
import com.teldelin.tabletsecurity.R;

/** The home screen: the dashboard beside the main content area where the feature screens open. */
public class TabletUIControllerActivity extends AppCompatActivity implements HelpFragment.ShowSelectedControllerListener
        , TimePickerDialogFragment.TimeChangedListener
        , AppDailyLimitDialog.AppDailyLimitChangeListener
        , TimeRestrictionDialog.TimeSchedulesChangedListener
        , AppGroupAddAppsDialogFragment.AppGroupAppsChangedListener
        , AppGroupSelectDialog.AppGroupChangeListener
        , AppGroupEditDialog.AppGroupEditListener
        , AppGroupCreateFragment.AppGroupAddedListener
        , AppControlUpdateFragment.DecisionListener
        , com.teldelin.activity.billing.PurchaseFragment.PurchaseListener
        , CategoryEditDialogFragment.CategoryDialogListener
        , WebFilterHistoryFragment.OnHistoryChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablet_ui_controller);
        // Home screen: the dashboard, which puts the landing page in the main content area.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentDashboard, new HelpFragment()).commit();
        }
    }

    @Override
    public void onItemSelected2(int position) {
        switch (position) {
            case 0:
                // Time limits
                showMainContent(new com.teldelin.activity.help.TimeRestrictionFragment());
                break;
            case 1:
                // App control: the groups once the apps were converted, otherwise the update prompt,
                // whose decision picks the generation (onDecisionMade).
                showMainContent(AppControlHelper.isAppsConverted(this)
                        ? new com.teldelin.activity.feature.app.group.AppControlFragment()
                        : new AppControlUpdateFragment());
                break;
            case 2:
                showMainContent(new WebFilterFragment());
                break;
            case 3:
                // Settings
                showMainContent(new SettingFragment());
                break;
        }
    }

    private void showMainContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMainContent, fragment).commit();
    }

    // App control

    @Override
    public void onDecisionMade(Integer decision) {
        if (decision == 3) {
            showMainContent(new com.teldelin.activity.feature.app.group.AppControlFragment());
        } else {
            showMainContent(new com.teldelin.activity.feature.app.AppControlFragment());
        }
    }

    @Override
    public void onDailyLimitChanged() {
        Fragment content = AppControlHelper.findMainContentFragment(getSupportFragmentManager());
        if (content instanceof com.teldelin.activity.feature.app.AppControlFragment) {
            ((com.teldelin.activity.feature.app.AppControlFragment) content).reloadList();
        }
    }

    @Override
    public void onTimeSchedulesChanged() {
        Fragment content = AppControlHelper.findMainContentFragment(getSupportFragmentManager());
        if (content instanceof com.teldelin.activity.feature.app.AppControlFragment) {
            ((com.teldelin.activity.feature.app.AppControlFragment) content).attachSideBar();
        }
        onAppGroupChanged();
    }

    @Override
    public void onAppGroupChanged() {
        Fragment create = getSupportFragmentManager().findFragmentByTag("FRAG_TAG_GROUP_ADD_DIALOG");
        if (create instanceof AppGroupCreateFragment) {
            ((AppGroupCreateFragment) create).refreshPage();
        }
        Fragment edit = getSupportFragmentManager().findFragmentByTag("FRAG_TAG_GROUP_EDIT_DIALOG");
        if (edit instanceof AppGroupEditDialog) {
            ((AppGroupEditDialog) edit).refresh();
        }
        refreshAppGroupPanels();
    }

    @Override
    public void onSelectionSaved() {
        refreshAppGroupPanels();
    }

    @Override
    public void onGroupSaved() {
        refreshAppGroupPanels();
    }

    @Override
    public void onAppGroupAdded() {
        refreshAppGroupPanels();
    }

    /** The picker reports to the screen or schedule dialog that opened it. */
    @Override
    public void onTimeChanged2(int newhour, int newMinute) {
        FragmentManager fm = getSupportFragmentManager();
        // Time limits: the picker opened by the time limits screen reports to it
        Fragment timeLimits = fm.findFragmentById(R.id.fragmentMainContent);
        if (timeLimits instanceof com.teldelin.activity.help.TimeRestrictionFragment) {
            ((com.teldelin.activity.help.TimeRestrictionFragment) timeLimits).setTime(newhour, newMinute);
        }

        for (String tag : new String[] {"FRAG_TAG_APP_SCHEDULES", "FRAG_TAG_GROUP_SCHEDULES"}) {
            Fragment dialog = fm.findFragmentByTag(tag);
            if (dialog instanceof TimeRestrictionDialog) {
                ((TimeRestrictionDialog) dialog).onTimeChosen(newhour, newMinute);
            }
        }
    }

    private void refreshAppGroupPanels() {
        Fragment content = AppControlHelper.findMainContentFragment(getSupportFragmentManager());
        if (content instanceof com.teldelin.activity.feature.app.group.AppControlFragment) {
            ((com.teldelin.activity.feature.app.group.AppControlFragment) content).refreshAppsPanel();
            ((com.teldelin.activity.feature.app.group.AppControlFragment) content).refreshGroupsPanel();
        }
    }

    // Billing
    /** The purchase screen hands the SKU to the app store; an order it sold is recorded and reported to the server. */
    @Override
    public void launchPurchase(String requestItem, String voucherCode, String itemType, int requestCode) {
        final stubs.store.AppStore.Purchase purchase = stubs.store.AppStore.launchPurchase(requestItem, itemType, voucherCode);
        if (purchase == null) {
            android.widget.Toast.makeText(this, R.string.purchaseError, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        final android.content.Context context = getApplicationContext();
        com.teldelin.billing.PurchaseTracker.recordPurchase(context, com.teldelin.billing.Billing2.PurchaseState.PURCHASED,
                purchase.productId, purchase.orderId, purchase.purchaseTime, purchase.developerPayload);
        new Thread() {
            @Override
            public void run() {
                new com.teldelin.activity.billing.PurchaseServer(context).addPurchase(purchase.orderId, purchase.productId,
                        com.teldelin.billing.Billing2.PurchaseState.PURCHASED, purchase.purchaseTime, purchase.developerPayload,
                        purchase.token, null, null);
            }
        }.start();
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
