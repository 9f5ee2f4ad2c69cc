package com.teldelin.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Web filter facts about other browsers. */
public class WebFilterUtils {

    /**
     * The browsers whose address bar can be read, by package, with the view id of that bar. The
     * app control does not block these when the child may use them.
     */
    public static final Map<String, String> BROWSER_URL_BAR_IDS;

    static {
        Map<String, String> ids = new HashMap<String, String>();
        ids.put("com.android.chrome", "com.android.chrome:id/url_bar");
        ids.put("com.chrome.beta", "com.chrome.beta:id/url_bar");
        ids.put("com.android.browser", "com.android.browser:id/url");
        ids.put("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser:id/location_bar_edit_text");
        ids.put("org.mozilla.firefox", "org.mozilla.firefox:id/mozac_browser_toolbar_url_view");
        ids.put("com.opera.browser", "com.opera.browser:id/url_field");
        BROWSER_URL_BAR_IDS = Collections.unmodifiableMap(ids);
    }
}
