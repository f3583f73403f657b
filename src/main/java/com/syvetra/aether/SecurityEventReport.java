/*
 * Turns stored event items into a Security/Events report for the FeatureSendData method. setEvents
 * supplies the items. getBody keeps only threat events, casts them to ThreatEventInfo and maps
 * their fields into EventEntry objects, using the helper methods to turn counts and statuses into
 * protection unit, scan type and action codes, and buildLocation to form the path. The private
 * enums supply those codes, ProtectionUnit through getValue and the others through their ordinals.
 * parseBody then decodes the reply and getResult returns its actions.
 */
package com.syvetra.aether;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Aether service request: SecurityEvent.
 */

public class SecurityEventReport implements Request {
    private List<EventItem> events = null;
    private String json = null;
    Request.RequestType category = RequestType.SecurityEvent;
    private SecurityEventResponse response = null;

    // *************** Start- Enums */
    private enum DetectionType
    {
        eDetectionType_Invalid,                     // 0
        eDetectionType_KnownMalware,                // 1
        eDetectionType_Suspicious,                  // 2
        eDetectionType_Phishing,                    // 3
        eDetectionType_FilteredElementByContent,    // 4
        eDetectionType_Spam,                        // 5
        eDetectionType_Vulnerability,               // 6
        eDetectionType_NetworkActivity,             // 7
        eDetectionType_DeviceControl,               // 8
        eDetectionType_KRE                          // 9
    }

    /**
     * The explicit values equal the ordinals; getValue is what gets sent.
     */
    private enum ProtectionUnit
    {
        eProtectionUnit_Invalid(0),                 // 0
        eProtectionUnit_OnDemandScan(1),            // 1
        eProtectionUnit_FileResident(2),            // 2
        eProtectionUnit_MailResident(3),            // 3
        eProtectionUnit_Firewall(4),                // 4
        eProtectionUnit_DeviceControl(5),           // 5
        eProtectionUnit_Exchange_Mailbox(6),        // 6
        eProtectionUnit_Exchange_Transport(7),      // 7
        eProtectionUnit_Exchange_Antispam(8),       // 8
        eProtectionUnit_WebProtection(9),           // 9
        eProtectionUnit_Exchange_Content(10),       // 10
        eProtectionUnit_Minerva(11),                // 11
        eProtectionUnit_WebAccessControl(12);       // 12

        private int value = 0;

        ProtectionUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * toScanType returns only Invalid, Scheduled or Contextual, sent as ordinals 0, 1 and 2.
     */
    private enum ScanType
    {
        Invalid,        // 0
        Scheduled,      // 1
        Contextual,     // 2
        Quarantine,     // 3
        Background      // 4
    }

    /**
     * toPerformedAction yields only Invalid, Deleted, UserPending and Uninstalled, sent as
     * ordinals 0, 6, 10 and 11, so the order of these values is part of the format.
     */
    private enum PerformedAction
    {
        ePerformedAction_Invalid,                 // 0
        ePerformedAction_MovedQuarantine,         // 1
        ePerformedAction_Blocked,                 // 2
        ePerformedAction_Killed,                  // 3
        ePerformedAction_Ignored,                 // 4
        ePerformedAction_Cleaned,                 // 5
        ePerformedAction_Deleted,                 // 6
        ePerformedAction_Restored,                // 7
        ePerformedAction_Allowed,                 // 8
        ePerformedAction_WriteBlocked,            // 9
        ePerformedAction_UserPending,             // 10
        ePerformedAction_Uninstalled              // 11
    }
    // *************** End- Enums */


    @Override
    public RequestType getType() {
        return this.category;
    }

    @Override
    public String getVerb() {
        return CommsManager.getInstance().getVerb(CommsManager.CommsMethod.FeatureSendData);
    }

    @Override
    public String getUrl(boolean refreshCache) {
        String url = CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.FeatureSendData, refreshCache);

        if (url != null) {
            url = CommsManager.getInstance().fillPlaceholders(url, AetherFeature.Security.name(), ReportType.Events.name(), null);
        }

        return url;
    }

    @Override
    public ArrayList<String> getQueryParams() {
        return null;
    }

    @Override
    public String getBody() {
        String retval = null;

        // A null or empty list makes getBody return null; a list with no threat events still gives
        // a payload with an empty Events array.
        if (events != null && !events.isEmpty()) {
            Gson gson = new Gson();
            EventsPayload payload = new EventsPayload();

            payload.deviceId = AetherUtils.getServerId();
            payload.events = new ArrayList<EventEntry>();

            for (EventItem event : events) {
                // Only threat events (type 2) are reported
                if (event.getType() == 2) {
                    // Relies on every type-2 item being a ThreatEventInfo; an item of any other
                    // class would throw ClassCastException.
                    ThreatEventInfo threatEvent = (ThreatEventInfo) event;
                    EventEntry entry = new EventEntry();

                    // The uid is the event time in seconds (the timestamp is the row id), and
                    // 1000L keeps the multiplication in long.
                    entry.date = TimeUtils.formatIsoDate(new Date(threatEvent.getTime() * 1000L));
                    entry.occurrences = 1;
                    // getCount drives both unit and scan type: 1 gives FileResident (2) and no
                    // ScanActivity, 2 gives OnDemandScan (1) with Contextual (2), 3 gives
                    // OnDemandScan with Scheduled (1), and any other count gives Invalid (0) for
                    // both.
                    entry.protectionUnit = toProtectionUnit(threatEvent.getCount()).getValue();
                    // Status 1, 2 and 4 map to 10, 11 and 6; any other status sends 0.
                    entry.action = toPerformedAction(threatEvent.getStatus()).ordinal();
                    entry.type = DetectionType.eDetectionType_KnownMalware.ordinal();
                    entry.detectedMalware = new DetectedMalware();
                    // Code comes from getSource and Type from getFlags.
                    entry.detectedMalware.code = threatEvent.getSource();
                    entry.detectedMalware.type = threatEvent.getFlags();
                    entry.detectedMalware.location = new EventLocation();
                    entry.detectedMalware.location.path = buildLocation(threatEvent);

                    // Left null when the count is 1, so Gson omits the ScanActivity key.
                    if (threatEvent.getCount() != 1) {
                        entry.scanActivity = new ScanActivity();
                        // The event hash becomes the scan activity id.
                        entry.scanActivity.id = threatEvent.getHash();
                        entry.scanActivity.type = toScanType(threatEvent.getCount());
                    }

                    payload.events.add(entry);
                }
            }

            retval = gson.toJson(payload);
        }

        return retval;
    }


