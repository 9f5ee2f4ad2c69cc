package com.teldelin;

import android.net.Uri;

import com.teldelin.tabletsecurity.R;

import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

/** Starts the backend stand-in on the port that the app's HTTPSServerIP names. */
public final class TestBackend {

    private TestBackend() {
    }

    public static BackendServer start() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.HTTPSServerIP);
        return BackendServer.start(Uri.parse(url).getPort());
    }
}
