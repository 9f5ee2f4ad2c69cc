package com.teldelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.teldelin.activity.AdminModeActivity;
import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.UserRegisterationActivity;
import com.teldelin.activity.final_setup.HowToConfigureFragment;
import com.teldelin.activity.final_setup.SetUpCompleteFragment;
import com.teldelin.activity.setup_admin.ExistingAccountCheckFragment;
import com.teldelin.activity.setup_admin.InitialSetupActivity;
import com.teldelin.activity.setup_admin.RegisterAskFragment;
import com.teldelin.dialog.PermissionDeclinedSheet;
import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The setup screens that the system starts: the register question, the final setup screens, admin mode. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registerQuestionNoClosesYesAsksForTheAccount() {
        InitialSetupActivity no = Robolectric.buildActivity(InitialSetupActivity.class).setup().get();
        Fragment ask = content(no, R.id.content_frame);
        assertTrue(ask instanceof RegisterAskFragment);
        ask.getView().findViewById(R.id.buttonAccountNo).performClick();
        assertTrue(no.isFinishing());

        ActivityController<InitialSetupActivity> yes = Robolectric.buildActivity(InitialSetupActivity.class).setup();
        content(yes.get(), R.id.content_frame).getView().findViewById(R.id.buttonAccountYes).performClick();
        idle();
        assertTrue(content(yes.get(), R.id.content_frame) instanceof ExistingAccountCheckFragment);
        assertTrue(app.getSharedPreferences("monitor", 0)
                .getBoolean("FIRE_BASE_INITIAL_SETUP_PARENTAL_CONTROL_DEFAULT_EVENT_REPORT_KEY", false));

        // Coming back to the screen keeps the account check in front, with one question beneath it.
        yes.pause().stop().restart().start().resume();
        idle();
        Fragment check = content(yes.get(), R.id.content_frame);
        assertTrue(check instanceof ExistingAccountCheckFragment);
        assertEquals(2, yes.get().getSupportFragmentManager().getFragments().size());

        check.getView().findViewById(R.id.buttonAccountNo).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UserRegisterationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("register_mode", false));
    }

    @Test
    public void declinedSmsPermissionShowsTheSheet() {
        InitialSetupActivity setup = Robolectric.buildActivity(InitialSetupActivity.class).setup().get();
        String[] sms = {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS};

        setup.onRequestPermissionsResult(137, sms, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertNull(setup.getSupportFragmentManager().findFragmentByTag("bottom_permissions"));

        // Denied once (the system would ask again): the sheet asks again rather than opening the settings.
        for (String permission : com.teldelin.util.PermissionUtil.ALL_PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        setup.onRequestPermissionsResult(137, sms, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        PermissionDeclinedSheet sheet = (PermissionDeclinedSheet) setup.getSupportFragmentManager().findFragmentByTag("bottom_permissions");
        assertArrayEquals(new String[] {Manifest.permission.SEND_SMS}, sheet.getArguments().getStringArray("permissions"));
        assertEquals(setup.getString(R.string.allow), text(sheet.getView(), R.id.sheetButton));
        assertFalse(sheet.isCancelable());
    }

    @Test
    public void firstSetupScreenOpensAdminMode() {
        FragmentActivity setup = Robolectric.buildActivity(com.teldelin.activity.setup_admin.FinalSetUpActivity.class).setup().get();
        assertTrue(setup.isFinishing());
        assertTrue(app.getSharedPreferences("monitor", 0).getBoolean("webPortalScreenShown", false));
        Intent admin = shadowOf(app).getNextStartedActivity();
        assertEquals(AdminModeActivity.class.getName(), admin.getComponent().getClassName());

        AdminModeActivity adminMode = Robolectric.buildActivity(AdminModeActivity.class, admin).setup().get();
        assertTrue(adminMode.findViewById(R.id.fragmentMainContent) != null);
    }

    @Test
    public void finalSetupConfiguresLocallyOrShowsTheParentAppLinks() {
        FragmentActivity setup = Robolectric.buildActivity(com.teldelin.activity.final_setup.FinalSetUpActivity.class).setup().get();
        Fragment complete = content(setup, R.id.main_content);
        assertTrue(complete instanceof SetUpCompleteFragment);
        assertEquals(setup.getString(R.string.use_parent_app_info), text(complete.getView(), R.id.set_up_complete_info_text));
        assertEquals(setup.getString(R.string.configure_locally), text(complete.getView(), R.id.buttonAllDone));

        complete.getView().findViewById(R.id.buttonShowParentAppInfo).performClick();
        idle();
        Fragment howTo = content(setup, R.id.main_content);
        assertTrue(howTo instanceof HowToConfigureFragment);
        assertEquals(setup.getString(R.string.get_parent_app_info_tablet), text(howTo.getView(), R.id.content1));

        ShadowLog.clear();
        howTo.getView().findViewById(R.id.smsLinkApple).performClick();
        assertEquals("TODO: SEND AN EMAIL VIA SERVER", ShadowToast.getTextOfLatestToast());
        String hit = ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg;
        assertTrue(hit, hit.contains("ParentAppLinkTablet") && hit.contains("iPhone"));

        howTo.getView().findViewById(R.id.buttonHowTo).performClick();
        assertEquals(TabletUIControllerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());

        FragmentActivity local = Robolectric.buildActivity(com.teldelin.activity.final_setup.FinalSetUpActivity.class).setup().get();
        content(local, R.id.main_content).getView().findViewById(R.id.buttonAllDone).performClick();
        assertEquals(TabletUIControllerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(local.isFinishing());
    }

    private static Fragment content(FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
