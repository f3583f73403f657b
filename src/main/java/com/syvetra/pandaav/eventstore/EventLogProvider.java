package com.syvetra.pandaav.eventstore;

import android.content.Context;

/**
 * Hands out the one event store of the process.
 */
public class EventLogProvider {

    private static EventStoreHandler instance = null;

    public static synchronized EventDao getInstance(Context context) {
        if (instance == null) {
            instance = new EventStoreHandler(context.getApplicationContext());
        }
        return instance;
    }
}
