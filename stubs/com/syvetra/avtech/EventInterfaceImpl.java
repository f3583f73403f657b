/*
 * Part of the stand-in for the outside detection technology (see TechLoader): the application
 * events it is told about. The stand-in keeps no telemetry, so it only records them in the log.
 */
package com.syvetra.avtech;

import android.os.Bundle;

import com.syvetra.pandaavapi.engine.IEventInterface;
import com.syvetra.pandaavapi.utils.Log;

class EventInterfaceImpl implements IEventInterface {

    private static final String TAG = "AvTechEvents";

    @Override
    public boolean onEvent(eEventIdentifiers eventId, Bundle params) {
        Log.i(TAG, "Event " + eventId + ((params != null) ? " " + params : ""));
        return true;
    }
}
