package com.teldelin.activity.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The alert screen (declared; nothing in the app starts it): its message until OK closes it. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {

    @Test
    public void showsTheMessageUntilOk() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertDialogActivity.class).putExtra("message", "Apps are blocked now");
        Activity screen = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Apps are blocked now", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
