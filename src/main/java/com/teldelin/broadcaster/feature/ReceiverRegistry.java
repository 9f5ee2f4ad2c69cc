package com.teldelin.broadcaster.feature;

import android.content.BroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * The receivers registered at run time, by the action they were registered for, so that the one
 * registered for an action can be found again and unregistered.
 */
public class ReceiverRegistry {

    private static final ReceiverRegistry instance = new ReceiverRegistry();

    private final Map<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();

    private ReceiverRegistry() {
    }

    public static ReceiverRegistry getInstance() {
        return instance;
    }

    public synchronized BroadcastReceiver getReceiver(String action) {
        return receivers.get(action);
    }

    public synchronized void registerReceiver(String action, BroadcastReceiver receiver) {
        receivers.put(action, receiver);
    }

    public synchronized void unregisterReceiver(String action) {
        receivers.remove(action);
    }
}
