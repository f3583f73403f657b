package com.syvetra.engine;

import com.syvetra.pandaavapi.engine.IEventInterface;

import java.util.TimerTask;

/**
 * Sends one event to EventManager when its Timer fires.
 */
public class EventTimerTask extends TimerTask {

    private final IEventInterface.eEventIdentifiers eventId;

    public EventTimerTask(IEventInterface.eEventIdentifiers eventId) {
        this.eventId = eventId;
    }

    @Override
    public void run() {
        EventManager.startEventService(EventManager.createEventIntent(eventId, null));
    }
}
