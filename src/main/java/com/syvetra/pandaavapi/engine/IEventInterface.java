package com.syvetra.pandaavapi.engine;

import android.os.Bundle;

/**
 * Events the application forwards to the detection technology.
 */
public interface IEventInterface {

    public enum eEventIdentifiers {
        OneDayEvent,
        ConnectivityChanged,
        InstalledApps,
        ProductInstall,
        ProductUpgrade
    }

    /**
     * @return true when the technology handled the event
     */
    public boolean onEvent(eEventIdentifiers eventId, Bundle params);
}