    /**
     * Returns the list with the headers that must be added to the request call
     */
    @Override
    public ArrayList<NameValuePair> getHeaders() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }


    @Override
    public boolean parseBody(String response) {
        boolean success = false;

        if (response != null) {
            this.json = response;

            Gson gson = new Gson();
            this.response = gson.fromJson(response, SecurityEventResponse.class);

            success = true;
        }

        return success;
    }

    @Override
    public boolean validateHeaders(Map<String, String> headers) {
        return true;
    }

    @Override
    public ActionsPayload getResult() {
        ActionsPayload answer = null;

        if (null != this.response) {
            answer = response.getActions();

        }
        return answer;
    }

    /**
     * Read only by getBody, so it must be called before that.
     */
    public void setEvents(List<EventItem> events) {
        this.events = events;
    }

    // **************** START - Mapped JSON classes ***************
    // **************************************************************

    /**
     * Mapping for the server event request
     */
    private class EventsPayload {
        /**
         * The key is spelled DeviceID here, unlike DeviceId in the replies.
         */
        @SerializedName("DeviceID")
        String deviceId;

        @SerializedName("Events")
        ArrayList<EventEntry> events;
    }

    private class EventEntry {
        @SerializedName("Date")
        String date;

        @SerializedName("NumberOfOccurrences")
        int occurrences;

        @SerializedName("ProtectionUnit")
        int protectionUnit;

        @SerializedName("Action")
        int action;

        @SerializedName("Type")
        int type;

        @SerializedName("DetectedMalware")
        DetectedMalware detectedMalware;

        @SerializedName("ScanActivity")
        ScanActivity scanActivity;
    }

    private class ScanActivity {
        @SerializedName("Id")
        String id;

        @SerializedName("Type")
        int type;
    }

    private class DetectedMalware {
        @SerializedName("Code")
        int code;

        @SerializedName("Type")
        int type;

        @SerializedName("Location")
        EventLocation location;
    }

    private class EventLocation {
        @SerializedName("Path")
        String path;
    }

    public class SecurityEventResponse extends ActionsHolder {
        /**
         * Null when the reply has no DeviceId key.
         */
        @SerializedName("DeviceId")
        public String deviceId;

        public String getDeviceId() {
            return deviceId;
        }
    }

// **************

    public SecurityEventResponse getResponse() {
        return this.response;
    }

// *******************
// Local helper methods
// *******************


    private ProtectionUnit toProtectionUnit(int eventTypeValue) {
        // Only counts 1, 2 and 3 pick a real unit; anything else gives Invalid.
        ProtectionUnit retval = ProtectionUnit.eProtectionUnit_Invalid;

        switch (eventTypeValue) {
            case 1:
                retval = ProtectionUnit.eProtectionUnit_FileResident;
                break;

            case 2:
            case 3:
                retval = ProtectionUnit.eProtectionUnit_OnDemandScan;
                break;

            default:
                break;
        }
        return retval;
    }

    private int toScanType(int eventTypeValue) {
        int retval = ScanType.Invalid.ordinal();

        switch (eventTypeValue) {
            case 3:
                retval = ScanType.Scheduled.ordinal();
                break;

            case 2:
                retval = ScanType.Contextual.ordinal();
                break;

            // Case 1 shares the default branch, so a count of 1 gives Invalid too, though getBody
            // never calls this with 1.
            case 1:
            default:
                retval = ScanType.Invalid.ordinal();
                break;
        }

        return retval;
    }

    /**
     * Status values other than 1, 2 and 4 return Invalid.
     */
    private PerformedAction toPerformedAction(int eventTypeValue) {
        PerformedAction retval = PerformedAction.ePerformedAction_Invalid;

        switch (eventTypeValue) {
            case 1:
                retval = PerformedAction.ePerformedAction_UserPending;
                break;

            case 2:
                retval = PerformedAction.ePerformedAction_Uninstalled;
                break;

            case 4:
                retval = PerformedAction.ePerformedAction_Deleted;
                break;

            default:
                break;
        }
        return retval;
    }

    /**
     * Severity 1 gives description, backslash, name, then the path in brackets, so description
     * "A", name "B" and path "C" give A\B[C]; severity 2 or 3 gives only the threat name, and any
     * other severity gives the empty string.
     */
    private String buildLocation(ThreatEventInfo threatEvent) {
           String path = "";

            if (threatEvent.getSeverity() == 1) {
                // The "\\" literal puts a single backslash in the output.
                path = threatEvent.getDescription() + "\\" + threatEvent.getThreatName() + "[" + threatEvent.getPath() + "]";
            }
            else if (threatEvent.getSeverity() == 2 ||
                    threatEvent.getSeverity() == 3) {
                path = threatEvent.getThreatName();
            }


        return path;
    }
}
