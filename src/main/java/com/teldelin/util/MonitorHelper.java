package com.teldelin.util;

import android.content.Context;

/** Helpers over the monitor's preferences and the device that the screens, commands and receivers share. */
public class MonitorHelper {

    private Context context;

    public MonitorHelper() {
    }

    public MonitorHelper(Context context) {
        this.context = context;
    }

    // Start-up and registration

    // Home screen

    // Time limits and the lock

    // App control and app groups

    // Enforcement

    // Web filter

    // Safe browser

    /** An id for this device that stays the same across runs, made from its tablet id. */
    public static String generateDeviceUuid(Context context) {
        return java.util.UUID.nameUUIDFromBytes(String.valueOf(DeviceIdUtils.getTabletId(context)).getBytes()).toString();
    }

    /** The host of a URL given with or without its scheme: "http://a.b.com:80/x" and "a.b.com/x" give "a.b.com". */
    public static String getHost(String url) {
        String host = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
        for (String end : new String[] {"/", "?", "#", ":"}) {
            if (host.contains(end)) {
                host = host.substring(0, host.indexOf(end));
            }
        }
        return host;
    }

    /** The name of a category of the web filter's category database, from its id ("12", or "12\n" as the server sends the last one). */
    public static String getWebCategoryName(Context context, String categoryId) {
        com.teldelin.activity.feature.webfilter.WebFilterCategoryStore store =
                com.teldelin.activity.feature.webfilter.WebFilterCategoryStore.getInstance(context);
        store.openReadable();
        String name = store.getById(Integer.parseInt(categoryId.trim())).getCategory();
        store.close();
        return name;
    }

    // Settings

    // Commands and uploads

    // Billing

    // Other screens
}
