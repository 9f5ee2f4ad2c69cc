package com.teldelin.api;

import android.content.Context;

/** The client of the server's API, made by the registration screen for its requests. */
public class ApiClient {

    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }
}
