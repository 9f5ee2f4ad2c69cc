package com.teldelin.activity.feature.webfilter;

import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldelin.TestBackend;
import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.safebrowser.ParentHistoryDatabase;
import com.teldelin.safebrowser.SafeBrowserActivity;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.backend.BackendServer;

/** The web filter screen opened from the home screen, job by job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class WebFilterScreenTest {
    private ActivityController<TabletUIControllerActivity> controller;
    private TabletUIControllerActivity home;
    private SharedPreferences monitor;

    @Before
    public void setUp() throws Exception {
        WebFilterStatics.reset();
        monitor = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("monitor", Context.MODE_PRIVATE);
        monitor.edit().putBoolean("webFilterSearchAllowed", true).commit();
    }

    private void openScreen() {
        controller = Robolectric.buildActivity(TabletUIControllerActivity.class).setup();
        home = controller.get();
        home.onItemSelected2(2);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return home.findViewById(id);
    }

    private View categoryRow(String name) {
        ListView list = view(R.id.categoryList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.categoryName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private WebCategory category(int id) {
        WebFilterCategoryStore store = WebFilterCategoryStore.getInstance(home);
        store.openReadable();
        return store.getById(id);
    }

    private View dialogView(String tag, int id) {
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getView().findViewById(id);
    }

    private List<CategorySelection> rules() {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(home).open();
        List<CategorySelection> rules = db.getAllowedOrBlockedUrls();
        db.close();
        return rules;
    }

    private int browserState() {
        return home.getPackageManager().getComponentEnabledSetting(new ComponentName(home, SafeBrowserActivity.class));
    }

    @Test
    public void turnsTheFilterOffAndOnWithTheBrowser() {
        monitor.edit().putBoolean("webFilterUseMMGBrowser", true).commit();
        openScreen();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, browserState());

        view(R.id.buttonWFEnabled).performClick();
        assertFalse(monitor.getBoolean("webFilterSearchAllowed", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, browserState());
        assertEquals(View.GONE, view(R.id.categoryArea).getVisibility());

        view(R.id.buttonWFEnabled).performClick();
        assertTrue(monitor.getBoolean("webFilterSearchAllowed", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, browserState());
        assertEquals(View.VISIBLE, view(R.id.categoryArea).getVisibility());
        assertTrue(WebFilterPrefs.isSettingsChanged(home));
    }

    @Test
    public void opensItsHelpPage() {
        openScreen();
        shadowOf(home).clickMenuItem(R.id.webFilterHelp);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals("com.teldelin.activity.feature.HelpFeatureActivity", help.getComponent().getClassName());
        assertEquals("web_filter_help.html", help.getStringExtra("featureName"));
    }

    @Test
    public void changesTheAgeRangeOnlyWhenConfirmed() {
        openScreen();
        assertEquals(R.drawable.blocked, icon(categoryRow("Chat and Messaging"), R.id.categoryBlock));

        ((Spinner) view(R.id.spinnerAge)).setSelection(2);
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, monitor.getInt("webFilterAge", 0));
        assertEquals(R.drawable.tick_green, icon(categoryRow("Chat and Messaging"), R.id.categoryBlock));
        assertFalse(MonitorState.isCategoryBlocked(home, "3"));

        ((Spinner) view(R.id.spinnerAge)).setSelection(4);
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, monitor.getInt("webFilterAge", 0));
        assertEquals(2, ((Spinner) view(R.id.spinnerAge)).getSelectedItemPosition());
    }

    @Test
    public void editsOneCategoryAndLogsTheChange() throws Exception {
        openScreen();
        ListView list = view(R.id.categoryList);
        assertEquals(13, list.getAdapter().getCount());   // the hidden category is not listed
        categoryRow("Gambling").findViewById(R.id.categoryEdit).performClick();
        idle();
        assertEquals("Safe for children: NO",
                ((TextView) dialogView("DIALOG", R.id.webfilterKidSafeStatus)).getText().toString());
        assertEquals("Betting, casinos and lotteries.",
                ((TextView) dialogView("DIALOG", R.id.webfilterCategoryDescription)).getText().toString());

        dialogView("DIALOG", R.id.buttonCategoryMasterOnOff).performClick();
        assertFalse(category(5).getUser5());
        JSONObject changes = new JSONObject(monitor.getString("WEB_FILTER_CATEGORY_CHAGNES", "{}"));
        assertEquals("5", changes.getJSONArray("category0").getJSONObject(0).getString("id"));
        assertEquals(0, changes.getJSONArray("category0").getJSONObject(0).getInt("cp"));

        dialogView("DIALOG", R.id.buttonCategoryDone).performClick();
        idle();
        assertEquals(R.drawable.tick_green, icon(categoryRow("Gambling"), R.id.categoryBlock));
        assertFalse(MonitorState.isCategoryBlocked(home, "5"));
    }

    @Test
    public void blocksAllCategories() throws Exception {
        openScreen();
        view(R.id.buttonBlockAll).performClick();
        waitFor(() -> category(14).getUser5() && category(4).getUser5()
                && icon(categoryRow("Education"), R.id.categoryBlock) == R.drawable.blocked);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resetsTheAgeRangeToItsDefaults() throws Exception {
        monitor.edit().putInt("webFilterAge", 4).commit();
        openScreen();
        view(R.id.buttonBlockAll).performClick();
        waitFor(() -> category(10).getUser18());
        view(R.id.buttonResetDefaults).performClick();
        waitFor(() -> !category(10).getUser18()
                && icon(categoryRow("Search Engines"), R.id.categoryBlock) == R.drawable.tick_green);
        assertTrue(category(7).getUser18());
        assertFalse(category(1).getUser18());
        assertTrue(category(1).getUser17());
    }

    @Test
    public void allowsBlocksRemovesAndClearsTypedAddresses() {
        openScreen();
        EditText typed = view(R.id.typedUrl);
        typed.setText("example.com");
        view(R.id.buttonAddAllow).performClick();
        assertEquals("example.com will be allowed.", ShadowToast.getTextOfLatestToast());
        typed.setText("games.net");
        view(R.id.buttonAddBlock).performClick();
        typed.setText("example.com");
        view(R.id.buttonAddBlock).performClick();
        assertEquals("example.com already exists ", ShadowToast.getTextOfLatestToast());
        idle();

        ListView list = view(R.id.listOfOverrideURLs);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(MonitorState.isUrlInAllowedOverride(home, "http://www.example.com/x"));
        assertTrue(MonitorState.isUrlInBlockedOverride(home, "https://games.net"));

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("example.com", ((TextView) first.findViewById(R.id.appName)).getText().toString());
        first.findViewById(R.id.delUrl).performClick();
        assertEquals(1, rules().size());
        assertEquals("games.net", rules().get(0).getName());

        view(R.id.buttonClearOverrideList).performClick();
        assertTrue(rules().isEmpty());
        assertEquals(0, ((ListView) view(R.id.listOfOverrideURLs)).getAdapter().getCount());
    }

    @Test
    public void allowsAndBlocksSitesFromTheChildsHistory() throws Exception {
        ParentHistoryDatabase history = new ParentHistoryDatabase(org.robolectric.RuntimeEnvironment.getApplication()).open();
        history.insert("Cards", "http://cards.com/", 1000L, 1);
        history.insert("Maths", "http://maths.org/", 2000L, 0);
        history.close();
        openScreen();

        view(R.id.buttonSelectFromHistory).performClick();
        idle();
        ListView sites = (ListView) dialogView("DIALOG", R.id.taskList);
        waitFor(() -> sites.getAdapter() != null && sites.getAdapter().getCount() == 2);
        View maths = sites.getAdapter().getView(0, null, sites);
        maths.findViewById(R.id.buttonAllow).performClick();
        View cards = sites.getAdapter().getView(1, null, sites);
        cards.findViewById(R.id.buttonBlock).performClick();
        waitFor(() -> rules().size() == 2 && ((TextView) sites.getAdapter().getView(1, null, sites)
                .findViewById(R.id.buttonBlock)).getText().toString().equals(home.getString(R.string.unblock)));

        cards.findViewById(R.id.buttonViewSite).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.teldelin.safebrowser.SafeBrowserActivity", started.getComponent().getClassName());
        assertEquals("http://cards.com/", started.getDataString());

        dialogView("DIALOG", R.id.buttonHistoryDone).performClick();
        idle();
        assertEquals(2, ((ListView) view(R.id.listOfOverrideURLs)).getAdapter().getCount());
        assertTrue(WebFilterPrefs.isSettingsChanged(home));
    }

    @Test
    public void switchesTheChildToChromeOrBackToTheAppsBrowser() {
        monitor.edit().putBoolean("webFilterUseMMGBrowser", true).commit();
        WebFilterPrefs.setInitialChoiceMade(home == null ? org.robolectric.RuntimeEnvironment.getApplication() : home);
        openScreen();
        assertEquals(View.VISIBLE, view(R.id.browserSelectionArea).getVisibility());
        Dialog chrome = ShadowDialog.getLatestDialog();
        chrome.findViewById(R.id.btnCancel).performClick();
        assertTrue(monitor.getBoolean("webFilterUseMMGBrowser", false));

        view(R.id.btnChange).performClick();
        idle();
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.rbtnUseChromeOrDefault).performClick();
        choice.findViewById(R.id.btnOK).performClick();
        assertFalse(monitor.getBoolean("webFilterUseMMGBrowser", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, browserState());
        assertEquals(View.GONE, view(R.id.allowDownloadsCheckBox).getVisibility());

        view(R.id.btnChange).performClick();
        idle();
        choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.rbtnUseMmgBrowser).performClick();
        choice.findViewById(R.id.btnOK).performClick();
        assertTrue(monitor.getBoolean("webFilterUseMMGBrowser", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, browserState());
    }

    @Test
    public void setsTheBrowsersDownloadAndLocationOptions() {
        monitor.edit().putBoolean("webFilterUseMMGBrowser", true).commit();
        openScreen();
        SharedPreferences browser = home.getSharedPreferences("safe_browser_prefs_key", 0);
        assertTrue(browser.getBoolean("safe_browser_prefs_parent_disabled_location", false));
        ((CheckBox) view(R.id.allowDownloadsCheckBox)).performClick();
        ((CheckBox) view(R.id.disableLocationCheckBox)).performClick();
        assertTrue(browser.getBoolean("safe_browser_prefs_parent_allow_downloads", false));
        assertTrue(browser.getBoolean("safe_browser_prefs_parent_allow_download_pdf", false));
        assertFalse(browser.getBoolean("safe_browser_prefs_parent_disabled_location", true));
    }

    @Test
    public void uploadsTheChangedSettingsWhenTheScreenIsLeft() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            String userId = server.addAccount("parent@example.com", "secret12");
            String phoneId = server.addPhone("parent@example.com", "tablet-1");
            monitor.edit().putString("phoneId", phoneId).putString("userID", userId).commit();
            openScreen();
            ((EditText) view(R.id.typedUrl)).setText("school.org");
            view(R.id.buttonAddAllow).performClick();
            controller.pause().stop();

            waitFor(() -> server.upload(phoneId, "webfilter") != null && !WebFilterPrefs.isSettingsChanged(home));
            JSONObject data = server.upload(phoneId, "webfilter");
            assertEquals("school.org", data.getJSONArray("allowedUrls").getString(0));
            assertTrue(data.getBoolean("webFilterSearchAllowed"));
            assertEquals(13 + 1, data.getJSONArray("category0").length());
        } finally {
            server.stop();
        }
    }
}
