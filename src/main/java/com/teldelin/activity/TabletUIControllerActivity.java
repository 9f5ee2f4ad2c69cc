package com.teldelin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.teldelin.tabletsecurity.R;

/** The home screen: the dashboard beside the main content area where the feature screens open. */
public class TabletUIControllerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablet_ui_controller);
    }
}
