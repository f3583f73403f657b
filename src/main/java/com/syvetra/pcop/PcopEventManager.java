package com.syvetra.pcop;

import android.content.Context;
import android.os.Bundle;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

/**
 * Facades event management. There is one event type: scan state, which includes the started,
 * ended, timeout and ended_with errors scan states
 */
public class PcopEventManager {

    public final static String TASK_ID_KEY = "taskid";

    public final static String SCAN_STATE_KEY = "scanstate";

    public final static String SCAN_DATE_KEY = "scandatetime";

    private static final String TAG = "PCOPEventManager";

    public enum EventType {
        UNKNOWN,
        SCAN_STATE
    }

    public enum ScanState {
        UNKNOWN,
        STARTED,
        ENDED,
        TIMEOUT,
        ENDED_WITH_ERRORS
    }

    /**
     * Internal reference for singleton
     */

    private static PcopEventManager INSTANCE = null;

    /**
     * Singleton c'tor
     */

    private PcopEventManager() {

    }

    /**
     * Singleton pattern accessor
     */
    public static synchronized PcopEventManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PcopEventManager();
        }
        return INSTANCE;
    }

    /**
     * Send scan state event to Pcop
     *
     * @return true when the event was sent
     */
    public boolean sendEvent(EventType type, Bundle data) {

        boolean bResult = false;

        if (data != null) {
            EventMessage message = new EventMessage();
            message.setEventType(type);
            message.setDateTime(data.getString(SCAN_DATE_KEY));
            message.setState(ScanState.values()[data.getInt(SCAN_STATE_KEY)]);
            message.setTaskId(data.getInt(TASK_ID_KEY));

            if (!ServiceBroker.getInstance(App.getAppContext()).sendEventInfo(message)) {
                Log.e(TAG, "sendEvent: Error at event step");
            } else {
                bResult = true;
            }
        }

        return bResult;
    }
}
