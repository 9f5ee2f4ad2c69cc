package com.teldelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teldelin.activity.feature.HelpFeatureActivity;
import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens that settings starts by intent, and those nothing in the app starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void languageSelectStoresTheCommandLanguage() {
        Activity a = Robolectric.buildActivity(LanguageSelect.class).setup().get();
        assertTrue(((RadioButton) a.findViewById(R.id.languageRadioButtonEnglish)).isChecked());
        a.findViewById(R.id.languageRadioButtonArabic).performClick();
        assertEquals("ARABIC", app.getSharedPreferences("monitor", 0).getString("COMMAND_LANGUAGE", ""));

        a = Robolectric.buildActivity(LanguageSelect.class).setup().get();
        assertTrue(((RadioButton) a.findViewById(R.id.languageRadioButtonArabic)).isChecked());
    }

    @Test
    public void termsPageLoadsItsAsset() throws Exception {
        String page = app.getResources().getStringArray(R.array.featurehelpItem)[11];
        app.getAssets().open("help/" + page).close();
        Intent intent = new Intent(app, HelpFeatureActivity.class).putExtra("featureName", page);
        Activity a = Robolectric.buildActivity(HelpFeatureActivity.class, intent).setup().get();
        WebView web = a.findViewById(R.id.discp);
        assertEquals("file:///android_asset/help/" + page, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void locationNotificationShowsTheContactsAndCloses() {
        app.getSharedPreferences("monitor", 0).edit().putString("email", "parent@example.com").commit();
        app.getSharedPreferences("adminphones", 0).edit().putString("adminPhones", "5551234").commit();
        Activity a = Robolectric.buildActivity(LocationNotificationActivity.class).setup().get();
        assertEquals("parent@example.com", ((TextView) a.findViewById(R.id.emailAddress)).getText().toString());
        assertEquals("5551234", ((TextView) a.findViewById(R.id.phoneNumber)).getText().toString());
        assertEquals(app.getString(R.string.locationUpdateDetails), ((TextView) a.findViewById(R.id.message1)).getText().toString());
        a.findViewById(R.id.buttonConformationCancel).performClick();
        assertTrue(a.isFinishing());
    }
}
