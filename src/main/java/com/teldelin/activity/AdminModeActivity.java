package com.teldelin.activity;

/**
 * The admin mode that the first setup screen (setup_admin.FinalSetUpActivity) opens when setup is
 * finished: the home screen, where the parent sets up the tablet.
 */
public class AdminModeActivity extends TabletUIControllerActivity {
}
