package com.teldelin.activity.feature.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.feature.app.group.AppControlHelper;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Installs apps through Robolectric's package manager and opens app control from the home screen. */
public final class AppControlTestSupport {

    private AppControlTestSupport() {
    }

    public static void installApp(String packageName, String label) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = label;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = info;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** The home screen with dashboard item 1 (app control) tapped, after the start-up's load of the app registry. */
    public static ActivityController<TabletUIControllerActivity> openAppControl() {
        MonitorState.getInstance().populateApplicationsList2(RuntimeEnvironment.getApplication());
        ActivityController<TabletUIControllerActivity> controller = Robolectric.buildActivity(TabletUIControllerActivity.class).setup();
        GridView dashboard = (GridView) controller.get().findViewById(R.id.gridview);
        dashboard.performItemClick(dashboard.getChildAt(1), 1, 1);
        idleFor(1000);
        return controller;
    }

    public static Fragment mainContent(TabletUIControllerActivity host) {
        return AppControlHelper.findMainContentFragment(host.getSupportFragmentManager());
    }

    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public static AppControlSetting storedApp(String packageName) {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(RuntimeEnvironment.getApplication());
        db.open();
        List<AppControlSetting> apps = db.getAllApps();
        db.close();
        for (AppControlSetting app : apps) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }
}
