package com.teldelin.broadcaster.feature;

import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelin.activity.feature.app.AdminApplicationContActivity;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.bo.PendingCommandToServerBO;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The block screen's admin password, and the alerts the parent gets. */
@RunWith(RobolectricTestRunner.class)
public class BlockScreenAndAlertsTest extends EnforcementTestSupport {

    @Test
    public void blockScreenLetsTheAppThroughOnlyWithTheAdminPassword() throws Exception {
        AppControlSetting game = app(GAME);
        game.setAlwaysBlocked(true);
        save(game);
        inFront(GAME);
        startMonitor();
        Intent blocked = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(AdminApplicationContActivity.class.getName())) {
                blocked = started;
            }
        }
        AdminApplicationContActivity screen = Robolectric.buildActivity(AdminApplicationContActivity.class, blocked).setup().get();
        EditText password = screen.findViewById(R.id.adminLogPassword);
        TextView message = screen.findViewById(R.id.adminMsg);

        screen.findViewById(R.id.set).performClick();
        assertEquals(app.getString(R.string.adminLoginErrorLabel), message.getText().toString());
        password.setText("9999");
        screen.findViewById(R.id.set).performClick();
        assertFalse(screen.isFinishing());

        password.setText("1234");
        screen.findViewById(R.id.set).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(GAME, MonitorState.getInstance().getApprovedPackageName(app));
        assertEquals(1, alertsReceived(21));
        check();
        assertNull(blockedApp());
    }

    @Test
    public void appControlNotWorkingIsAlertedOnceByTextAndToTheServer() throws Exception {
        app.getSharedPreferences("adminphones", 0).edit().putString("adminPhones", "5551234").commit();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // No app is found in front: the first process is the app's own.
        startMonitor();
        assertFalse(MonitorState.getInstance().isAppControlNotWorkingAlertSent(app));

        // Five minutes after the monitor started it still finds nothing.
        MonitorState.setLastServiceCheckTime(System.currentTimeMillis() - 6 * MINUTE);
        check();
        assertEquals(1, alertsReceived(17));
        assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(MonitorState.getInstance().isAppControlNotWorkingAlertSent(app));
    }

    @Test
    public void switchingDeviceAdminOffWithoutLeaveSendsTheTamperAlert() throws Exception {
        MonitorState.setRemovingAdmin(true);
        new DeviceAdminSample().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        MonitorState.setRemovingAdmin(false);
        new DeviceAdminSample().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));

        assertEquals(1, alertsReceived(15));
    }

    @Test
    public void anAlertTheServerCannotTakeIsQueued() throws Exception {
        server.stop();
        new DeviceAdminSample().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));

        waitFor(() -> {
            List<PendingCommandToServerBO> commands = MonitorState.getInstance().getPendingCommands(app).getCommands();
            for (PendingCommandToServerBO command : commands == null ? new ArrayList<PendingCommandToServerBO>()
                    : new ArrayList<PendingCommandToServerBO>(commands)) {
                if (command.getCommand().contains("\"alertType\":15")) {
                    return true;
                }
            }
            return false;
        });
        server = com.teldelin.TestBackend.start();
    }
}
