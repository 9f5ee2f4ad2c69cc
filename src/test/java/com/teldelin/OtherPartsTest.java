package com.teldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.feature.AlertDialogActivity;
import com.teldelin.activity.feature.app.AllAppsUsageOfTheDay;
import com.teldelin.activity.feature.app.group.HelpFragment;
import com.teldelin.activity.help.MarqueeViewSingle;
import com.teldelin.bo.BrowserLogBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.tabletsecurity.R;
import com.teldelin.upload.BrowserLogUploadTask;
import com.teldelin.util.GetNumberActivity;
import com.teldelin.util.RegistrationPopUp;
import com.teldelin.util.ServerConnector;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.backend.BackendServer;

/** The popups, the alert screen, the group help pages, the marquee, the usage record and the browser log upload. */
@RunWith(RobolectricTestRunner.class)
public class OtherPartsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneNumberPopupKeepsOnlyAPlainNumber() {
        Intent intent = new Intent(app, GetNumberActivity.class).putExtra("title", "Tablet").putExtra("text", "Its number");
        GetNumberActivity popup = Robolectric.buildActivity(GetNumberActivity.class, intent).setup().get();
        assertEquals("Tablet", text(popup.findViewById(R.id.title)));
        EditText entry = popup.findViewById(R.id.userEntry);

        entry.setText("555-1234");
        popup.findViewById(R.id.buttonEnter).performClick();
        assertEquals(popup.getString(R.string.regErrorPhoneNumberOnly), text(popup.findViewById(R.id.text)));
        entry.setText("555123");
        popup.findViewById(R.id.buttonEnter).performClick();
        assertEquals(popup.getString(R.string.enterValidPhoneNumber), text(popup.findViewById(R.id.text)));
        assertFalse(popup.isFinishing());
        SharedPreferences userInfo = app.getSharedPreferences("user.info", 0);
        assertNull(userInfo.getString("user.info.phone", null));

        entry.setText("+15551234");
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("+15551234", userInfo.getString("user.info.phone", null));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void registrationPopupShowsItsMessageAndRecordsOk() {
        Intent intent = new Intent(app, RegistrationPopUp.class).putExtra("title", "Welcome").putExtra("message", "Registered.");
        RegistrationPopUp popup = Robolectric.buildActivity(RegistrationPopUp.class, intent).setup().get();
        assertEquals("Welcome", text(popup.findViewById(R.id.title)));
        assertEquals("Registered.", text(popup.findViewById(R.id.text)));

        popup.findViewById(R.id.button_ok).performClick();
        assertEquals("YES", app.getSharedPreferences("user.info", 0).getString("user.info.registration_popup", null));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void alertScreenShowsTheMessageUntilOk() {
        Intent intent = new Intent(app, AlertDialogActivity.class).putExtra("message", "Time is up");
        AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Time is up", shadowOf(dialog).getMessage().toString());
        assertFalse(alert.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void groupHelpShowsItsPageAndOkGoesBack() throws Exception {
        for (String page : new String[] {"app_control_help.html", "web_filter_help.html", "time_limits_help.html"}) {
            app.getAssets().open("help/" + page).close();
        }
        FragmentActivity host = Robolectric.buildActivity(TabletUIControllerActivity.class).setup().get();
        HelpFragment help = new HelpFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("helpItemID", 20);
        help.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMainContent, help).addToBackStack(null).commit();
        idle();
        WebView page = help.getView().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/help/web_filter_help.html", shadowOf(page).getLastLoadedUrl());

        help.getView().findViewById(R.id.button_help_ok).performClick();
        idle();
        assertFalse(help.isAdded());
    }

    @Test
    public void marqueeTextTakesTheViewsClicks() {
        MarqueeViewSingle marquee = new MarqueeViewSingle(app, Robolectric.buildAttributeSet().build());
        marquee.measure(400, 100);
        marquee.layout(0, 0, 400, 100);
        AtomicInteger clicks = new AtomicInteger();
        marquee.setOnClickListener(v -> clicks.incrementAndGet());
        TextView text = (TextView) ((ViewGroup) marquee.getChildAt(0)).getChildAt(0);
        text.performClick();
        marquee.performClick();
        assertEquals(2, clicks.get());
    }

    @Test
    public void usageOfTheDayAddsUpPerApp() {
        AllAppsUsageOfTheDay day = new AllAppsUsageOfTheDay();
        day.addAppHourlyUsage("com.game", 9, 90000);
        day.addAppHourlyUsage("COM.GAME", 9, 90000);
        day.addAppHourlyUsage("com.paint", 10, 60000);
        assertEquals(2, day.getUsage().size());
        assertEquals(3f, day.getUsage().get(0).getHour9(), 0.001f);
        assertEquals(1f, day.getUsage().get(1).getHour10(), 0.001f);
    }

    @Test
    public void browserLogUploadSendsAndClearsTheLog() throws Exception {
        BackendServer backend = TestBackend.start();
        try {
            saveLog("http://one.example/", 1000L);
            saveLog("http://two.example/", 2000L);
            SharedPreferences executed = app.getSharedPreferences("lastExecuteDate", 0);

            // Refused (no phone of that id): the log stays for the next run.
            new BrowserLogUploadTask(app).run();
            assertEquals(2, logs().size());
            assertFalse(executed.contains(BrowserLogUploadTask.class.getName()));

            String phoneId = TestBackend.registerPhone(backend, "tab-1");
            new BrowserLogUploadTask(app).run();
            JSONArray stored = backend.phone(phoneId).getJSONArray("browsingLog");
            assertEquals(2, stored.length());
            assertEquals("http://two.example/", stored.getJSONObject(1).getString("accessUrl"));
            assertEquals(2000L, stored.getJSONObject(1).getLong("beginAt"));
            assertTrue(logs().isEmpty());
            assertEquals(2000L, executed.getLong(BrowserLogUploadTask.class.getName(), 0L));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aLogSavedDuringTheUploadStaysForTheNextOne() throws Exception {
        BackendServer backend = TestBackend.start();
        try {
            TestBackend.registerPhone(backend, "tab-1");
            saveLog("http://one.example/", 1000L);
            Thread upload = new Thread(new BrowserLogUploadTask(app));
            // The backend answers only once the test lets go of it.
            synchronized (backend) {
                upload.start();
                TestSupport.waitFor(() -> java.util.Arrays.toString(upload.getStackTrace()).contains(ServerConnector.class.getName()));
                saveLog("http://two.example/", 2000L);
            }
            upload.join();
            assertEquals(1, logs().size());
            assertEquals("http://two.example/", logs().get(0).getAccessUrl());
        } finally {
            backend.stop();
        }
    }

    private void saveLog(String url, long beginAt) {
        BrowserLogBO log = new BrowserLogBO();
        log.setAccessUrl(url);
        log.setBeginAt(beginAt);
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app).open();
        db.saveBrowserLog(log);
        db.noOp();
    }

    private java.util.List<BrowserLogBO> logs() {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app).open();
        java.util.List<BrowserLogBO> logs = db.getBrowserLogs(false, 0L);
        db.noOp();
        return logs;
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
