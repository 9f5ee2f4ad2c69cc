package com.teldelin.service;

/**
 * The monitor's state: the flags and settings that the screens, receivers and services share, kept in the
 * "monitor" preferences where they outlive the process, and the checks built on them.
 */
public class MonitorState {

    private static MonitorState instance;

    public static synchronized MonitorState getInstance() {
        if (instance == null) {
            instance = new MonitorState();
        }
        return instance;
    }

    // Start-up and registration

    // Home screen

    // Time limits and the lock

    // App control and app groups

    // Enforcement: usage, limits, schedules and modes

    // Web filter

    // Safe browser

    private final java.util.Map<String, Long> urlStartTimes = new java.util.HashMap<>();
    private final java.util.Map<String, String> urlSiteNames = new java.util.HashMap<>();

    /** Notes when the safe browser began showing url. */
    public synchronized void recordUrlStart(String url, long startTime) {
        urlStartTimes.put(url, startTime);
    }

    /** Ends the visit of url that recordUrlStart began and logs it, with its length in seconds. */
    public synchronized void recordUrlStop(String url, android.content.Context context) {
        Long startTime = urlStartTimes.remove(url);
        if (startTime == null) {
            return;
        }
        com.teldelin.bo.BrowserLogBO browserLog = new com.teldelin.bo.BrowserLogBO();
        browserLog.setAccessUrl(url);
        browserLog.setBeginAt(startTime);
        browserLog.setTotalTime((int) ((System.currentTimeMillis() - startTime) / 1000));
        browserLog.setSiteName(urlSiteNames.get(url));
        browserLog.setDomainName(extractDomain(url));
        browserLog.setBlockedUrl(false);
        com.teldelin.database.MonitorDatabaseAdapter adapter = new com.teldelin.database.MonitorDatabaseAdapter(context);
        adapter.open();
        adapter.saveBrowserLog(browserLog);
        adapter.noOp();
    }

    /** The page title that names url in the browser log. */
    public synchronized void saveUrlToSiteName(String url, String title) {
        urlSiteNames.put(url, title);
    }

    // Settings

    // Commands, uploads and pending commands

    // Billing

    // Other screens
}
