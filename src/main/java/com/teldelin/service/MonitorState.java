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

    // Settings

    // Commands, uploads and pending commands

    // Billing

    // Other screens
}
