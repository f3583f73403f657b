/*
 * Builds a small XML event message from a task id, an event type, a scan state and a preformatted
 * date string, all set through setters and returned by getDescription. The setters only store
 * values, and each getDescription call serializes whatever is stored at that moment, so the
 * setters must run first. Serialization errors are logged and yield null. The message always
 * reports itself valid and ignores response items.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;

import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class EventMessage implements IntegrationItemSource {
    private static final String LOG_TAG = "MessageEvent";
    private static final String EVENT_INFO = "EventInfo";
    private static final String MSG_INFO = "MsgInfo";
    private static final String MSG_TYPE = "MsgType";
    private static final String MSG_VERSION = "MsgVersion";
    private static final String EVENT_TYPE = "EventType";
    private static final String SCAN_STATE_DATA = "ScanStateData";
    private static final String TASK_ID = "TaskID";
    private static final String STATE = "State";
    private static final String DATE_TIME = "DateTime";

    /**
     * Defaults to UNKNOWN, so an event sent without a call to setEventType carries that constant's
     * ordinal. The state defaults the same way, and taskId defaults to 0.
     */
    private PcopEventManager.EventType eventType = PcopEventManager.EventType.UNKNOWN;
    private int taskId = 0;
    private PcopEventManager.ScanState state = PcopEventManager.ScanState.UNKNOWN;
    /**
     * Written verbatim into DateTime. The class neither formats nor checks the value, so callers
     * supply an already formatted string.
     */
    private String dateTime;
    private String label;


    public void setEventType(PcopEventManager.EventType newType) {
        eventType = newType;
    }

    public void setTaskId(int newTaskId) {
        taskId = newTaskId;
    }

    public void setDateTime(String newDateTime) {
        dateTime = newDateTime;
    }

    public void setState(PcopEventManager.ScanState newState) {
        state = newState;
    }

    @Override
    public String getDescription() {
        String xmlRequest = null;
        XmlSerializer serializer;
        try {
            serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // EventInfo
            serializer.startTag("", EVENT_INFO);
                // MsgInfo
                serializer.startTag("", MSG_INFO);
                    // Message type
                    serializer.startTag("", MSG_TYPE);
                    // MsgType 11 marks the event message, distinct from the 9, 3 and 10 used by
                    // the other builders in this package.
                    serializer.text(String.valueOf(11));
                    serializer.endTag("", MSG_TYPE);

                    // Message Version
                    serializer.startTag("", MSG_VERSION);
                    serializer.text("1");
                    serializer.endTag("", MSG_VERSION);

                serializer.endTag("", MSG_INFO);

                // EventType
                serializer.startTag("", EVENT_TYPE);
                // Enum ordinals go on the wire here and for State below, so reordering or
                // inserting constants in EventType or ScanState changes the values sent.
                serializer.text(String.valueOf(eventType.ordinal()));
                serializer.endTag("",EVENT_TYPE);

                // ScanStateData
                serializer.startTag("", SCAN_STATE_DATA);
                    // TaskID
                    serializer.startTag("", TASK_ID);
                    serializer.text(String.valueOf(taskId));
                    serializer.endTag("", TASK_ID);

                    // State
                    serializer.startTag("", STATE);
                    serializer.text(String.valueOf(state.ordinal()));
                    serializer.endTag("", STATE);

                    // DateTime
                    serializer.startTag("", DATE_TIME);
                    serializer.text(dateTime);
                    serializer.endTag("", DATE_TIME);

                serializer.endTag("", SCAN_STATE_DATA);

            serializer.endTag("", EVENT_INFO);

            serializer.endDocument();
            xmlRequest = writer.toString();
        } catch (Exception e) {
            // On failure xmlRequest stays null, and that null is what the method then logs and
            // returns.
            Log.exception(e);
        }

        Log.i(LOG_TAG,"Event XML");
        Log.i(LOG_TAG,xmlRequest);

        return xmlRequest;
    }

    /**
     * Always true; no field is checked.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean acceptItems(ArrayList<ServiceBroker.ResponseItem> itemsFileList) {
        return true;
    }
}
