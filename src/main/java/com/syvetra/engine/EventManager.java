package com.syvetra.engine;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvetra.pandaavapi.engine.IEventInterface;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

/**
 * Hands application events (daily tick, connectivity back, installed apps, install, upgrade) to
 * the detection technology's IEventInterface, off the main thread. Started directly or, by
 * receivers, through startWakefulService; the wake lock is released when the event is handled.
 */
public class EventManager extends IntentService {

    private static final String TAG = "EventManager";

    public static final String ACTION_EVENT = "com.syvetra.engine.EventManager.ACTION_EVENT";
    public static final String EXTRA_EVENT_ID = "com.syvetra.engine.EventManager.EXTRA_EVENT_ID";
    public static final String EXTRA_EVENT_PARAMS = "com.syvetra.engine.EventManager.EXTRA_EVENT_PARAMS";

    public EventManager() {
        super(TAG);
    }

    public static Intent createEventIntent(IEventInterface.eEventIdentifiers eventId, Bundle params) {
        Intent intent = new Intent(App.getAppContext(), EventManager.class);
        intent.setAction(ACTION_EVENT);
        intent.putExtra(EXTRA_EVENT_ID, eventId.name());
        if (params != null) {
            intent.putExtra(EXTRA_EVENT_PARAMS, params);
        }
        return intent;
    }

    public static void startEventService(Intent intent) {
        try {
            App.getAppContext().startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Can't start the event service");
            Log.exception(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if ((intent != null) && ACTION_EVENT.equals(intent.getAction())) {
                String eventName = intent.getStringExtra(EXTRA_EVENT_ID);
                Bundle params = intent.getBundleExtra(EXTRA_EVENT_PARAMS);

                if (eventName != null) {
                    sendEvent(IEventInterface.eEventIdentifiers.valueOf(eventName), params);
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            if (intent != null) {
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }

    private void sendEvent(IEventInterface.eEventIdentifiers eventId, Bundle params) {
        Log.i(TAG, "sendEvent " + eventId.name());

        if (!TechEngineLoader.startUsingTech(false)) {
            return;
        }
        try {
            TechEngineLoader loader = TechEngineLoader.getInstance(App.getAppContext());
            IEventInterface events = (loader != null) ? loader.getEventInterface() : null;

            if (events == null) {
                Log.i(TAG, "The technology takes no events");
            } else {
                boolean handled = events.onEvent(eventId, params);
                Log.i(TAG, "Event " + eventId.name() + " handled: " + handled);
            }
        } finally {
            TechEngineLoader.stopUsingTech(false);
        }
    }
}
